/*
 * Base for decorators whose card image is a static map of a point read from the cursor, with a
 * subclass-supplied overlay on top. setCardContext adds the latitude and longitude to the parent's
 * state. getImageUrl builds the map address from those values together with the size and zoom
 * hooks. A tap on the image opens an external map viewer for the same point.
 */
package com.lanrodex.circus.cards.decorator;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brarano.cabin.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.lanrodex.circus.cards.CardFragment;
import com.lanrodex.circus.utils.CursorUtils;
import com.lanrodex.circus.utils.LocationUtils;

/**
 * Provides a base class for a card decorator with a Google maps image and an overlay over the image.
 */
public abstract class AbstractLocationMapCardDecorator extends DefaultCardViewDecorator {
	
	protected double mLatitude;
	protected double mLongitude;
	protected View mOverlay;

	@Override
	protected void initializeLayout(Context context, ViewGroup container) {
		super.initializeLayout(context, container);
		
		// mCardImage is available only after the parent's initializeLayout, so the listener is
		// attached after the super call.
		mCardImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMapClick(v);
			}
		});
	}
	
	@Override
	public void setCardContext(Context context, CardFragment.CardDecoratorViewInfo viewInfo, Cursor cursor) {
		super.setCardContext(context, viewInfo, cursor);
		// Double.MAX_VALUE is passed to safeGetDouble as the fallback for both coordinates.
		mLatitude = CursorUtils.safeGetDouble(cursor, "latitude", Double.MAX_VALUE);
		mLongitude = CursorUtils.safeGetDouble(cursor, "longitude", Double.MAX_VALUE);
	}
	
	@Override
	protected View doPopulateView(Context context) {
		// The overlay is built first so that mOverlay, which getImageOverlay returns, is set
		// before super.doPopulateView runs.
		mOverlay = addMapOverlay(context);		
		View view = super.doPopulateView(context);		
		updateText(context);		
		// The title is made visible whenever updateText left non-null text in it.
		if (mCardTitleView.getText() != null) {
			mCardTitleView.setVisibility(View.VISIBLE);		
		}		
		return view;
	}

	@Override
	protected String getImageUrl(Context context) {
		return LocationUtils.getStaticMapsUri(context, mLatitude,
				mLongitude, getMapSize(context), getMapZoom(context));
	}

	@Override
	protected View getImageOverlay() {
		return mOverlay;
	}

	/**
	 * Add any views to the overlay layout.
	 */
	protected abstract View addMapOverlay(Context context);
	
	/**
	 * Called before the view getting returned so that any text views may be updated.
	 */
	protected abstract void updateText(Context context);
	
	/**
	 * A fixed zoom level that subclasses may override.
	 */
	protected int getMapZoom(Context context) {
		// Default to something sensible.
		return 17;
	}
	
	protected int getMapSize(Context context) {
		// Default to something sensible.
		return context.getResources().getDimensionPixelSize(R.dimen.send_location_map_size);
	}
	
	protected void onMapClick(View v) {
		String uri = LocationUtils.getGoogleMapsIntent(mLatitude, mLongitude, null);
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
		// The map intent is started only if some activity can handle it; otherwise a toast is
		// shown. The analytics event is sent in both cases.
		if(intent.resolveActivity(v.getContext().getPackageManager()) != null) {
			v.getContext().startActivity(intent);
		} else {
			Toast.makeText(v.getContext(), R.string.no_activity_for_map, Toast.LENGTH_LONG).show();
		}
		EasyTracker.getTracker().sendEvent("send_location", "button_pressed", "open_google_maps", null);
	}
}
