// Stand-in for Google Play services (not served by Maven Central; on a phone a separate program): the fused location provider, read from the platform's fused
// provider (LocationManager.FUSED_PROVIDER) of the client's context.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> requests =
            new HashMap<LocationListener, android.location.LocationListener>();

    /** Replaces any earlier request of the listener; fixes flow until removed or disconnected. */
    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
            final LocationListener listener) {
        // Does not check that the client is connected, unlike Play services, which throws
        // IllegalStateException.
        removeLocationUpdates(client, listener);
        final LocationManager manager = manager(client);
        android.location.LocationListener fused = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // A disconnected client's request ends only when its next fix arrives, not at
                // disconnect as in Play services.
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                } else {
                    manager.removeUpdates(this);
                    requests.remove(listener);
                }
            }
        };
        requests.put(listener, fused);
        manager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, request.interval, 0, fused,
                Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener fused = requests.remove(listener);
        if (fused != null) {
            manager(client).removeUpdates(fused);
        }
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
