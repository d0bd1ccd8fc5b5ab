// Stand-in for Google Play services location (not served with this API by any registry): connects at once (posted to the main Looper) and reads Android's LocationManager; as in Play services, a PendingIntent request on a client that is not connected throws.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.GooglePlayServicesClient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocationClient implements GooglePlayServicesClient {
    /** The extra under which a fix sent to a PendingIntent travels. */
    public static final String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";
    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<android.location.LocationListener> registered = new ArrayList<android.location.LocationListener>();
    private final Map<PendingIntent, android.location.LocationListener> senders = new HashMap<PendingIntent, android.location.LocationListener>();
    private boolean connected;

    public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        this.context = context;
        this.callbacks = callbacks;
    }

    @Override
    public void connect() {
        connected = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) callbacks.onConnected(null);
            }
        });
    }

    @Override
    public void disconnect() {
        connected = false;
        LocationManager manager = manager();
        for (android.location.LocationListener listener : registered) {
            if (manager != null) manager.removeUpdates(listener);
        }
        registered.clear();
    }

    /** The newest last-known fix of any LocationManager provider, or null. */
    public Location getLastLocation() {
        LocationManager manager = manager();
        if (manager == null) return null;
        Set<String> providers = new LinkedHashSet<String>();
        providers.add(LocationManager.GPS_PROVIDER);
        providers.add(LocationManager.NETWORK_PROVIDER);
        providers.add(LocationManager.PASSIVE_PROVIDER);
        providers.add("fused");
        providers.addAll(manager.getAllProviders());
        Location newest = null;
        for (String provider : providers) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
            } catch (RuntimeException e) {
                // unknown provider or no permission
            }
        }
        return newest;
    }

    /** Delivers the last known fix (if any) at once, then forwards LocationManager updates until numUpdates is reached. */
    public void requestLocationUpdates(final LocationRequest request, final LocationListener listener) {
        final LocationManager manager = manager();
        final int[] left = { request.numUpdates };
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (left[0] <= 0) return;
                left[0]--;
                listener.onLocationChanged(location);
                if (left[0] == 0 && manager != null) manager.removeUpdates(this);
            }
        };
        Location last = getLastLocation();
        if (last != null) forwarder.onLocationChanged(last);
        if (manager == null || left[0] <= 0) return;
        registered.add(forwarder);
        for (String provider : manager.getProviders(true)) {
            try {
                manager.requestLocationUpdates(provider, request.fastestInterval, 0f, forwarder, Looper.getMainLooper());
            } catch (RuntimeException e) {
                // no permission or provider gone: the last known fix was all there is
            }
        }
    }

    /** Sends each new fix LocationManager gets to the PendingIntent until it is cancelled; as in Play services, disconnect leaves it on and a new request for the same intent replaces it. */
    public void requestLocationUpdates(LocationRequest request, final PendingIntent callbackIntent) {
        if (!connected) throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        android.location.LocationListener earlier = senders.remove(callbackIntent);
        if (earlier != null) manager().removeUpdates(earlier);
        android.location.LocationListener sender = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                try {
                    callbackIntent.send(context, 0, new Intent().putExtra(KEY_LOCATION_CHANGED, location));
                } catch (PendingIntent.CanceledException e) {
                    senders.remove(callbackIntent);
                    manager().removeUpdates(this);
                }
            }
        };
        senders.put(callbackIntent, sender);
        manager().requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, request.fastestInterval, 0f, sender, Looper.getMainLooper());
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
