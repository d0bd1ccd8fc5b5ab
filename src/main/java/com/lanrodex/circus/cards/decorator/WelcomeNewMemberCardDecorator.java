/*
 * Reuses the starter card to welcome a new member, changing only its title to a possessive form of
 * the author's nickname. The title goes into the reply-mode title view when the metadata is in
 * reply mode and into the large starter text otherwise. The card fills its container except in
 * reply view and cannot be deleted.
 */
package com.lanrodex.circus.cards.decorator;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarano.cabin.R;

public class WelcomeNewMemberCardDecorator extends StarterCardDecorator {
	private static final String TAG = WelcomeNewMemberCardDecorator.class.getSimpleName();

    @Override
    protected View doPopulateView(Context context) {
        // The superclass fills the starter card first; this method then only overwrites the title
        // and returns mCardView regardless of what the superclass returned.
        super.doPopulateView(context);
        String title = null;
        if(mAuthor != null) {
            title = context.getString(R.string.autogen_new_member_bigtype, DecoratorUtils.createPossessiveOfName(mAuthor.getNickname()));
        }
        TextView titleView;
        if(mMetadata != null && mMetadata.isReplyMode()) {
            titleView = (TextView)mCardView.findViewById(R.id.card_title);
        } else {
            titleView = (TextView)mCardView.findViewById(R.id.starter_card_bigtype);
        }
        // Without an author, or when the chosen view is missing from the layout, the title set by
        // the superclass is left in place.
        if(titleView != null && !TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        return mCardView;
    }

    @Override
    public boolean shouldBeScrollableWithoutComments() {
        return false;
    }

    @Override
    public int getHeight(View v, int containerHeight) {
        // In reply view the card wraps its content; otherwise it takes the full container height
        // it is given.
        return isReplyView() ? ViewGroup.LayoutParams.WRAP_CONTENT : containerHeight;
    }

    @Override
    public boolean cardCanBeUpdated() {
        return true;
    }

    @Override
    public boolean canDelete() {
        return false;
    }
}
