// Stand-in for the Google Maps renderer of Play services (not served by Maven Central; it draws nothing): where the map gets my-location fixes from.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
