// Stand-in for Google Play services location (not served with this API by any registry): an empty type, only used for a field.
package com.google.android.gms.location;

/**
 * Empty, unlike the real interface with its location calls.
 */
public interface FusedLocationProviderApi {
}
