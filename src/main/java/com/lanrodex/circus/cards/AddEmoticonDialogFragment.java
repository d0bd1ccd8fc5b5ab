/*
 * Shows a dialog with a two-page pager of emoticon grids for one card, and hands the tapped
 * emoticon to the hosting activity. The card id travels from the dialog's arguments into
 * EmoticonPageAdapter, which creates one EmoticonPageFragment per page with the card id and that
 * page's emoticon list. Each page fragment turns the list back into enum values and fills a grid
 * through EmoticonAdapter. Two radio buttons and the pager's page-change listener keep the shown
 * page and the checked indicator in step. On a tap the page fragment calls the activity's
 * OnSubmitEmoticonListener, sends an analytics event, then finds this dialog under the tag
 * "dialog" inside the CardListFragment in R.id.container and dismisses it.
 */
package com.lanrodex.circus.cards;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.lanrodex.circus.CabinActivity;
import com.lanrodex.circus.models.impl.EmoticonMetadata;

import java.util.ArrayList;
import java.util.List;

public class AddEmoticonDialogFragment extends AbstractAddCommentDialogFragment {

	private static final String TAG = AddEmoticonDialogFragment.class.getSimpleName();

	/**
	 * Must be implemented by the hosting activity; otherwise taps on an emoticon submit nothing.
	 */
	public static interface OnSubmitEmoticonListener {
		void onSubmitEmoticon(String cardId, EmoticonMetadata.Emoticon emoticon);
	}

	protected ViewPager mViewPager;
	protected FragmentPagerAdapter mPagerAdapter;
	protected RadioButton mPage1Indicator;
	protected RadioButton mPage2Indicator;

	/**
	 * The card id is stored under "CardId" in the arguments, which onCreateView reads and passes
	 * down to every page.
	 */
	public static AddEmoticonDialogFragment newInstance(String cardId) {
		AddEmoticonDialogFragment f = new AddEmoticonDialogFragment();
		Bundle args = new Bundle();
		args.putString("CardId", cardId);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_add_emoticon, null);
		mViewPager = (ViewPager) mDialogView.findViewById(R.id.emoticon_pager);
		// The margin and its colour draw a separating strip between adjacent pages while swiping.
		mViewPager.setPageMargin((int) getResources().getDimension(R.dimen.emoticon_pager_margin));
		mViewPager.setPageMarginDrawable(R.color.emoticon_pager_margin_color);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mViewPager.getLayoutParams();
		// The pager is given a fixed height of three times the cell-height dimension, e.g. a 90px
		// cell gives a 270px pager.
		params.height = getResources().getDimensionPixelSize(R.dimen.emoticon_cell_height) * 3;
		mViewPager.setLayoutParams(params);

		// The child fragment manager is used because the page fragments are nested inside this
		// dialog fragment.
		mPagerAdapter = new EmoticonPageAdapter(getChildFragmentManager(), getArguments().getString("CardId"));
		mViewPager.setAdapter(mPagerAdapter);

