/*
 * Drives hwmMowingMapActivity under Robolectric with shadowed location providers, a Geocoder
 * shadow and the stubbed Play services and map classes. The tests check the screen from opening
 * through recording, stopping, saving, mailing and logging out. @Before writes the sign-in
 * preferences and enables both providers before any test calls open, because the activity reads
 * them while it starts. click, press and idle run the main looper after each UI action so posted
 * work lands before an assert, and finishTasks also drains the serial AsyncTask executor.
 * stoppedRun is the shared path: it records a short fixed route and returns the Confirmation
 * dialog.
 */
package com.caltelor.mowing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;

import com.android.internal.view.menu.MenuBuilder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import com.sun.net.httpserver.HttpServer;

import gpstracker.GPSTrackerServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The map screen as the app opens it, with a signed-in user's preferences. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MowingMapTest.StreetGeocoder.class)
public class MowingMapTest {
    static final double LAT = 40.0;
    static final double LNG = -75.0;

    ShadowLocationManager locations;
    /**
     * Kept so tests can drive later lifecycle steps such as pause, resume and destroy on the same
     * activity.
     */
    ActivityController<hwmMowingMapActivity> controller;
    hwmMowingMapActivity activity;
    /**
     * The map of the activity's map fragment; tests read its stored polylines, camera, type and
     * traffic flag.
     */
    GoogleMap map;

    @Before
    public void signedInWithLocationOn() {
        Context app = RuntimeEnvironment.getApplication();
        // The activity reads these keys; saveStoresRunAndToastsReply expects MK1, UC1 and C7 back
        // in the posted run.
        app.getSharedPreferences("login_data", Context.MODE_PRIVATE).edit().putString("memberKey", "MK1")
                .putString("userCode", "UC1").putString("crew_id", "C7").putString("memberID", "M1")
                .putString("employeeID", "E1").putString("userName", "pat").putBoolean("loginValid", true).commit();
        app.getSharedPreferences("membership_data", Context.MODE_PRIVATE).edit().putBoolean("membershipValid", true).commit();
        // Only the two location permissions are granted, unlike LaunchMowingMap, which grants the
        // manifest's whole list.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Accuracy 5 m, like the fixes the tests expect to be recorded.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, LAT, LNG, 5));
    }

