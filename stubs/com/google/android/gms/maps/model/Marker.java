// Stand-in for the Google Maps renderer of Play services (not served by Maven Central; it draws nothing): a field type here.
package com.google.android.gms.maps.model;

/**
 * Has no members, unlike the library's marker.
 */
public final class Marker {
}
