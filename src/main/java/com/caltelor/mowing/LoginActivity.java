// Stand-in for the larger app's sign-in screen, which is not in this code and is not rebuilt:
// logout opens it. Signing in is what fills the login_data and membership_data preferences.
package com.caltelor.mowing;

import android.app.Activity;

/**
 * Adds nothing to Activity; MowingMapTest only checks that logout starts this class by name.
 */
public class LoginActivity extends Activity {
}
