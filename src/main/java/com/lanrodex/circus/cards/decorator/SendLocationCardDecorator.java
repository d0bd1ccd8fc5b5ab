/*
 * Decorates a location card: it lays a caption over the card image and sets the card title from
 * the message in the item's metadata. addMapOverlay builds the caption hidden inside the inherited
 * image holder and returns it. updateText reads the current cursor row, parses its metadata and
 * picks one of three title strings that include the author's nickname.
 */
package com.lanrodex.circus.cards.decorator;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarano.cabin.R;
import com.lanrodex.circus.models.LocationBasedContent;
import com.lanrodex.circus.models.ModelFactory;
import com.lanrodex.circus.models.impl.SendLocationMetadata;
import com.lanrodex.circus.utils.CursorUtils;
import com.lanrodex.circus.views.RobotoLightEditText;

public class SendLocationCardDecorator extends AbstractLocationMapCardDecorator {

    @Override
    protected View addMapOverlay(Context context) {
        // The caption starts GONE, with a half-transparent black background and white 12sp text;
        // showing it is left to whoever receives the returned view.
        TextView simpleTextView = new RobotoLightEditText(context);
        simpleTextView.setVisibility(View.GONE);
        simpleTextView.setBackgroundColor(0x80000000);
        simpleTextView.setTextSize(12);
        simpleTextView.setText(context.getString(R.string.send_location_location_overlay));
        simpleTextView.setTextColor(context.getResources().getColor(android.R.color.white));
        simpleTextView.setPadding(convertDpToPixels(context, 6), convertDpToPixels(context, 2), convertDpToPixels(context, 6), convertDpToPixels(context, 2));
        // These rules need mCardImageHolder to be a RelativeLayout that holds the view with id
        // card_image: the caption is centred horizontally, its bottom is aligned with the image's
        // bottom and the margin lifts it 6 dp.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, convertDpToPixels(context, 6));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.card_image);
        simpleTextView.setLayoutParams(params);
        mCardImageHolder.addView(simpleTextView);
        return simpleTextView;
    }

    @Override
    protected void updateText(Context context) {
        // The title changes only when this column is non-empty, parses to SendLocationMetadata and
        // an author is known; otherwise it keeps its current text.
        String metadataString = CursorUtils.safeGetString(mCursor, "additionalMetadata");

        if (!TextUtils.isEmpty(metadataString)) {
            final LocationBasedContent.AdditionalMetadata metadata = ModelFactory.INSTANCE.parseMetadata(metadataString);
            if (metadata instanceof SendLocationMetadata && mAuthor != null) {
                // Each case puts the author's nickname into its string; a message not listed
                // leaves the title unchanged.
                switch(((SendLocationMetadata) metadata).getMessage())
                {
                    case HereRightNow:
                        mCardTitleView.setText(context.getString(R.string.send_location_here_now, mAuthor.getNickname()));
                        break;
                    case BeThereIn15:
                        mCardTitleView.setText(context.getString(R.string.send_location_15mins, mAuthor.getNickname()));
                        break;
                    case RunningLate:
                        mCardTitleView.setText(context.getString(R.string.send_location_late, mAuthor.getNickname()));
                        break;
                }
            }
        }
    }
}
