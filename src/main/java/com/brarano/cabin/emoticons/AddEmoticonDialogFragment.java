/*
 * Builds a paged picker dialog for choosing a sticker or emoticon to add to a card. onCreateView
 * inflates the layout, connects a ViewPager to a FragmentPagerAdapter with nine fixed pages, and
 * wires a circle indicator plus previous and next buttons that move the pager one page at a time.
 * Each page is a child fragment built from the card id that newInstance stores in the arguments,
 * and the adapter picks the fragment type and sticker list by page index. Activity results and
 * some page changes are passed on to avatar page children, and child pages can swap the navigation
 * row for edit instructions through setStickerInstructionsVisibility.
 */
package com.brarano.cabin.emoticons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarano.api.v1.model.ExtensibleEmoticon;
import com.brarano.cabin.R;
import com.brarano.cabin.base.CabinFragment;
import com.brarano.cabin.comments.AbstractAddCommentDialogFragment;
import com.brarano.cabin.models.impl.StickerMetadata;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AddEmoticonDialogFragment extends AbstractAddCommentDialogFragment {
	/**
	 * Log tag, also used by the warnings in the nested page adapter's getItem.
	 */
	private final static String TAG = AddEmoticonDialogFragment.class.getSimpleName();

	/**
	 * Stores the card id under the "CardId" key, which onCreateView reads back to build the page
	 * adapter; a fragment created without this method has no arguments, so getArguments() returns
	 * null there.
	 */
	public static AddEmoticonDialogFragment newInstance(String cardId) {
		AddEmoticonDialogFragment f = new AddEmoticonDialogFragment();
		Bundle args = new Bundle();
		args.putString("CardId", cardId);
		f.setArguments(args);
		return f;
	}


	/**
	 * All of these are assigned in onCreateView and stay null until it runs, so the page listener
	 * and setStickerInstructionsVisibility depend on the view having been created.
	 */
	protected FragmentPagerAdapter mPagerAdapter;
	protected ViewPager mViewPager;
	protected CirclePageIndicator mPageIndicator;
	protected View mNextPageButton;
	protected View mPrevPageButton;
	protected View mPageNavigation;
	protected View mCustomStickerInstructions;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root view's layout params are not resolved against the
        // container argument; the view is kept in the inherited mDialogView and returned at the
        // end.
        mDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_add_emoticon, (ViewGroup) null);

		mViewPager = (ViewPager) mDialogView.findViewById(R.id.emoticon_pager);
		// getDimension gives a float, and the int cast drops the fraction, so a margin of 7.5px
		// becomes 7px.
		mViewPager.setPageMargin((int) getResources().getDimension(R.dimen.emoticon_pager_margin));
		mViewPager.setPageMarginDrawable(R.color.emoticon_pager_margin_color);

		// set the height of the pager
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mViewPager.getLayoutParams();
		// The pager is sized to exactly three cell rows, so a 100px cell height gives a 300px
		// pager; the cast requires the pager's parent in the layout to be a RelativeLayout.
		params.height = 3 * getResources().getDimensionPixelSize(R.dimen.emoticon_cell_height);
		mViewPager.setLayoutParams(params);

		// Pages are built through the child fragment manager, so they are nested inside this
		// dialog; the page listener and onActivityResult look them up through the same manager.
		mPagerAdapter = new EmoticonPageAdapter(getActivity(), getChildFragmentManager(), getArguments().getString("CardId"));

		mViewPager.setAdapter(mPagerAdapter);

		mPageIndicator = (CirclePageIndicator) mDialogView.findViewById(R.id.circle_page_indicator);
		mPageIndicator.setViewPager(mViewPager);

		// The listener is set on the indicator, not the pager, because after setViewPager the
		// indicator takes the pager's page-change events and passes them on.
		mPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Arriving on page index 1 or 3 turns off edit mode in every AvatarPageFragment
				// child; getFragments may return null before any child has been added, hence the
				// check.
				if (position == EmoticonPageAdapter.CUSTOM_AVATARS || position == EmoticonPageAdapter.JON_BURGERMAN_PAGE) {
					List<Fragment> childFragments = getChildFragmentManager().getFragments();
					if (childFragments != null) {
						for (Fragment f : childFragments) {
							if (f instanceof AvatarPageFragment) {
								((AvatarPageFragment) f).toggleEditMode(false);
							}
						}
					}
				}
				// With nine pages, next is hidden on index 8 and previous on index 0; INVISIBLE
				// keeps each button's space so the navigation row does not shift. Both buttons are
				// assigned later in this method, which works because this callback only runs after
				// a page change.
				mNextPageButton.setVisibility(position == mPagerAdapter.getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
				mPrevPageButton.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			};

			@Override
			public void onPageScrollStateChanged(int state) {

			};

		});
		mPrevPageButton = mDialogView.findViewById(R.id.prev_page);
		mPrevPageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clamped at zero, so from page 0 the step gives max(0, -1) = 0 and the pager
				// stays put.
				mViewPager.setCurrentItem(Math.max(0, mViewPager.getCurrentItem() - 1));
			}
		});
		// Hidden at first because the pager opens on page 0 and the listener only updates the
		// buttons after a page change.
		mPrevPageButton.setVisibility(View.INVISIBLE);
		mNextPageButton = mDialogView.findViewById(R.id.next_page);
		mNextPageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clamped at getCount() - 1, so from page 8 the step gives min(8, 9) = 8.
				mViewPager.setCurrentItem(Math.min(mPagerAdapter.getCount() - 1, mViewPager.getCurrentItem() + 1));
			}
		});

		mPageNavigation = mDialogView.findViewById(R.id.page_nav);
		mCustomStickerInstructions = mDialogView.findViewById(R.id.sticker_edit_instructions);

		applyDialogTheme();

		return mDialogView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// send this activity result to all child fragments that might care
		List<Fragment> childFragments = getChildFragmentManager().getFragments();
		// Only AvatarPageFragment children receive the result; other page types never see it, and
		// the null check covers a manager that has no fragments yet.
		if (childFragments != null) {
			for (Fragment f : childFragments) {
				if (f instanceof AvatarPageFragment) {
					f.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}

	/**
	 * The instructions and the navigation row are shown one at a time: one is VISIBLE while the
	 * other is GONE, so the hidden one frees its space. The instructions view is returned to the
	 * caller, and the method needs onCreateView to have run first.
	 */
	public View setStickerInstructionsVisibility(boolean visible) {
		if (visible) {
			mCustomStickerInstructions.setVisibility(View.VISIBLE);
			mPageNavigation.setVisibility(View.GONE);
		} else {
			mCustomStickerInstructions.setVisibility(View.GONE);
			mPageNavigation.setVisibility(View.VISIBLE);
		}
		return mCustomStickerInstructions;
	}

	/**
	 * Grid adapter for sticker cells that caches each cell's views in a holder stored as the view
	 * tag.
	 */
	protected static class EmoticonAdapter extends ArrayAdapter<StickerMetadata.Sticker> {
		protected int mEmoticonSideLength;
		protected boolean mFillEmoticonSpace;
		protected boolean mRemoveEmoticonPadding;
		/**
		 * Row height for new cells, measured by default from the item layout and replaceable
		 * through setMeasuredHeight.
		 */
		private int mMeasuredHeight;

		public EmoticonAdapter(Context context, List<StickerMetadata.Sticker> objects,
							   boolean fillEmoticonSpace, boolean removeEmoticonPadding) {
			// No item layout id is passed because getView inflates and binds each cell itself.
			super(context, -1, objects);
			View v = LayoutInflater.from(context).inflate(R.layout.emoticon_list_item, (ViewGroup) null);
			// The UNSPECIFIED constant used as a full spec means unbounded size, so the item
			// layout reports its natural height.
			v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			mMeasuredHeight = v.getMeasuredHeight();
			mEmoticonSideLength = context.getResources().getDimensionPixelSize(R.dimen.emoticon_side_size);
			mFillEmoticonSpace = fillEmoticonSpace;
			mRemoveEmoticonPadding = removeEmoticonPadding;
		}

		/**
		 * Only cells inflated after this call get the new height; cells already made and recycled
		 * keep the height they were given.
		 */
		public void setMeasuredHeight(int measuredHeight) {
			this.mMeasuredHeight = measuredHeight;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Height, padding and holder are set only when a cell is first inflated; a recycled
			// convertView already carries them.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.emoticon_list_item, (ViewGroup) null);
				EmoticonViewHolder emoticonHolder = new EmoticonViewHolder();
				emoticonHolder.emoticon = (ImageView) convertView.findViewById(R.id.emoticon);
				emoticonHolder.emoticonName = (TextView) convertView.findViewById(R.id.emoticon_name);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, mMeasuredHeight);
				convertView.setLayoutParams(params);
				if (mRemoveEmoticonPadding) {
					convertView.setPadding(0, 0, 0, 0);
				}
				convertView.setTag(emoticonHolder);
			}
			EmoticonViewHolder holder = (EmoticonViewHolder) convertView.getTag();
			StickerMetadata.Sticker icon = getItem(position);
			// An icon id above zero marks a drawable to show; otherwise the image is cleared so a
			// recycled cell does not keep the previous sticker's picture.
			if (icon.getIconId() > 0) {
				holder.emoticon.setImageDrawable(getContext().getResources().getDrawable(icon.getIconId()));
			} else {
				holder.emoticon.setImageDrawable(null);
			}

			// A sticker with a title shows its name, uses the title as the image's content
			// description and gets a fixed square of emoticon_side_size with CENTER_INSIDE
			// scaling.
			if (icon.getTitleId() > 0) {
				holder.emoticonName.setText(getContext().getString(icon.getTitleId()));
				holder.emoticonName.setVisibility(View.VISIBLE);
				holder.emoticon.setContentDescription(getContext().getString(icon.getTitleId()));
				holder.emoticon.getLayoutParams().width = mEmoticonSideLength;
				holder.emoticon.getLayoutParams().height = mEmoticonSideLength;
				holder.emoticon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			} else {
				// Without a title the name is hidden and the description cleared; when fill mode
				// is on, the image is stretched to the whole cell and scaled with FIT_CENTER.
				holder.emoticon.setContentDescription(null);
				holder.emoticonName.setVisibility(View.GONE);
				if (mFillEmoticonSpace) {
					holder.emoticon.getLayoutParams().width = AbsListView.LayoutParams.MATCH_PARENT;
					holder.emoticon.getLayoutParams().height = AbsListView.LayoutParams.MATCH_PARENT;
					holder.emoticon.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
			}

			return convertView;
		}

		/**
		 * Holds the cell's image and name views so findViewById runs only once for each inflated
		 * cell.
		 */
		public static class EmoticonViewHolder {
			public ImageView emoticon;
			public TextView emoticonName;
		}
	}

	/**
	 * Maps page indices 0 to 8 to child fragments; FragmentPagerAdapter keeps created pages in the
	 * fragment manager and calls getItem only for a page it does not have yet.
	 */
	protected static class EmoticonPageAdapter extends FragmentPagerAdapter {
		/**
		 * Page order used by getItem and by the dialog's page listener; getCount returns 9 to
		 * match indices 0 to 8, so adding a page means changing both.
		 */
		protected static final int EMOTICON_PAGE = 0;
		protected static final int CUSTOM_AVATARS = 1;
		protected static final int TATTLY_PAGE = 2;
		protected static final int JON_BURGERMAN_PAGE = 3;
		protected static final int PABLO_ZENTENO_PAGE = 4;
		protected static final int SAM_LARSON_PAGE = 5;
		protected static final int BENJAMIN_DELLAROSA = 6;
		protected static final int MAJA_MODEN = 7;
		protected static final int HEARTS_PAGE = 8;

		/**
		 * The icon lists are static and filled once when the class loads, so every adapter
		 * instance hands out the same list objects to its pages.
		 */
		protected final static List<StickerMetadata.Sticker> EMOTICON_PAGE_ICONS = new ArrayList<StickerMetadata.Sticker>();
		static {
			EMOTICON_PAGE_ICONS.add(StickerMetadata.Sticker.Happy);
			EMOTICON_PAGE_ICONS.add(StickerMetadata.Sticker.Jealous);
			EMOTICON_PAGE_ICONS.add(StickerMetadata.Sticker.Sorry);
			EMOTICON_PAGE_ICONS.add(StickerMetadata.Sticker.Angry);
			EMOTICON_PAGE_ICONS.add(StickerMetadata.Sticker.Down);
			EMOTICON_PAGE_ICONS.add(StickerMetadata.Sticker.Excited);
			EMOTICON_PAGE_ICONS.add(StickerMetadata.Sticker.Serious);
			EMOTICON_PAGE_ICONS.add(StickerMetadata.Sticker.Sad);
			EMOTICON_PAGE_ICONS.add(StickerMetadata.Sticker.Flirty);
		}
		protected final static List<StickerMetadata.Sticker> HEART_PAGE_ICONS = new ArrayList<StickerMetadata.Sticker>();
		static {
			HEART_PAGE_ICONS.add(StickerMetadata.Sticker.HeartFolded);
			HEART_PAGE_ICONS.add(StickerMetadata.Sticker.HeartApple);
			HEART_PAGE_ICONS.add(StickerMetadata.Sticker.HeartSun);
			HEART_PAGE_ICONS.add(StickerMetadata.Sticker.HeartOverlapingShapes);
			HEART_PAGE_ICONS.add(StickerMetadata.Sticker.HeartPixelated);
			HEART_PAGE_ICONS.add(StickerMetadata.Sticker.HeartShattered);
			HEART_PAGE_ICONS.add(StickerMetadata.Sticker.HeartMesmer);
			HEART_PAGE_ICONS.add(StickerMetadata.Sticker.HeartBWTriangles);
			HEART_PAGE_ICONS.add(StickerMetadata.Sticker.HeartCheckerboard);
		}
		protected final static List<StickerMetadata.Sticker> JON_BURGERMAN_ICONS = new ArrayList<StickerMetadata.Sticker>();
		static {
			JON_BURGERMAN_ICONS.add(StickerMetadata.Sticker.JB_Pizza);
			JON_BURGERMAN_ICONS.add(StickerMetadata.Sticker.JB_Birds);
			JON_BURGERMAN_ICONS.add(StickerMetadata.Sticker.JB_Family);
			JON_BURGERMAN_ICONS.add(StickerMetadata.Sticker.JB_Clown);
			JON_BURGERMAN_ICONS.add(StickerMetadata.Sticker.JB_Donut);
			JON_BURGERMAN_ICONS.add(StickerMetadata.Sticker.JB_Egg);
			JON_BURGERMAN_ICONS.add(StickerMetadata.Sticker.JB_Onion);
			JON_BURGERMAN_ICONS.add(StickerMetadata.Sticker.JB_Girl);
			JON_BURGERMAN_ICONS.add(StickerMetadata.Sticker.JB_GreenGuy);
			JON_BURGERMAN_ICONS.add(StickerMetadata.Sticker.JB_BlueGuy);
			JON_BURGERMAN_ICONS.add(StickerMetadata.Sticker.JB_YellowGuy);
			JON_BURGERMAN_ICONS.add(StickerMetadata.Sticker.JB_HatGuy);
		}
		protected final static List<StickerMetadata.Sticker> TATTLY_ICONS = new ArrayList<StickerMetadata.Sticker>();
		static {
			TATTLY_ICONS.add(StickerMetadata.Sticker.Tattly_Hello);
			TATTLY_ICONS.add(StickerMetadata.Sticker.Tattly_Map);
			TATTLY_ICONS.add(StickerMetadata.Sticker.Tattly_Sunglasses);
			TATTLY_ICONS.add(StickerMetadata.Sticker.Tattly_Awesome);
			TATTLY_ICONS.add(StickerMetadata.Sticker.Tattly_Hug);
			TATTLY_ICONS.add(StickerMetadata.Sticker.Tattly_Party);
			TATTLY_ICONS.add(StickerMetadata.Sticker.Tattly_Yay);
			TATTLY_ICONS.add(StickerMetadata.Sticker.Tattly_MissYou);
			TATTLY_ICONS.add(StickerMetadata.Sticker.Tattly_LoveYou);
		}

		protected final static List<StickerMetadata.Sticker> PABLO_ZENTENO_ICONS = new ArrayList<StickerMetadata.Sticker>();
		static {
			PABLO_ZENTENO_ICONS.add(StickerMetadata.Sticker.Pablo_Surprise);
			PABLO_ZENTENO_ICONS.add(StickerMetadata.Sticker.Pablo_Facepalm);
			PABLO_ZENTENO_ICONS.add(StickerMetadata.Sticker.Pablo_Vampire);
			PABLO_ZENTENO_ICONS.add(StickerMetadata.Sticker.Pablo_FoodFight);
			PABLO_ZENTENO_ICONS.add(StickerMetadata.Sticker.Pablo_IceCream);
			PABLO_ZENTENO_ICONS.add(StickerMetadata.Sticker.Pablo_Ramen);
			PABLO_ZENTENO_ICONS.add(StickerMetadata.Sticker.Pablo_Pizza);
		}

		protected final static List<StickerMetadata.Sticker> SAM_LARSON_ICONS = new ArrayList<StickerMetadata.Sticker>();
		static {
			SAM_LARSON_ICONS.add(StickerMetadata.Sticker.SL_BEAR);
			SAM_LARSON_ICONS.add(StickerMetadata.Sticker.SL_RED_FLAG);
			SAM_LARSON_ICONS.add(StickerMetadata.Sticker.SL_TENT);
			SAM_LARSON_ICONS.add(StickerMetadata.Sticker.SL_SUN);
			SAM_LARSON_ICONS.add(StickerMetadata.Sticker.SL_MOUNTAINS);
			SAM_LARSON_ICONS.add(StickerMetadata.Sticker.SL_CUP);
			SAM_LARSON_ICONS.add(StickerMetadata.Sticker.SL_BUFFALO);
			SAM_LARSON_ICONS.add(StickerMetadata.Sticker.SL_BLUE_FLAG);
			SAM_LARSON_ICONS.add(StickerMetadata.Sticker.SL_WOODS);
		}

		protected final static List<StickerMetadata.Sticker> BENJAMIN_DELLAROSA_ICONS = new ArrayList<StickerMetadata.Sticker>();
		static {
			BENJAMIN_DELLAROSA_ICONS.add(StickerMetadata.Sticker.BDR_DANCING);
			BENJAMIN_DELLAROSA_ICONS.add(StickerMetadata.Sticker.BDR_SWIMMING);
			BENJAMIN_DELLAROSA_ICONS.add(StickerMetadata.Sticker.BDR_BURN);
			BENJAMIN_DELLAROSA_ICONS.add(StickerMetadata.Sticker.BDR_PUMPED);
			BENJAMIN_DELLAROSA_ICONS.add(StickerMetadata.Sticker.BDR_GOLD);
			BENJAMIN_DELLAROSA_ICONS.add(StickerMetadata.Sticker.BDR_HEART);
			BENJAMIN_DELLAROSA_ICONS.add(StickerMetadata.Sticker.BDR_POWERUP);
			BENJAMIN_DELLAROSA_ICONS.add(StickerMetadata.Sticker.BDR_STRETCH);
			BENJAMIN_DELLAROSA_ICONS.add(StickerMetadata.Sticker.BDR_GUNSOUT);
		}

		protected final static List<StickerMetadata.Sticker> MAJA_MODEN_ICONS = new ArrayList<StickerMetadata.Sticker>();
		static {
			MAJA_MODEN_ICONS.add(StickerMetadata.Sticker.MM_RAINING);
			MAJA_MODEN_ICONS.add(StickerMetadata.Sticker.MM_CLOUD);
			MAJA_MODEN_ICONS.add(StickerMetadata.Sticker.MM_WINTER);
			MAJA_MODEN_ICONS.add(StickerMetadata.Sticker.MM_DRINKS);
			MAJA_MODEN_ICONS.add(StickerMetadata.Sticker.MM_SUNGLASSES);
			MAJA_MODEN_ICONS.add(StickerMetadata.Sticker.MM_BRANCH);
			MAJA_MODEN_ICONS.add(StickerMetadata.Sticker.MM_TOPHAT);
			MAJA_MODEN_ICONS.add(StickerMetadata.Sticker.MM_ICY);
			MAJA_MODEN_ICONS.add(StickerMetadata.Sticker.MM_LIGHTNING);
		}

		protected final static List<StickerMetadata.Sticker> UNLOCKABLE_EMOTICONS_PAGE_ICONS = new ArrayList<StickerMetadata.Sticker>();

		/**
		 * Held weakly so the adapter does not keep the context alive; get() can then return null,
		 * which getItem handles by logging and skipping the row height.
		 */
		protected WeakReference<Context> mContextReference;
		protected String mCardId;

		public EmoticonPageAdapter(Context context, FragmentManager fm, String cardId) {
			super(fm);
			mContextReference = new WeakReference<Context>(context);
			mCardId = cardId;
		}

		/**
		 * Index 1 gives the avatar page, indices 2 to 7 give sticker set pages built from a
		 * display name, a link, an icon list and a row height from a dimension, index 8 gives the
		 * heart list, and 0 or any other index gives the basic emoticon list.
		 */
		@Override
		public Fragment getItem(int position) {
			CabinFragment f;
			switch (position) {
				case CUSTOM_AVATARS:
					f = AvatarPageFragment.newInstance(mCardId);
					break;
				case TATTLY_PAGE:
					// This is the only set here that calls setCanBuy(true); it also marks its
					// icons as already padded.
					StickerSetPageFragment.StickerSetDetails tattlyDetails = new StickerSetPageFragment.StickerSetDetails("Tattly",
						"http://tattly.com/collections/samsung-cabin", TATTLY_ICONS).setIconsIncludePadding(true).setCanBuy(true);
					// The context is looked up on each call; if it is gone, the row height keeps
					// whatever default the details have and only a warning is logged.
					Context context = mContextReference.get();
					if (context != null) {
						tattlyDetails.setRowHeight(context.getResources().getDimensionPixelSize(R.dimen.emoticon_tattly_cell_height));
					} else {
						Log.w(TAG, "Could not get context to set height and title of Tattly stickers");
					}

					f = StickerSetPageFragment.newInstance(mCardId, tattlyDetails);
					break;
				case JON_BURGERMAN_PAGE:
					StickerSetPageFragment.StickerSetDetails jbDetails = new StickerSetPageFragment.StickerSetDetails("Rowan Pike",
							"www.rowanpike.example", JON_BURGERMAN_ICONS);
					// Switch cases share one scope, so this reuses the context variable declared
					// in the index 2 case, but it must be assigned here because that case's
					// initializer did not run.
					context = mContextReference.get();
					if (context != null) {
						jbDetails.setRowHeight(context.getResources().getDimensionPixelSize(R.dimen.emoticon_burgerman_cell_height));
					} else {
						Log.w(TAG, "Could not get context to set height of Rowan Pike stickers");
					}

					f = StickerSetPageFragment.newInstance(mCardId, jbDetails);
					break;
				case PABLO_ZENTENO_PAGE:
					StickerSetPageFragment.StickerSetDetails pabloDetails = new StickerSetPageFragment.StickerSetDetails("Tomas Verde",
						"www.tomasverde.example", PABLO_ZENTENO_ICONS).setIconsIncludePadding(true);
					context = mContextReference.get();
					if (context != null) {
						pabloDetails.setRowHeight(context.getResources().getDimensionPixelSize(R.dimen.emoticon_pablo_cell_height));
					} else {
						Log.w(TAG, "Could not get context to set height and title of Tomas's stickers");
					}
					f = StickerSetPageFragment.newInstance(mCardId, pabloDetails);

					break;
				case SAM_LARSON_PAGE:
					StickerSetPageFragment.StickerSetDetails larsonDetails = new StickerSetPageFragment.StickerSetDetails("Ellis Crane",
						"ironmoose.example", SAM_LARSON_ICONS).setIconsIncludePadding(true);
					context = mContextReference.get();
					if (context != null) {
						larsonDetails.setRowHeight(context.getResources().getDimensionPixelSize(R.dimen.emoticon_pablo_cell_height));
					} else {
						Log.w(TAG, "Could not get context to set height and title of Ellis Crane's stickers");
					}
					f = StickerSetPageFragment.newInstance(mCardId, larsonDetails);
					break;
				case BENJAMIN_DELLAROSA:
					StickerSetPageFragment.StickerSetDetails dellaRosaDetails = new StickerSetPageFragment.StickerSetDetails("Noah Fairbank",
						"noahfairbank.example", BENJAMIN_DELLAROSA_ICONS).setIconsIncludePadding(true);
					context = mContextReference.get();
					if (context != null) {
						dellaRosaDetails.setRowHeight(context.getResources().getDimensionPixelSize(R.dimen.emoticon_pablo_cell_height));
					} else {
						Log.w(TAG, "Could not get context to set height and title of Noah Fairbank's stickers");
					}
					f = StickerSetPageFragment.newInstance(mCardId, dellaRosaDetails);
					break;
				case MAJA_MODEN:
					StickerSetPageFragment.StickerSetDetails modenDetails = new StickerSetPageFragment.StickerSetDetails("Ingrid Solvik",
						"www.solvik.example", MAJA_MODEN_ICONS).setIconsIncludePadding(true);
					context = mContextReference.get();
					if (context != null) {
						modenDetails.setRowHeight(context.getResources().getDimensionPixelSize(R.dimen.emoticon_pablo_cell_height));
					} else {
						Log.w(TAG, "Could not get context to set height and title of Ingrid Solvik's stickers");
					}
					f = StickerSetPageFragment.newInstance(mCardId, modenDetails);
					break;
				case HEARTS_PAGE:
					f = BasicEmoticonPageFragment.newInstance(mCardId, HEART_PAGE_ICONS);
					break;
				// Any index outside 0 to 8 falls through to the basic emoticon page rather than
				// failing.
				case EMOTICON_PAGE:
				default:
					f = BasicEmoticonPageFragment.newInstance(mCardId, EMOTICON_PAGE_ICONS);
					break;
			}
			return f;
		}
		@Override
		public int getCount() {
			// Fixed at nine pages to match the index constants; the next button's clamp and when
			// it is hidden both depend on this count.
			return 9;
		}
	}

	/**
	 * Callback that receives the card id together with the chosen emoticon details when an
	 * emoticon is submitted.
	 */
	public interface OnSubmitEmoticonListener {
        void onSubmitEmoticon(String cardId, ExtensibleEmoticon details);
    }


}
