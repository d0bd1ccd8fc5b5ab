/*
 * Renders a card showing which member walked for the longest time, from walking-duration metadata
 * parsed out of the cursor's additionalMetadata column. It takes the longest walker's entry, looks
 * up that user and fills the title with their nickname and the duration field in whole minutes.
 */
package com.lanrodex.circus.cards.decorator;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarano.cabin.R;
import com.lanrodex.circus.models.CircusService;
import com.lanrodex.circus.models.CircusUser;
import com.lanrodex.circus.models.ModelFactory;
import com.lanrodex.circus.models.impl.WalkingDurationMetadata;
import com.lanrodex.circus.utils.CursorUtils;

public class WalkingDurationCardDecorator extends AbstractCardViewDecorator {

    protected View mCardView;
    @Override
    protected void initializeLayout(Context context, ViewGroup parent) {
        mCardView = LayoutInflater.from(context).inflate(R.layout.card_layout_walking_duration, parent);
    }

    @Override
    protected View doPopulateView(Context context) {
        String metadataString = CursorUtils.safeGetString(mCursor, "additionalMetadata");
        WalkingDurationMetadata metadata = TextUtils.isEmpty(metadataString) ? null : (WalkingDurationMetadata)ModelFactory.INSTANCE.parseMetadata(metadataString);
        if(metadata == null) {
            // Unlike the other decorators, missing data returns the inflated layout as-is rather
            // than null; the same holds below when there is no walking entry or the user is
            // unknown.
            return mCardView;
        }
        WalkingDurationMetadata.PersonWalkingData data = metadata.getMaxWalkingData();
        if(data == null) {
            return mCardView;
        }

        // The user is looked up by the id stored in the entry; an unknown id leaves the card
        // unfilled.
        CircusUser user = CircusService.INSTANCE.getUserFromId(context, data.mUserId);
        if(user == null) {
            return mCardView;
        }

        TextView title = (TextView)mCardView.findViewById(R.id.title);
        title.setText(context.getString(R.string.card_walking_duration_title, user.getNickname()));
        TextView duration = (TextView)mCardView.findViewById(R.id.duration);
        // Integer division truncates the milliseconds to whole minutes: 150000 ms shows as 2, and
        // anything under 60000 ms shows as 0.
        duration.setText(Long.toString(data.mDuration / DateUtils.MINUTE_IN_MILLIS));
        return mCardView;
    }

    @Override
    public boolean shouldShowReplyBar() {
        return false;
    }

}
