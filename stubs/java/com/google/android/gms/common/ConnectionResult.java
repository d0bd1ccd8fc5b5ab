// Stand-in for Google Play services base (not served with this API by any registry): the connection result type; the stand-in clients always succeed.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
