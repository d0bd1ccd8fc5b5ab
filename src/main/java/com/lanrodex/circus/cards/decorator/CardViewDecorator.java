package com.lanrodex.circus.cards.decorator;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.lanrodex.circus.cards.CardFragment;

/**
 * Implementors may assume that the context passed in through
 * {@link #setCardContext(Context, CardFragment.CardDecoratorViewInfo, Cursor)} is always not null.
 */
public interface CardViewDecorator {
	/**
	 * Sentinel returned by getProfileScrollerDrawable when a card has no custom drawable.
	 */
	public static final int NO_CUSTOM_PROFILE_SCROLLER_DRAWABLE = -1;
	
	/**
	 * @return the populated card view, or null if there is no cursor or context.
	 */
	public abstract View getView(ViewGroup container);

	/**
	 * The context should not be nullable.
	 * 
	 * @param viewInfo - Holds the master view of the card and the profile caret to fade out.
	 */
	public abstract void setCardContext(Context context, CardFragment.CardDecoratorViewInfo viewInfo, Cursor cursor);

	/**
	 * @return true if the reply bar should be visible.  NOTE: If false,
	 *         getView will need to be careful.
	 */
	public abstract boolean shouldShowReplyBar();

	/**
	 * @return true if the card should be scrollable if the content can be
	 *         shown without any comments.
	 */
	public abstract boolean shouldBeScrollableWithoutComments();

	/**
	 * @return true if the reply bar should auto hide while scrolling.
	 */
	public abstract boolean shouldAutoHideReplyBar();

	/**
	 * @return true if the card should be replaced as the model provides
	 *         updateable information.
	 */
	public abstract boolean cardCanBeUpdated();

	/**
	 * @return an int the size of the card's view's layout's desired height. A
	 *         positive number specifies a specific height, a -1 means
	 *         fullscreen.
	 */
	public abstract int getHeight(View master, int desiredHeight);

	/**
	 * @return the drawable for the profile pic scroller, or
	 * 		{@link #NO_CUSTOM_PROFILE_SCROLLER_DRAWABLE} if there is none.
	 */
	public abstract int getProfileScrollerDrawable();
	
	/**
	 * Can the card be deleted by the current user.
	 */
	public abstract boolean canDelete();
	
	/**
	 * Hook called by the presenter when the card is deleted.
	 */
	public abstract void onDelete();
	
	/**
	 * Hook called by the presenter when the card becomes visible.
	 */
	public abstract void onVisible();
	
	/**
	 * Hook called by the presenter when the card is hidden.
	 */
	public abstract void onHidden();
	
	/**
	 * Hook called by the adapter when the card view is detached from the screen.
	 */
	public abstract void onDetach();
}
