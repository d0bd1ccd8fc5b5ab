// Stand-in for Google Maps Android API v2 (not served with this API by any registry): makes BitmapDescriptor values.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {}

    public static BitmapDescriptor defaultMarker(float hue) { return new BitmapDescriptor(hue, null); }

    public static BitmapDescriptor fromBitmap(Bitmap image) { return new BitmapDescriptor(0f, image); }
}
