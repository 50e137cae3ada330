// Stand-in for the old Google Maps add-on (not served by Maven Central): a field type here.
package com.google.android.maps;

/**
 * Has no members and no Overlay parent, unlike the add-on's class.
 */
public class MyLocationOverlay {
}
