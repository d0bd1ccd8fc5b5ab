/*
 * Base card decorator that reads one card row from a cursor, builds the card view through subclass
 * hooks, and adds the shared button bar, recipient popup and delete flow. getView, onDelete and
 * canDelete rely on state stored by setCardContext: the weakly held context, the cursor, the view
 * info, the card id, local flag, author, current user, recipients and bar heights. getView calls
 * initializeLayout and then doPopulateView, and then wires the recipients button and the button
 * bar onto the returned view and the master view. onDelete checks canDelete, optionally confirms,
 * and then hands off to doDelete. doDelete animates the master view on the UI thread and deletes
 * from the cache in the background.
 */
package com.lanrodex.circus.cards.decorator;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.lanrodex.circus.CabinActivity;
import com.lanrodex.circus.Constants;
import com.lanrodex.circus.cards.CardFragment;
import com.lanrodex.circus.location.LocationActivity;
import com.lanrodex.circus.models.Cache;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.models.provider.CircusContentContract;
import com.lanrodex.circus.sync.CardsSynchronizer;
import com.lanrodex.circus.sync.SynchronizeAction;
import com.lanrodex.circus.tasks.CreateTaskActivity;
import com.lanrodex.circus.utils.BuildUtils;
import com.lanrodex.circus.utils.CursorUtils;
import com.lanrodex.circus.utils.DeviceUtils;
import com.lanrodex.circus.utils.JSONUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class AbstractCardViewDecorator implements CardViewDecorator {
	private static final String TAG = AbstractCardViewDecorator.class.getSimpleName();
	
	/**
	 * Delete animation length in milliseconds: 350 scaled by the debug multiplier. doDelete also
	 * sleeps this long, so the row is removed only after the card has animated away.
	 */
	protected static final int DELETE_ANIMATION_LENGTH = Constants.DEBUG_ANIMATION_DURATION_MULTIPLIER * 350;
	
	/**
	 * Held weakly so this reference alone does not keep the context from being collected; getView,
	 * onDelete and onDetach check for a cleared reference.
	 */
	protected WeakReference<Context> mContextRef;
	protected Cursor mCursor;
	protected String mCardId;
	/**
	 * For a local card, the cache deletion is not pushed to the server.
	 */
	protected boolean mIsLocalCard;
	protected CardFragment.CardDecoratorViewInfo mViewInfo;
	protected View mButtonBar;
	protected View mDeleteButtonHolder;
	protected CircusUser mAuthor;
	protected CircusUser mCurrentUser;
	/**
	 * Recipients other than the author, sorted by nickname; empty when the card has no author id.
	 */
	protected List<CircusUser> mRecipients;
	/**
	 * Raw bar height in pixels, used as the delete button's top margin.
	 */
	protected int mButtonBarHeight;
	/**
	 * Bar height plus a top padding adjustment, added to the card's original top padding; for
	 * example, a 48 px bar with a 4 px adjustment gives 52 px.
	 */
	protected int mEffectiveButtonBarHeight;
	protected View mCardRecipientsButton;
	/**
	 * Inflated again on each getView that shows the button, and used as the content of the popup
	 * the click handler creates.
	 */
	protected View mRecipientsPopupView;
	/**
	 * Non-null only while the popup is showing; the dismiss listener and onDetach reset it.
	 */
	protected PopupWindow mRecipientsPopup;
	
	@Override
	public void setCardContext(Context context, CardFragment.CardDecoratorViewInfo viewInfo, Cursor cursor) {
		mContextRef = new WeakReference<Context>(context);
		mCursor = cursor;
		mViewInfo = viewInfo;
		// With a null cursor, the card id, author and recipients keep the values from any earlier
		// call, while the current user and bar heights are still refreshed.
		if(mCursor != null) {
			mCardId = CursorUtils.safeGetString(mCursor, "id");
			mIsLocalCard = CursorUtils.safeGetIntBackedBoolean(mCursor, "isLocal", false);
			String cardAuthorId = CursorUtils.safeGetString(mCursor, "author");
			// Without an author id both author and recipients are cleared, which also makes
			// canDelete return false.
			if(!TextUtils.isEmpty(cardAuthorId)) {
				mAuthor = CircusService.INSTANCE.getUserFromId(context, cardAuthorId);
				// Runs after mAuthor is set so the author can be excluded from the recipients by
				// id.
				mRecipients = parseReceipientList(context);
			} else {
				mAuthor = null;
				mRecipients = new ArrayList<CircusUser>();
			}
		}
		mCurrentUser = CircusService.INSTANCE.getCurrentUser(context);
		mButtonBarHeight = context.getResources().getDimensionPixelSize(R.dimen.card_button_bar_height);
		mEffectiveButtonBarHeight = mButtonBarHeight + context.getResources().getDimensionPixelSize(R.dimen.card_padding_top_button_bar_adjustment);
	}

	@Override
	public View getView(ViewGroup container) {
		View cardView = null;
		
		if(mCursor == null) {
			// No cursor
			cardView = null;
		} else {
			final Context context = mContextRef.get();
			if(context == null) {
				// Weak reference is nullified.
				cardView = null;			
			} else {
				// initializeLayout must run before doPopulateView, because subclasses inflate and
				// store their views there and fill them in doPopulateView.
				initializeLayout(context, container);
				
				cardView = doPopulateView(context);
				
				mCardRecipientsButton = cardView.findViewById(R.id.card_view_recipients);
				// The button is shown only when the populated view contains it and at least one
				// recipient besides the author exists; otherwise its visibility is left as the
				// layout set it.
				if(mCardRecipientsButton != null && mRecipients != null && mRecipients.size() > 0) {
					mCardRecipientsButton.setVisibility(View.VISIBLE);
					
					LayoutInflater inflater = LayoutInflater.from(context);
					
					mRecipientsPopupView = inflater.inflate(R.layout.card_recipient_list, null);
					ListView listView = (ListView) mRecipientsPopupView.findViewById(R.id.recipient_list);
					listView.addHeaderView(inflater.inflate(R.layout.card_recipient_list_header, null));
					
					// Nicknames are copied in the already sorted order for the adapter.
					final String[] recipients = new String[mRecipients.size()];
					for(int i = 0; i < mRecipients.size(); ++i) {
						recipients[i] = mRecipients.get(i).getNickname();
					}
					
					ListAdapter adapter = new ArrayAdapter<String>(context, R.layout.card_recipient_list_item, R.id.recipient_item, recipients) {
						@Override
						public boolean isEnabled(int position) {
							// Every row reports disabled, so tapping a recipient does nothing.
							return false;
						}
					};
					
					listView.setAdapter(adapter);
					
					// Temporarily attach the popup view so it can be measured.
					container.addView(mRecipientsPopupView);
					
					// Measuring with UNSPECIFIED specs gives the popup view its natural size,
					// before the list rows are added up below.
					mRecipientsPopupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					int height = 0;
					int width = 0;
					
					// The adapter's rows are measured one by one and summed. For example, three 40
					// px rows and a 30 px measured popup give a height of 150, and the width is
					// the larger of the widest row and the popup view.
					for(int i = 0; i < adapter.getCount(); ++i) {
						View popupView = adapter.getView(i, null, listView);
						
						popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
						height += popupView.getMeasuredHeight();
						
						if(popupView.getMeasuredWidth() > width) {
							width = popupView.getMeasuredWidth();
						}
					}
					
					final int popupWidth = Math.max(mRecipientsPopupView.getMeasuredWidth(), width);
					final int popupHeight = height + mRecipientsPopupView.getMeasuredHeight();
					
					// Detached again so the same view can become the PopupWindow's content.
					container.removeView(mRecipientsPopupView);
					
					mCardRecipientsButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The null check keeps a repeated tap from stacking a second popup.
							// The button uses the visible selector until the dismiss listener
							// restores the normal one.
							if(mRecipientsPopup == null) {
								mCardRecipientsButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.card_recipient_list_visible_selector));
								mRecipientsPopup = new PopupWindow(mRecipientsPopupView, popupWidth, popupHeight);
								mRecipientsPopup.setOutsideTouchable(true);
								mRecipientsPopup.setFocusable(true);
								// The empty drawable gives the popup a background, which
								// PopupWindow needs for outside touches to dismiss it.
								mRecipientsPopup.setBackgroundDrawable(new BitmapDrawable());
								mRecipientsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
									@Override
									public void onDismiss() {
										mRecipientsPopup = null;
										mCardRecipientsButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.card_recipient_list_selector));
									}
								});
								
								if(BuildUtils.isPostGingerbread()) {
									mRecipientsPopup.setAnimationStyle(R.style.CardRecipientListAnimation);
								}
								mRecipientsPopup.showAsDropDown(mCardRecipientsButton, 0, 0);
							}
						}
					});
				}
				
				// The button bar belongs to the card's master view, not to the view returned by
				// doPopulateView.
				mButtonBar = mViewInfo.masterView.findViewById(R.id.card_button_bar);
				if(mButtonBar != null) {
					if(mViewInfo.shouldShowButtonBar) {
						mButtonBar.setVisibility(View.VISIBLE);
						
						// With a known author, the bar shows the author's nickname and points the
						// to-do and location buttons at the author's id. Without one, both buttons
						// and their divider are hidden.
						if(mAuthor != null) {
							TextView authorName = (TextView) mButtonBar.findViewById(R.id.card_author);
							authorName.setText(mAuthor.getNickname());
							
							mButtonBar.findViewById(R.id.assign_todo).setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// The author is passed as the only preselected assignee.
									ArrayList<String> targetAssignee = new ArrayList<String>();
									targetAssignee.add(mAuthor.getId());
									Intent intent = new Intent(context, CreateTaskActivity.class);
									intent.putExtra("PreselectedAssignees", targetAssignee);
									context.startActivity(intent);
								}
							});
							
							mButtonBar.findViewById(R.id.see_location).setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(context, LocationActivity.class);
									intent.putExtra("ExtraProfileId", mAuthor.getId());
									context.startActivity(intent);
								}
							});
						} else {
							mButtonBar.findViewById(R.id.assign_todo).setVisibility(View.GONE);
							mButtonBar.findViewById(R.id.see_location).setVisibility(View.GONE);
							mButtonBar.findViewById(R.id.divider).setVisibility(View.GONE);
						}
						
						// Subclasses can hide the to-do button even when the author is known.
						if(shouldHideAssignTodoButton()) {
							mButtonBar.findViewById(R.id.assign_todo).setVisibility(View.GONE);
							mButtonBar.findViewById(R.id.divider).setVisibility(View.GONE);
						}
						
						// The author already appears in the bar, so the author line in the card
						// body and its divider are hidden.
						View metadataAuthor = cardView.findViewById(R.id.card_author);
						if(metadataAuthor != null) {
							metadataAuthor.setVisibility(View.GONE);
							
							View divider = cardView.findViewById(R.id.card_info_divider1);
							if(divider != null) {
								divider.setVisibility(View.GONE);
							}
						}
						
						if(canDelete()) {
							View deleteButton = mViewInfo.masterView.findViewById(R.id.delete_card);
							
							// Pushes the delete button down by the bar height so it sits below the
							// bar.
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) deleteButton.getLayoutParams();
							
							params.topMargin = mButtonBarHeight;
							
							deleteButton.setLayoutParams(params);
						}
						
						// -1 means the original top padding has not been captured yet. Storing it
						// once in the shared view info stops repeated getView calls from stacking
						// the bar height: 10 px of padding plus 52 px stays 62 px, not 114 px on
						// the second call.
						if(mViewInfo.cardViewPaddingTop == -1) {
							mViewInfo.cardViewPaddingTop = cardView.getPaddingTop();
						}
						
						cardView.setPadding(cardView.getPaddingLeft(), mViewInfo.cardViewPaddingTop
								+ mEffectiveButtonBarHeight, cardView.getPaddingRight(), cardView.getPaddingBottom());
					} else {
						mButtonBar.setVisibility(View.GONE);
					}
				}
			}
		}
		
		return cardView;
	}
	
	/**
	 * Meant for inflation of layout and storing of view components.
	 */
	protected abstract void initializeLayout(Context context, ViewGroup container);
	
	protected int convertDpToPixels(Context context, int dp) {
		return DeviceUtils.convertDpToPixels(context, dp);
	}
	
	/**
	 * @return The recipients of the card, excluding the author, sorted by nickname.
	 */
	protected List<CircusUser> parseReceipientList(Context context) {
		List<CircusUser> recipients = new ArrayList<CircusUser>();
		
		// The column holds a JSON array of user ids.
		String recipientsStrings = CursorUtils.safeGetString(mCursor, "Recipients");
		
		if(!TextUtils.isEmpty(recipientsStrings)) {
			String authorId;
			
			// Falls back to the cursor's author id when no author user was resolved, so the author
			// is still excluded.
			if(mAuthor != null) {
				authorId = mAuthor.getId();
			} else {
				authorId = CursorUtils.safeGetString(mCursor, "author");
			}
			
			JSONArray recipientIds = null;
			try {
				recipientIds = new JSONArray(recipientsStrings);
			} catch (JSONException e) {
				Log.w(TAG, "Could not parse recipients array: " + recipientsStrings, e);
			}
			
			if(recipientIds != null) {
				for(int i = 0; i < recipientIds.length(); ++i) {
					String id = JSONUtils.safeGetStringFromArray(recipientIds, i);
					// Empty ids, the author's id and ids with no matching user are skipped. Other
					// duplicates are kept, so ["b","b"] yields the same user twice.
					if(!TextUtils.isEmpty(id) && !id.equals(authorId)) {
						CircusUser user = CircusService.INSTANCE.getUserFromId(context, id);
						if(user != null) {
							recipients.add(user);
						}
					}
				}
			}
			
			// The sort is case-insensitive, so "amy" sorts before "Bob".
			Collections.sort(recipients, new Comparator<CircusUser>() {
				@Override
				public int compare(CircusUser lhs, CircusUser rhs) {
					return lhs.getNickname().compareToIgnoreCase(rhs.getNickname());
				}});
		}
		
		return recipients;
	}
	
	/**
	 * @return True if a location string was present.
	 */
	protected boolean populateLocationString(Context context, Cursor cursor, TextView locationView) {
		// The view is hidden and false is returned for every cursor.
		if(cursor != null && locationView != null) {
			locationView.setVisibility(View.GONE);
		}
		return false;
	}
	
	/**
	 * Hook called by the presenter when the card is deleted.  The default
	 * behaviour is to confirm the action if required, then call doDelete.
	 */
	@Override
	public void onDelete() {
		if(!canDelete()) {
			Log.w(TAG, "Attempted to delete card when not allowed.");
		} else {
			final Context context = mContextRef.get();
			if(context == null) {
				Log.w(TAG, "Attempted to delete card but there was no context.");
			} else {
				// When confirmation is required, only the dialog's OK button runs doDelete; Cancel
				// closes the dialog without deleting.
				if(shouldShowDeleteConfirmation()) {
					new AlertDialog.Builder(context).setMessage(
							context.getString(R.string.card_delete_confirm))
							.setNegativeButton(android.R.string.cancel, null)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									doDelete(context);
								}
							}).show();
				} else {
					doDelete(context);
				}
			}
		}
	}
	
	/**
	 * The default behaviour is to delete the card and, unless it is local,
	 * sync the deletion up with the server.
	 */
	protected void doDelete(final Context context) {
		// onPreExecute starts the animation on the UI thread, and doInBackground then waits the
		// same duration before deleting. Both check the same two conditions, so the wait happens
		// only when the animation actually ran.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if(mCardId != null) {
					if(context instanceof CabinActivity) {
						((CabinActivity) context).onDeleteCurrentCard();
					}
					
					// Wait for the delete animation to finish.
					if (mViewInfo.masterView != null && Build.VERSION.SDK_INT >= 12) {
						try {
							// An interruption only ends the wait early; the deletion still
							// proceeds.
							Thread.sleep(DELETE_ANIMATION_LENGTH);
						} catch (InterruptedException e) {
							// Swallow
						}
					}
					
					Cache.QueryResult result = Cache.INSTANCE.deleteCardOrComment(context, CircusContentContract.Cards.CONTENT_URI, mCardId);
					
					// The server is told only when the cache reports UPDATED for a card that is
					// not local.
					if(!mIsLocalCard && (result == Cache.QueryResult.UPDATED)) {
						// Card was deleted, inform the server.
						new CardsSynchronizer(context).synchronize(SynchronizeAction.PUSH_DELETIONS);
					}
				} else {
					Log.w(TAG, "Could not delete card as ID was not saved.");
				}
				return null;
			}
			
			@TargetApi(12)
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				// The analytics event is sent before any animation or deletion starts.
				EasyTracker.getTracker().sendEvent("cards", "button_pressed", "delete_card", null);
				
				if (mViewInfo.masterView != null && Build.VERSION.SDK_INT >= 12) {
					// The caret is hidden for the animation and restored when it ends.
					if (mViewInfo.profileCaret != null) {
						mViewInfo.profileCaret.setVisibility(View.GONE);
					}
					
					// The card tips 90 degrees around the X axis while shrinking to zero and
					// fading out.
					mViewInfo.masterView.animate().rotationX(90).scaleY(0).scaleX(0).alpha(0)
						.setDuration(DELETE_ANIMATION_LENGTH).setListener(new Animator.AnimatorListener() {
								
								@Override
								public void onAnimationStart(Animator animation) {
									// Intentionally left blank
								}
								
								@Override
								public void onAnimationRepeat(Animator animation) {
									// Intentionally left blank
								}
								
								@Override
								public void onAnimationEnd(Animator animation) {
									if (mViewInfo.profileCaret != null) {
										mViewInfo.profileCaret.setVisibility(View.VISIBLE);
									}
								}
								
								@Override
								public void onAnimationCancel(Animator animation) {
									// Intentionally left blank
								}
							});
				}
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}
		}.execute();
	}

	@Override
	public boolean canDelete() {
		// Only the author may delete: both users must be known and their ids must match.
		return mAuthor != null && mCurrentUser != null && mCurrentUser.getId().equals(mAuthor.getId());
	}
	
	/**
	 * Override to specify whether this card should show a confirmation dialog when deleting.
	 */
	protected boolean shouldShowDeleteConfirmation() {
		// By default, deletion asks for confirmation.
		return true;
	}
	
	@Override
	public void onVisible() {
		// Defaults to doing nothing.
	}
	
	@Override
	public void onHidden() {
		// Defaults to doing nothing.
	}
	
	/**
	 * Meant for only populating the layout.  Will have to handle
	 * null'd fields.
	 */
	protected abstract View doPopulateView(Context context);

	/**
	 * @return true if the assign to-do button should be hidden.
	 */
	protected boolean shouldHideAssignTodoButton() {
		// Defaults to showing the button
		return false;
	}
	
	@Override
	public void onDetach() {
		// A showing popup is dismissed so it does not outlive the detached card. The normal button
		// background is set again only if the context is still reachable.
		if(mRecipientsPopup != null) {
			mRecipientsPopup.dismiss();
			mRecipientsPopup = null;
			
			Context context = mContextRef.get();
			if(context != null) {
				mCardRecipientsButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.card_recipient_list_selector));
			}
		}
	}
}