    void open() {
        // setup runs the activity through resume, so the map, the location requests and any GPS
        // Settings dialog exist when open returns.
        controller = Robolectric.buildActivity(hwmMowingMapActivity.class).setup();
        activity = controller.get();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.map);
        map = ((SupportMapFragment) fragment).getMap();
    }

    static Location fix(String provider, double lat, double lng, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        // Stamped with the current elapsed time; without this call the fix would carry zero.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static void idle() {
        // Runs everything already due on the main looper without moving the clock; delayed work
        // stays queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the AsyncTasks started so far (they run one after another), then runs their results. */
    static void finishTasks() throws Exception {
        // The serial executor runs one task at a time in order, so this empty task completes only
        // after every AsyncTask queued before it.
        FutureTask<Void> done = new FutureTask<Void>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        // A task that hangs longer than 20 seconds fails the test with a TimeoutException.
        done.get(20, TimeUnit.SECONDS);
        // The background parts are done by now; this idle delivers their onPostExecute on the main
        // looper.
        idle();
    }

    String coordinates() {
        // The activity's private route: points as "lat,lng" joined by "^", or null before any
        // point is recorded.
        return ReflectionHelpers.getField(activity, "sCoordinatesList");
    }

    MenuBuilder menu() {
        // Fills a fresh MenuBuilder through the activity, as the framework would, so items can be
        // fired with performItemAction.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    @Test
    public void opensMapScreenOnLastFix() {
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_START).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_STOP).getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.map) instanceof SupportMapFragment);
        assertTrue((activity.getSupportActionBar().getDisplayOptions()
                & com.actionbarsherlock.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(LAT, map.getCameraPosition().target.latitude, 0);
        assertEquals(20, map.getCameraPosition().zoom, 0);
        // GPS is asked for every 400 ms and 1 m, and the fused provider every 20000 ms; the fused
        // request reaches LocationManager through FusedLocationProviderApi, which passes on only
        // the interval.
        assertEquals(400, locations.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        assertEquals(1, locations.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getMinUpdateDistanceMeters(), 0);
        assertEquals(20000, locations.getLocationRequests(LocationManager.FUSED_PROVIDER).get(0).getIntervalMillis());
    }

    @Test
    public void locationOffOffersSettings() {
        // Either provider off is enough for the dialog: network here, GPS on the second open.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS Settings", shadowOf(dialog).getTitle());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The positive button opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // A second open builds a new activity, so the latest dialog is that activity's dialog.
        open();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void recordsGpsAndFusedFixesWhileStarted() throws Exception {
        open();
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 40.001, LNG, 5));
        // A fix that arrives before Start is not recorded.
        assertNull(coordinates());
        click(R.id.btn_START);
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 40.001, LNG, 5));
        locations.simulateLocation(fix(LocationManager.FUSED_PROVIDER, 40.002, LNG, 5));
        // A fix with 1000 m accuracy is left out of the route, so only the two accurate points
        // remain.
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 40.003, LNG, 1000));
        idle();
        // GPS and fused fixes join one route in arrival order.
        assertEquals("40.001,-75.0^40.002,-75.0", coordinates());
        assertEquals(2, map.getPolylines().size());
        // The second line starts at the first recorded point, and the camera follows the newest
        // point at zoom 18.
        assertEquals(40.001, map.getPolylines().get(1).getPoints().get(0).latitude, 0);
        assertEquals(40.002, map.getCameraPosition().target.latitude, 0);
        assertEquals(18, map.getCameraPosition().zoom, 0);

        // Stop, let its tasks finish and cancel the Confirmation dialog, then Start again: the
        // route restarts with the next fix alone.
        click(R.id.btn_STOP);
        finishTasks();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        click(R.id.btn_START);
        locations.simulateLocation(fix(LocationManager.FUSED_PROVIDER, 41.0, LNG, 5));
        idle();
        assertEquals("41.0,-75.0", coordinates());
        List<LatLng> line = map.getPolylines().get(0).getPoints();
        // Both ends of the first new line share one latitude, so it is not joined to the old run's
        // last point at 40.002.
        assertEquals(line.get(1).latitude, line.get(0).latitude, 0);
    }

    @Test
    public void menuSetsMapDisplayAndCheckboxSetsTraffic() {
        open();
        MenuBuilder menu = menu();
        // Item 1 of the options menu is the MENU sub-menu; item 0 is Logout.
        android.view.SubMenu display = menu.getItem(1).getSubMenu();
        assertEquals("MENU", menu.getItem(1).getTitle());
        String[] titles = {"Normal", "Hybrid", "Satellite", "Terrain", "Traffic"};
        // types has no Traffic entry, so the loop below sets only the four map types; item 4
        // toggles traffic instead.
        int[] types = {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_SATELLITE,
                GoogleMap.MAP_TYPE_TERRAIN};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], display.getItem(i).getTitle());
            assertTrue(display.getItem(i).getIcon() != null);
        }
        // Going backwards starts on Terrain, so every step changes the type; going forwards, the
        // first step would set Normal, the map's default, and would pass even if the item did
        // nothing.
        for (int i = types.length - 1; i >= 0; i--) {
            menu.performItemAction(display.getItem(i), 0);
            assertEquals(types[i], map.getMapType());
        }
        // Item 4 toggles traffic: the first press turns it on, the second turns it off.
        menu.performItemAction(display.getItem(4), 0);
        assertTrue(map.isTrafficEnabled());
        menu.performItemAction(display.getItem(4), 0);
        assertFalse(map.isTrafficEnabled());

        // The check box is found as the third child of the Start button's parent, so moving views
        // in that layout breaks this lookup.
        CheckBox traffic = (CheckBox) ((ViewGroup) activity.findViewById(R.id.btn_START).getParent()).getChildAt(2);
        traffic.performClick();
        assertTrue(map.isTrafficEnabled());
        traffic.performClick();
        assertFalse(map.isTrafficEnabled());
        // With mMap null, the check box shows a toast instead of touching the map.
        ReflectionHelpers.setField(activity, "mMap", null);
        traffic.performClick();
        assertEquals("Maps Not Ready. Please Wait.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutAsksThenClearsSignIn() {
        open();
        // Seeds RESULTS so the test can see that logout clears it.
        android.webkit.CookieManager.getInstance().setCookie("RESULTS", "old");
        MenuBuilder menu = menu();
        assertEquals("Logout", menu.getItem(0).getTitle());
        menu.performItemAction(menu.getItem(0), 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to logout?", shadowOf(dialog).getMessage());
        // The negative button keeps the sign-in and leaves the screen open.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.getSharedPreferences("login_data", Context.MODE_PRIVATE).getBoolean("loginValid", false));
        assertFalse(activity.isFinishing());

        menu.performItemAction(menu.getItem(0), 0);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // The positive button empties both preference files entirely, not just loginValid; it also
        // removes RESULTS, shows a toast, opens LoginActivity and finishes the activity.
        assertTrue(activity.getSharedPreferences("login_data", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(activity.getSharedPreferences("membership_data", Context.MODE_PRIVATE).getAll().isEmpty());
        assertNull(android.webkit.CookieManager.getInstance().getCookie("RESULTS"));
        assertEquals("Logged out", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upFinishesAndPauseEndsGpsAndDestroyFusedUpdates() {
        open();
        // Pause removes the GPS request and resume makes it again; the fused request outlives
        // pause and ends only with destroy.
        controller.pause();
        assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        controller.resume();
        assertEquals(1, locations.getLocationRequests(LocationManager.GPS_PROVIDER).size());
        // The up (home) item finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(locations.getLocationRequests(LocationManager.FUSED_PROVIDER).isEmpty());
    }

    /** Answers each lookup with the address "LAT Main St, Springfield", as a geocoding service would. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, latitude + " Main St");
            address.setAddressLine(1, "Springfield");
            address.setLocality("Springfield");
            address.setCountryName("USA");
            return Collections.singletonList(address);
        }
    }

    /** Opens the screen, records three fixes 0.0001 degrees of latitude apart and stops. */
    AlertDialog stoppedRun() throws Exception {
        open();
        click(R.id.btn_START);
        for (double lat : new double[] {40.0, 40.0001, 40.0002}) {
            locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, lat, LNG, 5));
            // Moves the main looper's clock one second per fix, so delayed main-thread work due in
            // that second runs between fixes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        click(R.id.btn_STOP);
        // The dialog appears only after the tasks Stop starts have finished, so this must come
        // before the dialog is read.
        finishTasks();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void stopShowsTotalsAndAddresses() throws Exception {
        AlertDialog dialog = stoppedRun();
        assertEquals("Confirmation", shadowOf(dialog).getTitle());
        String message = shadowOf(dialog).getMessage().toString();
        // The two 0.0001° steps add up to 22.24 m, shown as 72.96 feet and, rounded to two
        // decimals, 0.01 miles.
        assertTrue(message, message.contains(" 72.96 Feet") && message.contains(" 22.24 Meters")
                && message.contains(" 0.01 Miles") && message.startsWith(" Start Address: 40.0 Main St, Springfield, USA")
                && message.contains(" End Address: 40.0002 Main St, Springfield, USA"));
        assertEquals("40.0 Main St, Springfield, USA", ReflectionHelpers.getField(activity, "sFirstAddress"));
        assertEquals("40.0002 Main St, Springfield, USA", ReflectionHelpers.getField(activity, "sLastAddress"));
    }

    @Test
    public void distanceSumsHaversineToTwoDecimals() {
        open();
        // A single point has no segment, so the distance is 0.
        ReflectionHelpers.setField(activity, "sCoordinatesList", "0.0,0.0");
        assertEquals(0, activity.measureDistance(), 0);
        ReflectionHelpers.setField(activity, "sCoordinatesList", "0.0,0.0^0.0,0.5^0.0,1.0");
        // Two half-degree steps along the equator: measureDistance returns the length in feet and
        // leaves meters (111194.49) and miles (69.09) in the fields.
        assertEquals(364812.21, activity.measureDistance(), 0);
        assertEquals(111194.49, activity.meterConversion, 0);
        assertEquals(69.09, activity.dist, 0);
        // Repeated under Locale.GERMANY, whose decimal separator is a comma, to show that the
        // two-decimal result does not depend on the default locale; the finally block restores US
        // for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(364812.21, activity.measureDistance(), 0);
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void saveStoresRunAndToastsReply() throws Exception {
        Path runs = Files.createTempFile("runs", ".json");
        // Port 0 takes any free port; the server writes the posted run to runs as a line of JSON
        // and replies with the text the toast shows.
        HttpServer server = GPSTrackerServer.start(0, runs);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The activity posts to member_url_web_services from membership_data, pointed here at the
        // local server.
        RuntimeEnvironment.getApplication().getSharedPreferences("membership_data", Context.MODE_PRIVATE).edit()
                .putString("member_url_web_services", url).commit();
        try {
            // The post runs in a task, so finishTasks waits for it before the server stops.
            press(stoppedRun(), AlertDialog.BUTTON_POSITIVE);
            finishTasks();
        } finally {
            server.stop(0);
        }
        assertEquals("Saved run 1: 72.96 ft from 40.0 Main St, Springfield, USA", ShadowToast.getTextOfLatestToast());
        // Saving clears the drawn route.
        assertTrue(map.getPolylines().isEmpty());
        JSONObject run = new JSONObject(Files.readAllLines(runs).get(0));
        // The posted object has 19 keys: the route goes under ConditionCode and the end address
        // under rec_source_ref.
        assertEquals(19, run.length());
        assertEquals("40.0,-75.0^40.0001,-75.0^40.0002,-75.0", run.getString("ConditionCode"));
        assertEquals("40.0002 Main St, Springfield, USA", run.getString("rec_source_ref"));
        assertEquals("MK1 UC1 C7", run.getString("member_key") + " " + run.getString("user_code") + " "
                + run.getString("crew_id"));

        // The server has stopped, so this save fails with a refused connection, whose exception
        // message is toasted.
        press(stoppedRun(), AlertDialog.BUTTON_POSITIVE);
        finishTasks();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("refused"));

        activity.getSharedPreferences("login_data", Context.MODE_PRIVATE).edit().putBoolean("loginValid", false).commit();
        // Without loginValid, the Confirmation dialog hides its save button.
        assertEquals(View.GONE, stoppedRun().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void sendEmailOpensChooserWithRun() throws Exception {
        AlertDialog dialog = stoppedRun();
        // Read before pressing, so the subject and body can be checked against it.
        String start = ReflectionHelpers.getField(activity, "sStartDate");
        // The neutral button starts a chooser that wraps a message/rfc822 send intent, and clears
        // the map.
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("HiperWeb Mowing Distance:" + start, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Start Address: 40.0 Main St, Springfield, USA\r\nStart Time: " + start)
                && body.contains("\r\nDistance Traveled (Feet): 72.96\r\nDistance Traveled (Meters): 22.24"));
        assertTrue(map.getPolylines().isEmpty());

        // With checkActivities on, startActivity fails when nothing resolves the intent, as on a
        // phone with no mail app; the activity answers that with a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        press(stoppedRun(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelClearsMapAndClosesDialog() throws Exception {
        AlertDialog dialog = stoppedRun();
        // Three points give three polylines; the negative button clears them and closes the
        // dialog.
        assertEquals(3, map.getPolylines().size());
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(map.getPolylines().isEmpty());
        assertFalse(dialog.isShowing());
    }
}
