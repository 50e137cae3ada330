// Stand-in for Google Play services (not served by Maven Central; on a phone a separate program): the phone has it installed.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
