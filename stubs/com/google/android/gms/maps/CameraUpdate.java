// Stand-in for the Google Maps renderer of Play services (not served by Maven Central; it draws nothing): a camera move.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /** A move without a target keeps the current one. */
    CameraPosition applyTo(CameraPosition position) {
        return CameraPosition.fromLatLngZoom(target != null ? target : position.target, zoom);
    }
}