		mPage1Indicator = (RadioButton) mDialogView.findViewById(R.id.emoticon_pg_1);
		mPage1Indicator.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The position check stops a loop: onPageSelected checks this button, which would
				// otherwise set the pager to the page it is already on.
				if (isChecked && mViewPager.getCurrentItem() != 0) {
					mViewPager.setCurrentItem(EmoticonPageAdapter.EMOTICON_PAGE);
				}
			}
		});
		mPage2Indicator = (RadioButton) mDialogView.findViewById(R.id.emoticon_pg_2);
		mPage2Indicator.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Same guard as the first indicator, for position 1.
				if (isChecked && mViewPager.getCurrentItem() != 1) {
					mViewPager.setCurrentItem(EmoticonPageAdapter.HEARTS_PAGE);
				}				
			}
		});
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Both buttons are cleared first so that at most one ends up checked; a position
				// other than 0 or 1 leaves both unchecked.
				mPage1Indicator.setChecked(false);
				mPage2Indicator.setChecked(false);
				switch (position) {
					case 0: {
						mPage1Indicator.setChecked(true);
						break;
					}
					case 1: {
						mPage2Indicator.setChecked(true);
						break;
					}
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// not used
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// not used
			}
		});
		applyDialogTheme();
		return mDialogView;
	}

	/**
	 * Builds the pager's page fragments and decides which emoticons each page shows.
	 */
	protected static class EmoticonPageAdapter extends FragmentPagerAdapter {

		/**
		 * Pager positions; since getCount returns 2, only positions 0 and 1 are ever requested.
		 */
		protected static final int EMOTICON_PAGE = 0;
		protected static final int HEARTS_PAGE = 1;
		protected static final int UNLOCKABLE_EMOTICONS_PAGE = 2;

		/**
		 * Static lists shared by every adapter instance and filled once in the static block below;
		 * the unlockable list is never filled, so that page would show an empty grid.
		 */
		protected static final List<EmoticonMetadata.Emoticon> EMOTICON_PAGE_ICONS = new ArrayList<EmoticonMetadata.Emoticon>();
		protected static final List<EmoticonMetadata.Emoticon> HEART_PAGE_ICONS = new ArrayList<EmoticonMetadata.Emoticon>();
		protected static final List<EmoticonMetadata.Emoticon> UNLOCKABLE_EMOTICONS_PAGE_ICONS = new ArrayList<EmoticonMetadata.Emoticon>();

		static {
			// The order of these calls is the order in which the icons appear in the grid.
			EMOTICON_PAGE_ICONS.add(EmoticonMetadata.Emoticon.Happy);
			EMOTICON_PAGE_ICONS.add(EmoticonMetadata.Emoticon.Jealous);
			EMOTICON_PAGE_ICONS.add(EmoticonMetadata.Emoticon.Sorry);
			EMOTICON_PAGE_ICONS.add(EmoticonMetadata.Emoticon.Angry);
			EMOTICON_PAGE_ICONS.add(EmoticonMetadata.Emoticon.Down);
			EMOTICON_PAGE_ICONS.add(EmoticonMetadata.Emoticon.Excited);
			EMOTICON_PAGE_ICONS.add(EmoticonMetadata.Emoticon.Serious);
			EMOTICON_PAGE_ICONS.add(EmoticonMetadata.Emoticon.Sad);
			EMOTICON_PAGE_ICONS.add(EmoticonMetadata.Emoticon.Flirty);

			HEART_PAGE_ICONS.add(EmoticonMetadata.Emoticon.HeartFolded);
			HEART_PAGE_ICONS.add(EmoticonMetadata.Emoticon.HeartApple);
			HEART_PAGE_ICONS.add(EmoticonMetadata.Emoticon.HeartSun);
			HEART_PAGE_ICONS.add(EmoticonMetadata.Emoticon.HeartOverlapingShapes);
			HEART_PAGE_ICONS.add(EmoticonMetadata.Emoticon.HeartPixelated);
			HEART_PAGE_ICONS.add(EmoticonMetadata.Emoticon.HeartShattered);

			HEART_PAGE_ICONS.add(EmoticonMetadata.Emoticon.HeartMesmer);
			HEART_PAGE_ICONS.add(EmoticonMetadata.Emoticon.HeartBWTriangles);
			HEART_PAGE_ICONS.add(EmoticonMetadata.Emoticon.HeartCheckerboard);
		}

		protected String mCardId;

		public EmoticonPageAdapter(FragmentManager fm, String cardId) {
			super(fm);
			mCardId = cardId;
		}

		/**
		 * FragmentPagerAdapter calls this only when it has no fragment for the position yet, so
		 * each page is created once per child fragment manager.
		 */
		@Override
		public Fragment getItem(int position) {
			EmoticonPageFragment fragment;
			switch (position) {
				case EMOTICON_PAGE: {
					fragment = EmoticonPageFragment.newInstance(mCardId, EMOTICON_PAGE_ICONS);
					break;
				}
				case HEARTS_PAGE: {
					fragment = EmoticonPageFragment.newInstance(mCardId, HEART_PAGE_ICONS);
					break;
				}
				case UNLOCKABLE_EMOTICONS_PAGE: {
					fragment = EmoticonPageFragment.newInstance(mCardId, UNLOCKABLE_EMOTICONS_PAGE_ICONS);
					break;
				}
				default: {
					// unsupported position, fall back to the first page
					fragment = EmoticonPageFragment.newInstance(mCardId, EMOTICON_PAGE_ICONS);
					break;
				}
			}
			return fragment;
		}

		/**
		 * Returning 2 keeps positions 0 and 1 reachable and the unlockable page out of the pager.
		 */
		@Override
		public int getCount() {
			// the unlockable emoticons page is not shown
			return 2;
		}

	}

	/**
	 * One page of the pager: a grid of emoticons for a single card.
	 */
	protected static class EmoticonPageFragment extends Fragment {

		/**
		 * Bundle key for the emoticon names; the card id sits beside it under "CardId".
		 */
		protected static final String BUNDLE_EMOTICON_LIST = "EmoticonList";

		protected GridView mGridView;
		protected List<EmoticonMetadata.Emoticon> mIconList;

		/**
		 * Each enum is stored by its toString() so the list fits in a Bundle; onCreate maps each
		 * name back with valueOf, which succeeds only when toString() yields the constant name. A
		 * null or empty list puts no key, which leaves the page with an empty grid.
		 */
		public static EmoticonPageFragment newInstance(String cardId, List<EmoticonMetadata.Emoticon> iconList) {
			EmoticonPageFragment fragment = new EmoticonPageFragment();
			Bundle arguments = new Bundle();
			if (iconList != null && !iconList.isEmpty()) {
				ArrayList<String> iconListAsString = new ArrayList<String>();
				for (EmoticonMetadata.Emoticon icon : iconList) {
					iconListAsString.add(icon.toString());
				}
				arguments.putStringArrayList(BUNDLE_EMOTICON_LIST, iconListAsString);
			}
			arguments.putString("CardId", cardId);
			fragment.setArguments(arguments);
			return fragment;
		}

		/**
		 * The framework needs this public no-argument constructor to re-create the fragment, which
		 * then rebuilds its state from the arguments.
		 */
		public EmoticonPageFragment() {
			// default constructor
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Rebuilt from the arguments on every creation, so the list never keeps entries from a
			// previous instance.
			mIconList = new ArrayList<EmoticonMetadata.Emoticon>();
			if (getArguments() != null && getArguments().containsKey(BUNDLE_EMOTICON_LIST)) {
				for (String iconEnum : getArguments().getStringArrayList(BUNDLE_EMOTICON_LIST)) {
					EmoticonMetadata.Emoticon icon;
					try {
						icon = EmoticonMetadata.Emoticon.valueOf(iconEnum);
					} catch (Exception e) {
						Log.w(TAG, "Could not parse emoticon: " + iconEnum, e);
						continue;
					}
					mIconList.add(icon);
				}
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_emoticon_page, container, false);
			mGridView = (GridView) view.findViewById(R.id.emoticon_grid);
			// The adapter is backed by mIconList, so grid position n shows mIconList entry n.
			mGridView.setAdapter(new EmoticonAdapter(getActivity(), mIconList));
			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					EmoticonMetadata.Emoticon icon = (EmoticonMetadata.Emoticon) mGridView.getAdapter().getItem(position);
					String cardId = getArguments().getString("CardId");
					// Submission needs an icon, a listening activity and a non-empty card id; if
					// any is missing nothing is sent, but the dismissal below still runs.
					if (icon != null && getActivity() instanceof OnSubmitEmoticonListener && !TextUtils.isEmpty(cardId)) {
						((OnSubmitEmoticonListener) getActivity()).onSubmitEmoticon(cardId, icon);
						EasyTracker.getTracker().sendEvent("card_comments", "button_pressed", "emoticon" + icon.getIconId(), null);
					}
					// The dialog is found through the card list's child fragment manager, so it
					// closes only when it was shown there under the tag "dialog".
					if (getActivity() instanceof CabinActivity) {
						CardListFragment cardListFragment = (CardListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.container);
						if (cardListFragment != null) {
							Fragment dialog = cardListFragment.getChildFragmentManager().findFragmentByTag("dialog");
							if (dialog instanceof AddEmoticonDialogFragment) {
								((AddEmoticonDialogFragment) dialog).dismiss();
							}
						}
					}
				}
			});
			return view;
		}
	}

	/**
	 * Fills one grid cell per emoticon with its image and, when it has one, its title.
	 */
	protected static class EmoticonAdapter extends ArrayAdapter<EmoticonMetadata.Emoticon> {

		public static class EmoticonViewHolder {
			public TextView emoticonName;
			public ImageView emoticon;
		}

		/**
		 * Natural height of one unattached list item, measured once in the constructor and applied
		 * to every cell.
		 */
		private int mMeasuredHeight;

		public EmoticonAdapter(Context context, List<EmoticonMetadata.Emoticon> objects) {
			// The resource id -1 is never used for inflation, because getView inflates its own
			// layout.
			super(context, -1, objects);
			// hacky but it works
			View view = LayoutInflater.from(context).inflate(R.layout.emoticon_list_item, null);
			// force a measurement
			view.measure(0, 0);
			// and get the calculated height
			mMeasuredHeight = view.getMeasuredHeight();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A recycled view already carries its holder and layout params, so only a null view is
			// inflated and set up.
			View resultView = view;
			if (resultView == null) {
				resultView = LayoutInflater.from(getContext()).inflate(R.layout.emoticon_list_item, null);
				EmoticonViewHolder holder = new EmoticonViewHolder();
				holder.emoticon = (ImageView) resultView.findViewById(R.id.emoticon);
				holder.emoticonName = (TextView) resultView.findViewById(R.id.emoticon_name);

				// this is to get a dynamic height where the emoticon fits in the resulting height
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mMeasuredHeight);
				resultView.setLayoutParams(params);
					
				resultView.setTag(holder);
			}

			EmoticonViewHolder holder = (EmoticonViewHolder) resultView.getTag();
			EmoticonMetadata.Emoticon icon = getItem(position);

			// An id of 0 or below means no image; the drawable is cleared so a recycled cell does
			// not keep the previous emoticon.
			if (icon.getIconId() > 0) {
				holder.emoticon.setImageDrawable(getContext().getResources().getDrawable(icon.getIconId()));
			}
			else {
				holder.emoticon.setImageDrawable(null);
			}
			// The title fills both the visible label and the image's content description.
			if (icon.getTitleId() > 0) {
				holder.emoticonName.setText(getContext().getString(icon.getTitleId()));
				holder.emoticonName.setVisibility(View.VISIBLE);
				holder.emoticon.setContentDescription(getContext().getString(icon.getTitleId()));
			}
			else {
				// With no title the label is hidden, not emptied, and the content description is
				// cleared so a recycled cell keeps no stale text.
				holder.emoticon.setContentDescription(null);
				holder.emoticonName.setVisibility(View.GONE);
			}

			return resultView;
		}
	}
}
