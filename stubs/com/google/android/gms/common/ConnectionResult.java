// Stand-in for Google Play services (not served by Maven Central; on a phone a separate program): result codes.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
