// Stand-in for Google Play services location (not served with this API by any registry): the listener LocationClient delivers fixes to.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
