// Stand-in for the Google Maps renderer of Play services (not served by Maven Central; it draws nothing): the map's controls.
package com.google.android.gms.maps;

public final class UiSettings {
}
