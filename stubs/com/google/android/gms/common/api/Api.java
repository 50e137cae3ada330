// Stand-in for Google Play services (not served by Maven Central; on a phone a separate program): names an API a client is built with.
package com.google.android.gms.common.api;

public final class Api {
}
