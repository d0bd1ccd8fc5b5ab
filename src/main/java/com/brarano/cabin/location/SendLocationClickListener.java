package com.brarano.cabin.location;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.brarano.cabin.R;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.utils.LocationUtils;

/**
 * Click listener for the map of a sent location: opens the place, whose coordinates the clicked
 * view carries as a {@link SendLocationMapData} tag, in a map app, and logs the click under the
 * given analytics category.
 */
public class SendLocationClickListener implements View.OnClickListener {

    private static final String TAG = SendLocationClickListener.class.getSimpleName();

    protected String mAnalyticsCategory;

    /**
     * Immutable pair of coordinates that a map view carries as its tag.
     */
    public static class SendLocationMapData {
        public final double latitude;
        public final double longitude;

        public SendLocationMapData(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    public SendLocationClickListener(String analyticsCategory) {
        mAnalyticsCategory = analyticsCategory;
    }

    @Override
    public void onClick(View v) {
        // A null tag also fails instanceof, so a view without coordinates does nothing and logs no
        // event.
        if (!(v.getTag() instanceof SendLocationMapData)) {
            return;
        }
        SendLocationMapData data = (SendLocationMapData) v.getTag();
        Context context = v.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(LocationUtils.getGoogleMapsIntent(data.latitude, data.longitude, null)));
        // Checking for a handler first avoids an ActivityNotFoundException when no map app is
        // installed. The user gets a toast instead.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, R.string.no_activity_for_map, Toast.LENGTH_LONG).show();
        }
        // The event is sent whether or not a map app was opened.
        AnalyticsHelper.sendEvent(context, mAnalyticsCategory, "button_pressed", "send_location_map", null);
    }
}
