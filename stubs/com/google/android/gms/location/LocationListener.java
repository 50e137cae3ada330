// Stand-in for Google Play services (not served by Maven Central; on a phone a separate program): receives fused fixes.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
