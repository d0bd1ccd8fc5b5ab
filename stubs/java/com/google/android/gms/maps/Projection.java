// Stand-in for Google Maps Android API v2 (not served with this API by any registry): linear screen/map math, camera target at the view centre, 256 * 2^zoom pixels per 360 degrees.
package com.google.android.gms.maps;

import android.graphics.Point;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final CameraPosition camera;
    private final int width, height;
    private final double degreesPerPixel;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.degreesPerPixel = 360.0 / (256.0 * Math.pow(2.0, camera.zoom));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(camera.target.latitude - (point.y - height / 2.0) * degreesPerPixel,
                camera.target.longitude + (point.x - width / 2.0) * degreesPerPixel);
    }
}
