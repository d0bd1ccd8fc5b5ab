/*
 * Customizes a location map card in two ways. It adds a hidden logo overlay anchored to the
 * top-right corner of the card image. It also builds the card title from the author's nickname,
 * the location label and the media descriptor, using an HTML string resource.
 */
package com.lanrodex.circus.cards.decorator;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brarano.cabin.R;
import com.lanrodex.circus.models.LocationInfo;
import com.lanrodex.circus.utils.CursorUtils;

public class FoursquareCardDecorator extends AbstractLocationMapCardDecorator {


    @Override
    protected View addMapOverlay(Context context) {
	// The overlay starts GONE; this method only creates it, attaches it and returns it.
	ImageView mapOverlay = new ImageView(context);
	mapOverlay.setVisibility(View.GONE);
	mapOverlay.setImageDrawable(context.getResources().getDrawable(R.drawable.foursqaure_logo));

	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	// Top and right margins of 5 dp each are converted to pixels through convertDpToPixels.
	layoutParams.setMargins(0, convertDpToPixels(context, 5), convertDpToPixels(context, 5), 0);
	// Aligning the overlay to card_image's top and right edges only works because it is added to
	// mCardImageHolder, which contains card_image.
	layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.card_image);
	layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.card_image);

	mapOverlay.setLayoutParams(layoutParams);

	mCardImageHolder.addView(mapOverlay);

	return mapOverlay;
    }

    @Override
    protected void updateText(Context context) {
	String location = CursorUtils.safeGetString(mCursor, "locationInfo");
	String mediaDescriptor = CursorUtils.safeGetString(mCursor, "mediaDescriptor");

	if (!TextUtils.isEmpty(location)) {
	    // The locationInfo column string is parsed into a LocationInfo, whose label fills the
	    // title template.
	    LocationInfo locationInfo = new LocationInfo(location);


	    Spanned foursquareBody = Html.fromHtml(context.getString(R.string.autogen_foursquare_text,
		    mAuthor.getNickname(), locationInfo.getLabel(), mediaDescriptor));
	    // With an empty descriptor, toString drops the HTML spans and leaves plain text. Otherwise
	    // the spans are kept and a link movement method makes their links clickable. With no
	    // location, the title is not changed.
	    CharSequence description = TextUtils.isEmpty(mediaDescriptor) ?
		    foursquareBody.toString() : foursquareBody;
	    mCardTitleView.setText(description);

	    if (!TextUtils.isEmpty(mediaDescriptor)) {
		mCardTitleView.setMovementMethod(LinkMovementMethod.getInstance());
	    }
	}
    }
}
