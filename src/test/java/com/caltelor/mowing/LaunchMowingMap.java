/*
 * Boots the app's launcher activity under Robolectric and prints its visible state to standard
 * output instead of asserting anything. It prints the action bar title, every visible text view
 * (check boxes marked [x] or [ ]) and any dialog still showing. launch sets up permissions and
 * location providers before it builds the activity, because the screen checks them while it
 * starts. print then walks the view tree depth first.
 */
package com.caltelor.mowing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The app's start here, where Robolectric is its host (README: mvn -q test -Dtest=LaunchMowingMap).
 * Opens the launcher's activity as a phone that just installed the app does, with the manifest's
 * permissions granted and location on, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchMowingMap {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants exactly the permissions the manifest requests, read back from the package info,
        // so this list never has to be kept in step with the manifest by hand.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Both providers are on; MowingMapTest shows that with either one off, the screen opens a
        // GPS Settings dialog instead.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        // Finds the activity by its launcher intent instead of naming a class, so the run follows
        // whichever activity the manifest marks as launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start, post-create, resume and visible, so the
        // screen is fully drawn before anything is printed.
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // The cast assumes the launcher activity is a SherlockFragmentActivity; any other activity
        // throws ClassCastException here.
        System.out.println("Action bar: " + ((SherlockFragmentActivity) screen).getSupportActionBar().getTitle());
        print(screen.getWindow().getDecorView().findViewById(android.R.id.content));
        // Only the latest dialog is printed, and only while it is showing, so a dialog dismissed
        // during startup does not appear.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView is tested before ViewGroup and a CheckBox is a TextView, so buttons and check
        // boxes print their text; a view that is neither, such as a map surface, prints nothing.
        if (view instanceof TextView) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText()
                    + (view instanceof CheckBox ? (((CheckBox) view).isChecked() ? " [x]" : " [ ]") : ""));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
