/*
 * Records a mowing run on a Google map and reports its length. Fixes from both the fused location
 * client and the GPS location manager arrive at the single onLocationChanged method. While a run
 * is started, that method appends each fix to a caret-separated coordinate string and draws a red
 * segment from the previous fix. Pressing STOP calls measureDistance, which sums haversine arcs
 * over that string, converts the total to miles, meters and feet, and starts reverse-geocoding
 * tasks for the first and last points. The last task then opens a summary dialog, which can email
 * the run or, with a stored login, post it through SendTaskQuickNotification. Menu items switch
 * the map type, toggle traffic and log out.
 */
package com.caltelor.mowing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MyLocationOverlay;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class hwmMowingMapActivity extends SherlockFragmentActivity implements
		GoogleMap.OnCameraChangeListener, LocationListener,
		LocationSource, 
		GoogleMap.OnMyLocationChangeListener,
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,
		com.google.android.gms.location.LocationListener,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Shared public field; no shown code reads or writes it after this initializer.
	 */
	public String sCurrentCity = "";

	String townsList = "";

	String FILENAME_SAN_PU = "XML_SAN_PU";
	File get_FILENAME_SAN_PU;
	String[] SavedFiles;
	public int tapFlag = 0;

	public int intOnLoad = 0;
	boolean canGetLocation = false;
	double latitude;
	double longitude;

	Marker tappedmarker;

	LatLng latLng;
	MarkerOptions markerOptions;
	String markerID;
	Marker mMarker;

	SupportMapFragment mapFragment;

	String sProjectCode;
	String sProjectDesc;
	String sTaskID;
	String sAssetClassID;
	String sComments;

	String sDashboardMode;

	public String serviceType;

	Context mContext = this;

	hwmMowingMapActivity item = null;

	String currentcity;
	String currentcounty;
	String currentstreetnumber;
	String currentneighborhood;
	String currentpremise;
	String currentstate;
	String currentpostalcode;
	Double currentlat;
	Double currentlng;
	String currentaddress;
	String currentcountrycode;

	public static final String DATE_FORMAT_NOW = "yyyy/MM/dd";

	/**
	 * Empty before the first point of a run and "^" after it, so sCoordinatesList never starts
	 * with a caret.
	 */
	private String separator;

	private LocationManager locationManager;
	private String provider;
	private LocationSource.OnLocationChangedListener mListener;
	boolean isGPSEnabled = false;
	boolean isNetworkEnabled = false;

	private LocationRequest locationRequest;
	private static final LocationRequest REQUEST = LocationRequest.create().setInterval(2000) // 2 seconds
			.setFastestInterval(16) // 16ms = 60fps
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	private GoogleApiClient locationClient;
	Location location;

	/**
	 * Previous recorded fix of the current run, used as the start of each drawn segment; null at
	 * run start.
	 */
	private Location lastLocation;

	private Button btn_start;
	private Button btn_stop;

	ActionBar actionBar;
	Bitmap mapBitmapDisplay;
	/**
	 * True between START and STOP; only then does onLocationChanged record points and draw
	 * segments.
	 */
	boolean blnStarted;
	TextView titleUi;
	TextView snippetUi;
	// SNIPPETS
	LinearLayout transparentbar;
	TextView snippetAddress;
	TextView snippetTask;
	TextView snippetCode;
	TextView snippetCrew;

	GeoPoint tapLocationGeoPoint;
	LatLng currentmarkerposition;

	MyLocationOverlay myLocationOverlay;

	public String tempTasks;

	Location myLocation;

	/**
	 * Caret-joined "lat,lng" pairs of the current run, for example "40.1,-75.2^40.2,-75.3";
	 * measureDistance parses it and SendTaskQuickNotification sends it as ConditionCode.
	 */
	private String sCoordinatesList;
	private String sStartDate;
	private String sEndDate;
	private String sFirstAddress;
	private String sLastAddress;
	Marker lastOpenned = null;

	ArrayList<String> stringArrayList;
	String sTaskFromSpinner;

	/**
	 * Set by measureDistance: dist holds miles, meterConversion meters and ftConversion feet, each
	 * rounded to two decimals; the summary dialog and email read them.
	 */
	double dist;
	double meterConversion;
	double ftConversion;
	double acreConversion;
	private GoogleMap mMap;
	/**
	 * Tracks the traffic layer for the menu toggle; onTrafficToggled changes the layer without
	 * touching this flag.
	 */
	Boolean blnTraffic = false;
	SubMenu mapTypeSubMenu;
	String service_type;
	public static String memberKey;
	public static String defaultModule;
	public static String usercode;
	public static String member_url_web_services;

	Calendar c = Calendar.getInstance();
	/**
	 * Start and end times are shown with an abbreviated month, day, four-digit year and 24-hour
	 * time.
	 */
	SimpleDateFormat df = new SimpleDateFormat(
			"MMM-dd-yyyy HH:mm:ss");
	Boolean loginValid = false;
	/**
	 * Decides whether the summary dialog offers SAVE; onCreate sets it from the stored login flag.
	 */
	Boolean blnAllowSave = false;

	DecimalFormat format = new DecimalFormat("#.###");
	String action;

	String memberCity;
	String memberState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		blnStarted = false;
		setProgressBarVisibility(false);
		
		// A missing "loginValid" key counts as false, so SAVE is hidden until a login has been
		// stored.
		SharedPreferences prefs = getSharedPreferences("login_data",	MODE_PRIVATE);
			
		Boolean loginValid = prefs.getBoolean("loginValid", false);
			
		if (loginValid) {
			blnAllowSave = true;
					
		} else {
			blnAllowSave = false;
		}
		
		setContentView(R.layout.main_mowing_activity);
		// Rebuilds the action bar menu so onCreateOptionsMenu runs for the new layout.
		ActivityCompat.invalidateOptionsMenu(this);
		// Offers the location settings screen when GPS or the network provider is off.
		checkGpsEnabled();
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// The map may still be null here; every later use checks mMap, and onResume tries again.
		setUpMapIfNeeded();

		if (mMap != null) {
			mMap.setMyLocationEnabled(true);
		}

		// Create a new location client, using the enclosing class to handle callbacks.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)
				== ConnectionResult.SUCCESS) {
			
			// This activity is both connection callback and fused listener: onConnected requests
			// updates, and they arrive at onLocationChanged.
			locationClient = new GoogleApiClient.Builder(this)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build();
			if (!locationClient.isConnected() || !locationClient.isConnecting()) {
				 locationClient.connect();
			}
		} else {
			// Without Play Services locationClient stays null, so START, STOP and onDestroy skip
			// the fused client and only GPS updates arrive.
			new AlertDialog.Builder(this).setMessage("Unable to Connect to Google Play Services. Play download the most recent version of Google Play Services from the Play Store.").show();
		}
		
		 locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		 // The same GPS provider is used for the last known fix below and for the updates
		 // requested in onResume.
		 provider = LocationManager.GPS_PROVIDER;

		 myLocation = locationManager
		 .getLastKnownLocation(provider);
		
		// Centers on the last GPS fix at zoom 20 and passes it through onLocationChanged;
		// blnStarted is still false, so the fix is not recorded.
		if (myLocation != null && mMap != null) {
		double lat = myLocation.getLatitude();
		double lng = myLocation.getLongitude();
		LatLng ll = new LatLng(lat, lng);
			
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom (ll , 20));
		onLocationChanged(myLocation);
		}
		
		btn_start = (Button) findViewById(R.id.btn_START);
		btn_stop = (Button) findViewById(R.id.btn_STOP);

		
		// Only one of START and STOP is visible at a time; the click handlers swap them.
		btn_stop.setVisibility(View.GONE);

		// Starting a run clears the coordinate string and separator so the first appended point
		// has no leading "^", and the last fix so the run's first segment has zero length. The
		// client connects so onConnected can request fused updates.
		btn_start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				blnStarted = true;
				sStartDate = "";
				// Start time of the run, shown in the dialog and email and sent as the second task
				// parameter.
				String currentDateandTime = df.format(new Date());
				sStartDate = currentDateandTime;
				
				if (locationClient != null) {		
					locationClient.connect();
				}
				sCoordinatesList = "";
				separator = "";
				lastLocation = null;
				btn_start.setVisibility(View.GONE);
				btn_stop.setVisibility(View.VISIBLE);
				
			}
		});

		// Stopping disconnects the fused client before measuring, so no further points are
		// appended while the dialog is open. The dialog shows the total in feet; for a run with
		// points, ReverseGeocodingLastCoordinates shows it once both addresses are in.
		btn_stop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				blnStarted = false;

				if (locationClient != null) {		
					locationClient.disconnect();
				}

				btn_stop.setVisibility(View.GONE);
				btn_start.setVisibility(View.VISIBLE);

					// For an empty run, measureDistance returns 0.0 and starts no geocoding, so
					// the dialog is shown here with "0.0" feet; otherwise the geocoding task shows
					// it later.
					double totaldist;
					totaldist = measureDistance();		
					if ("".equals(sCoordinatesList)) {
					alertDialogShowMsg(Double.toString(totaldist));
					}

			}
		});

		

	}

	/**
	 * Summary dialog for a finished run; it reads the shared distance fields set by
	 * measureDistance and the addresses set by the geocoding tasks.
	 */
	public void alertDialogShowMsg(final String totaldist) {
		// End time is taken when the dialog is built, which for a run with points is after
		// geocoding finishes, not when STOP was pressed.
		final String currentDateandTime = df.format(new Date());
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		// Setting Dialog Title
		alertDialog.setTitle("Confirmation");

		// Setting Dialog Message
		alertDialog
				.setMessage(
						" Start Address: "
								+ sFirstAddress
								+ "\r\n Start Time: "
								+ sStartDate
								+ "\r\n End Address: "
								+ sLastAddress
								+ "\r\n End Time: "
								+ currentDateandTime
								+ "\r\n Distance Traveled: "
								+ totaldist
								+ " Feet\r\n Distance Traveled: "
								+ Double.toString(meterConversion)
								+ " Meters\r\n Distance Traveled: "
								+ Double.toString(dist) + " Miles");
		
		// SAVE exists only for a stored valid login. The five values go to
		// SendTaskQuickNotification in this order, and it reads index 0 (feet), index 3 (first
		// address) and index 4 (last address).
		if(blnAllowSave){
	
		alertDialog.setPositiveButton("SAVE",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (mMap != null) {
							// Clearing removes the drawn polylines only; sCoordinatesList keeps
							// its value until the next START, so the send task still reads the
							// run's points.
							mMap.clear();
						}
						
						 new SendTaskQuickNotification(getBaseContext()).execute(totaldist,sStartDate,sEndDate,sFirstAddress,sLastAddress);
						
			            dialog.cancel();
						
					}
				});
		}
		
		alertDialog.setNeutralButton("SEND EMAIL",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (mMap != null) {
							mMap.clear();
						}
						
						 // The message/rfc822 type limits the chooser to mail-capable apps; the
						 // body repeats the dialog's text and uses the end time captured when the
						 // dialog was built.
						 Intent i = new Intent(Intent.ACTION_SEND);
						 i.setType("message/rfc822");
						 i.putExtra(Intent.EXTRA_SUBJECT, "HiperWeb Mowing Distance:"+ sStartDate);
						 i.putExtra(Intent.EXTRA_TEXT , "Start Address: "
										+ sFirstAddress
										+ "\r\nStart Time: "
										+ sStartDate
										+ "\r\nEnd Address: "
										+ sLastAddress
										+ "\r\nEnd Time: "
										+ currentDateandTime
										+ "\r\nDistance Traveled (Feet): "
										+ totaldist
										+ "\r\nDistance Traveled (Meters): "
										+ Double.toString(meterConversion)
										+ "\r\nDistance Traveled (Miles): "
										+ Double.toString(dist));
						// With no app to handle the chooser, startActivity throws
						// ActivityNotFoundException and a toast is shown instead.
						try{
							startActivity(Intent.createChooser(i, "Send mail..."));
						}catch (ActivityNotFoundException ex) {
							Toast.makeText(hwmMowingMapActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
						}
					}
				});

		// on pressing cancel button
		alertDialog.setNegativeButton("CANCEL",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (mMap != null) {
							mMap.clear();
						}
						dialog.cancel();
					}
				});

		// Showing Alert Message
		alertDialog.show();
	}

	/**
	 * GPS manager updates were already removed in onPause; this stops fused updates and drops the
	 * client so no callbacks reach a destroyed activity.
	 */
	@Override
	public void onDestroy() {
		// If the client is connected
				if (locationClient != null)
				{
					// If the device is currently receiving location updates
					if (locationClient.isConnected()) {
						// Fused updates are removed only while the client is connected, because
						// the API call needs a connected client.
						LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
						locationClient.disconnect();
					}
					locationClient = null;
				}
				
				 locationRequest = null;
				 super.onDestroy();

	}

	 /**
	  * getMap can return null while the map is unavailable; setup then waits for the next call
	  * from onResume.
	  */
	 private void setUpMapIfNeeded() {
	 // Do a null check to confirm that we have not already instantiated the map.
	 if(mMap == null) {
	 mMap = ((SupportMapFragment)(getSupportFragmentManager().findFragmentById(R.id.map))).getMap();
	 if(mMap != null) {
	 setUpMap();
	 mMap.moveCamera(CameraUpdateFactory.zoomTo(15f));
	 // Registering this activity as location source makes the map call activate and deactivate,
	 // which set mListener; gotoMyLocation moves the camera only while mListener is set.
	 mMap.setLocationSource(hwmMowingMapActivity.this);
	 }
	 }
	 
	 }
	

	/**
	 * This should only be called once and when we are sure that {@link #mMap}
	 * is not null.
	 */
	private void setUpMap() {
		  mMap.setMyLocationEnabled(true);
		  
		  mMap.setOnCameraChangeListener(this);

	}
	
	/**
	 * Guard for menu actions that touch the map: shows a toast and returns false while mMap is
	 * null.
	 */
	private boolean checkReady() {
        if (mMap == null) {
                Toast.makeText(mContext, "Maps Not Ready. Please Wait.",
                                Toast.LENGTH_SHORT).show();
                return false;
        } else
                return true;
}

  /**
   * Sets the traffic layer straight from the checkbox state, independent of blnTraffic.
   */
  public void onTrafficToggled(View view) {
    if (checkReady()) {
          mMap.setTrafficEnabled(((CheckBox) view).isChecked());
  }

  }

	@Override
	public void onCameraChange(CameraPosition position) {
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
			// Handle item selection
			switch (item.getItemId()) {
		  	// The action bar home (up) button closes this activity.
		  	case android.R.id.home:
		            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * The dialog cannot be dismissed by back or outside touch; the user must choose Yes or No.
	 */
	public void alertLogout(){
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				this);
// set title
alertDialogBuilder.setTitle("Logout");

// set dialog message
alertDialogBuilder
	.setMessage("Are you sure you want to logout?")
	.setCancelable(false)
	.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog,int id) {
			dialog.cancel();
			// logout finishes this activity; the following toast still shows because it uses the
			// activity as its context.
			logout();
			Toast.makeText(hwmMowingMapActivity.this,
                "Logged out",
                Toast.LENGTH_SHORT).show();
			
		}
	  })
	.setNegativeButton("No",new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog,int id) {
			dialog.cancel();
		}
	});

// create alert dialog
AlertDialog alertDialog = alertDialogBuilder.create();

// show it
alertDialog.show();

	}
	
	/**
	 * Clears both preference files and all WebView cookies, which also drops the RESULTS cookie
	 * that SendTaskQuickNotification reads.
	 */
	public void logout(){
		//Removes Login preferences
		SharedPreferences prefs = getSharedPreferences("login_data", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		
		CookieManager.getInstance().removeAllCookie();
				
		editor.remove("memberKey");
		editor.remove("memberID");
		editor.remove("employeeID");
		editor.remove("userCode");
		editor.remove("userName");
		editor.remove("loginValid");
		editor.remove("PM_DASHBOARD");
		editor.remove("PM_CHILD_ASSETS");
		// clear() also drops any keys not listed above, and commit writes synchronously before the
		// login screen starts.
		editor.clear();
		editor.commit();
		
		//Removes Membership preferences
		SharedPreferences membership_prefs = getSharedPreferences("membership_data", MODE_PRIVATE);
		SharedPreferences.Editor membership_editor = membership_prefs.edit();
		
		membership_editor.remove("member_url");
		membership_editor.remove("member_url_inspections");
		membership_editor.remove("member_url_executive");
		membership_editor.remove("member_url_web_services");
		membership_editor.remove("userName");
		membership_editor.remove("membershipValid");
		membership_editor.clear();
		membership_editor.commit();
		
		logoutIntent();
	}
	
	/**
	 * Starts the login screen and finishes this activity so that back does not return to the map.
	 */
	public void logoutIntent(){
		//Send user to login activity
		Intent logoutIntent = new Intent(this, LoginActivity.class);
		logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		logoutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(logoutIntent);
		finish();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.menu_main, menu);

		
		//LOGOUT
		SubMenu logoutSubMenu = menu.addSubMenu("");
		
		MenuItem logoutItem = logoutSubMenu.getItem();
		logoutItem.setTitle("Logout");
		logoutItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		logoutItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				alertLogout();
				
				return true;
			}

		});
		
		
		// MENU ITEM WITH SUB-MENU (Map Display)
		CookieSyncManager.createInstance(this);

				
		// The five entries are fetched below by index 0 to 4 in the order they are added here;
		// reordering the add calls means reordering those indexes.
		mapTypeSubMenu = menu.addSubMenu("");
		mapTypeSubMenu.add("Normal");
		mapTypeSubMenu.add("Hybrid");
		mapTypeSubMenu.add("Satellite");
		mapTypeSubMenu.add("Terrain");
		mapTypeSubMenu.add("Traffic");

			
		MenuItem mapTypeMenuItem = mapTypeSubMenu.getItem();
		mapTypeMenuItem.setTitle("MENU");
		mapTypeMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		
		MenuItem normalItem = mapTypeSubMenu.getItem(0);
		
		normalItem.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
		normalItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		normalItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (checkReady()) {
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
				return true;
			}

		});
		MenuItem hybridItem = mapTypeSubMenu.getItem(1);
		hybridItem.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
		hybridItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		hybridItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (checkReady()) {
					mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				}
				return true;
			}

		});
		MenuItem satelliteItem = mapTypeSubMenu.getItem(2);
		satelliteItem.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
		satelliteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		satelliteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (checkReady()) {
					mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				}
				return true;
			}

		});
		
		MenuItem terrainItem = mapTypeSubMenu.getItem(3);
		terrainItem.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
		terrainItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		terrainItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (checkReady()) {
					mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				}
				return true;
			}

		});
		
		MenuItem trafficItem = mapTypeSubMenu.getItem(4);
		trafficItem.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
		trafficItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		trafficItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (!checkReady()) {
					return true;
				}
				// Flips the traffic layer and blnTraffic together, so the next tap reverses it.
				if(blnTraffic){
					mMap.setTrafficEnabled(false);
					blnTraffic = false;
				}else{
					mMap.setTrafficEnabled(true);
					blnTraffic = true;
				}
				return true;
			}

		});
		
		return true;
	}
	
	/**
	 * Uses its own LocationManager lookup because the field is assigned later in onCreate.
	 */
	private void checkGpsEnabled() {
		LocationManager locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnabled = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// The prompt appears if either provider is off, although its message names only GPS.
		if (!gpsEnabled || !networkEnabled) {
			showSettingsAlert();
		}

	}

	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		// Setting Dialog Title
		alertDialog.setTitle("GPS Settings");

		// Setting Dialog Message
		alertDialog
				.setMessage("GPS is not enabled. Do you want to go to settings menu?");

		// On pressing Settings button
		alertDialog.setPositiveButton("Settings",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						// Opens the system location settings; when the user comes back, onResume
						// requests GPS updates again.
						startActivity(intent);
					}
				});

		// on pressing cancel button
		alertDialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		// Showing Alert Message
		alertDialog.show();
	}
		
	
	@Override
	public void onPause() {
	if (locationClient != null) {
	}
	// GPS updates stop while paused; onResume requests them again.
	locationManager.removeUpdates(this);
	super.onPause();

	}

	/**
	 * Exact comparison with no tolerance: (1.0, 2.0) against (1.0, 2.0000001) counts as changed.
	 */
	public boolean isLocationChanged(double prevLat, double latitude,double prevLong, double longitude){
	return ((prevLat != latitude) || (prevLong != longitude));
	}

	@Override
	public void onResume() {
	super.onResume();
	setUpMapIfNeeded();
	if (locationManager != null) {
		if (mMap != null) {
			mMap.setMyLocationEnabled(true);
		}
	// GPS fixes are requested at most every 400 ms and only after the device has moved at least 1
	// meter.
	locationManager.requestLocationUpdates(provider, 400, 1, this);
	}

	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		// Called by the map after setLocationSource; a non-null listener lets gotoMyLocation
		// follow each fix.
		mListener = listener;	
	}

	@Override
	public void deactivate() {
		mListener = null;	
	}

  /**
   * Returns null for a null location instead of throwing.
   */
  public static LatLng locationToLatLng(Location loc) {
    return loc != null ? new LatLng(loc.getLatitude(), loc.getLongitude()) : null;
  }

	@Override
	public void onLocationChanged(Location location) {
		
		 // Fixes whose reported accuracy radius is 1000 m or more are ignored entirely, so they
		 // neither extend the run nor move the camera.
		 if (location != null && location.getAccuracy() < 1000) {
      double ddlat = location.getLatitude();
      double ddlng = location.getLongitude();

      // GPS and fused fixes can both arrive here, so the run's points may mix both sources in
      // arrival order.
      if (blnStarted) {
        	   // Each point is written as "lat,lng" after the separator: ""
        	   // before the first point and "^" afterwards, which is the format measureDistance
        	   // splits on.
        	   if(String.valueOf(ddlat)!=""){
        		   sCoordinatesList = sCoordinatesList
   				+ separator
   				+ String
   						.valueOf(ddlat)
   						+ "," + String.valueOf(ddlng);
        	 }                                        
	
			        // On the first fix of a run, start and end of the segment are the same point,
			        // so nothing visible is drawn yet.
			        if(lastLocation==null){
			         lastLocation=location;
			        }
			
			        
			         LatLng lastLatLng= new LatLng(lastLocation.getLatitude(),
			         lastLocation.getLongitude());
			         LatLng thisLatLng=new LatLng(location.getLatitude(),
			         location.getLongitude());
			                  
			         // Draws one 3-pixel red segment per fix, from the previous recorded fix to
			         // this one.
			         PolylineOptions options = new PolylineOptions().add(lastLatLng).add(thisLatLng)
			                         .width(3).color(Color.RED);
			         if (mMap != null) {
			         mMap.addPolyline(options);
			         }
			         lastLocation=location;	   	 
			separator = "^";
     }    

      // The camera follows every accepted fix, whether or not a run is started.
      gotoMyLocation(ddlat, ddlng);
      
  }
	}

	/**
	 * Returns the run length in feet and also sets dist, meterConversion and ftConversion. When
	 * there are points it starts both reverse-geocoding tasks, and the last one opens the summary
	 * dialog.
	 */
	public double measureDistance() {

		double totalDistance = 0;
		double lat1 = 0;
		double lat2 = 0;
		double lon1 = 0;
		double lon2 = 0;
		double dLat = 0;
		double dLng = 0;
		double a = 0;
		double c = 0;
		final double earthRadius = 3958.75; //Earth´s radius in miles
		dist = 0;
		meterConversion = 0;
		ftConversion = 0;
		acreConversion = 0;

		String[] sLatLng1; 
		String[] sLatLng2;
		String[] sLatLngGroup; 
		String[] sLatLngFirst;
		String[] sLatLngLast;
		// For an empty coordinate string every total stays 0 and no geocoding task is started.
		if (!"".equals(sCoordinatesList)) {

			// The caret is escaped because split takes a regular expression, where ^ is an anchor.
			sLatLngGroup = sCoordinatesList.trim().split("\\^");
			
			sLatLngFirst = sLatLngGroup[0].split(",");
			LatLng latLngfirst = new LatLng(Double.parseDouble(sLatLngFirst[0]), Double.parseDouble(sLatLngFirst[1]));
			// The first-address task is started before the last-address task, so its onPostExecute
			// sets sFirstAddress before the dialog is built.
			new ReverseGeocodingFirstCoordinates(getBaseContext()).execute(latLngfirst);  
			
			sLatLngLast = sLatLngGroup[sLatLngGroup.length-1].split(",");
			LatLng latLnglast = new LatLng(Double.parseDouble(sLatLngLast[0]), Double.parseDouble(sLatLngLast[1]));
			new ReverseGeocodingLastCoordinates(getBaseContext()).execute(latLnglast);  
			
			// Pairs point i with point i+1, so n points give n-1 segments; a single point gives
			// zero distance.
			for (int i = 0; i < sLatLngGroup.length-1; i++) {
				
				sLatLng1 = sLatLngGroup[i].split(",");
				
				if (sLatLng1[0] != "") {
										
					lat1 = Double.parseDouble(sLatLng1[0]);
					lon1 = Double.parseDouble(sLatLng1[1]);
					
					sLatLng2 = sLatLngGroup[i+1].split(",");
					lat2 = Double.parseDouble(sLatLng2[0]);
					lon2 = Double.parseDouble(sLatLng2[1]);	
								
					dLat = Math.toRadians(lat2-lat1);
					dLng = Math.toRadians(lon2-lon1);
					
					// Haversine formula
					 a = Math.sin(dLat/2) * Math.sin(dLat/2) +
					        Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
					        Math.sin(dLng/2) * Math.sin(dLng/2);
					 
					// c is the central angle in radians between the two points; the sum of angles
					// times the radius gives miles.
					c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
					
					totalDistance += c;
				}
			}
				
				
		}
		
		// Worked example: "0,0^0,0.001" gives c ≈ 1.7453e-5 rad and dist ≈ 0.0690933 miles, hence
		// ≈ 111.19 m and ≈ 364.81 ft; dist then rounds to 0.07.
		dist = totalDistance * earthRadius;
		
		// Meters and feet are derived from the unrounded miles before any rounding, so rounding
		// errors do not compound.
		meterConversion = dist * 1609.34;
		ftConversion = dist * 5280;
		
		meterConversion= roundTwoDecimals(meterConversion);
		dist = roundTwoDecimals(dist);
		ftConversion = roundTwoDecimals(ftConversion);
		return ftConversion;
	}
	
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	/**
	 * Falls back to the previously stored value, which is 0.0 before any assignment.
	 */
	public double getLatitude(){
		if(location != null){
			latitude = location.getLatitude();
		}
		
		return latitude;
	}
	
	public double getLongitude() {
		if (location != null) {
		longitude = location.getLongitude();
		}
		return longitude;
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onConnected(Bundle bundle) {
		
		 // Each successful connect, from onCreate or START, requests high-accuracy fused updates
		 // every 20 s and accepts them as often as once a second.
		 locationRequest = LocationRequest.create();
		 locationRequest.setInterval(20000);
		 locationRequest.setFastestInterval(1000);
		 locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		 
		 LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, this);
		
	}

	@Override
	public void onConnectionSuspended(int i) {
		
	}

	@Override
	public void onDisconnected() {
		
	}
	
	/**
	 * Only moves the camera after the map has activated this location source; zoom 18 is applied
	 * on every fix.
	 */
	private void gotoMyLocation(double lat, double lng) {
		if (mListener!=null) {
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 18));
		}
		}

	@Override
	public void onMyLocationChange(Location arg0) {
		
	}
	
	/**
	 * The "#.##" pattern keeps up to two decimals, with DecimalFormat's default half-even
	 * rounding and a '.' separator in any locale, so Double.valueOf reads it back.
	 * Example: 2090.2200 becomes 2090.22.
	 */
	public double roundTwoDecimals(double d) {
    	DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
    	return Double.valueOf(twoDForm.format(d));
	}
	
	/**
	 * Posts a finished run to the member's web service. Parameters arrive as feet, start time, end
	 * time, first address and last address.
	 */
	private class SendTaskQuickNotification extends
		AsyncTask<String, Void, String> {

	ProgressDialog progressDialog;
	Context mContext;
	
	public SendTaskQuickNotification(Context context) {
		mContext = context;

	}

	@Override
	protected void onPreExecute() {
		// display a progressdialog
		progressDialog = ProgressDialog.show(hwmMowingMapActivity.this, "",
				"Sending Data", true);
	}

	@Override
	protected String doInBackground(String... params) {
		
		String totaldist = params[0];
		String sFirstAddress = params[3];
		
		CookieSyncManager.createInstance(mContext);

		String member_url_web_services;

		// Preferences are read through the enclosing activity, so the base URL and login values
		// are those stored at send time.
		SharedPreferences membership_prefs = getSharedPreferences("membership_data", MODE_PRIVATE);
		member_url_web_services = membership_prefs.getString("member_url_web_services", null);

		SharedPreferences login_prefs = getSharedPreferences("login_data", MODE_PRIVATE);

	 	String memberKey = login_prefs.getString("memberKey", null);
	 	String crew_id = login_prefs.getString("crew_id", null);
		String memberID = login_prefs.getString("memberID", null);
		String userCode = login_prefs.getString("userCode", null);
		String employeeID = login_prefs.getString("employeeID", null);
				
		String userName = login_prefs.getString("userName", null);
		boolean loginValid = login_prefs.getBoolean("loginValid", true);
		
		ArrayList<NameValuePair> nameValuePairs;
		nameValuePairs = new ArrayList<NameValuePair>();

		// The run is mapped onto fixed form fields: first address as Address, last address as
		// rec_source_ref, feet as rec_source_ref_no and the coordinate list as ConditionCode.
		nameValuePairs.add(new BasicNameValuePair("member_key",
				memberKey));
		nameValuePairs.add(new BasicNameValuePair("user_code",
				userCode));
		nameValuePairs.add(new BasicNameValuePair("Address",
				sFirstAddress));
		nameValuePairs.add(new BasicNameValuePair("rec_source_ref",
				params[4]));
		nameValuePairs.add(new BasicNameValuePair("Locality",
				""));
		nameValuePairs.add(new BasicNameValuePair("PostalCode",
				""));
		nameValuePairs.add(new BasicNameValuePair("StateName",
				""));
		nameValuePairs.add(new BasicNameValuePair("CountryCode",
				""));
		nameValuePairs
				.add(new BasicNameValuePair("Latitude", ""));
		nameValuePairs.add(new BasicNameValuePair("Longitude",
				""));
		nameValuePairs.add(new BasicNameValuePair("Northernly",
				""));
		nameValuePairs.add(new BasicNameValuePair("Easterly",
				""));
		nameValuePairs.add(new BasicNameValuePair("TaskID",
				"0"));
		nameValuePairs.add(new BasicNameValuePair("SvcType",
				"STREETS"));
		
		nameValuePairs.add(new BasicNameValuePair("ConditionCode",
				sCoordinatesList));
		nameValuePairs.add(new BasicNameValuePair("rec_source",
				"MOWER"));
		nameValuePairs.add(new BasicNameValuePair("rec_source_ref_no",
				totaldist));
		nameValuePairs.add(new BasicNameValuePair("crew_id",
				crew_id));
		nameValuePairs.add(new BasicNameValuePair("status_code",
				"ON"));

		// The stored base URL is used as a prefix and the service path is appended to it.
		RestClient.getInstance().sendJson(nameValuePairs,
				member_url_web_services+"hwServices/CISService.svc/GPSTracker");

		// The service result is read back from the RESULTS cookie
		String httpresults = CookieManager.getInstance().getCookie("RESULTS");
		
		return httpresults;
	}


	@Override
	protected void onPostExecute(String httpresults) {
		super.onPostExecute(httpresults);
		// dismiss the progressdialog
		progressDialog.dismiss();
		// Shows whatever the service left in the RESULTS cookie as a long toast.
		Toast.makeText(mContext, httpresults, Toast.LENGTH_LONG).show();
		
		
	}

}
	
	/**
	 * Looks up the address of a run's last point and then opens the summary dialog. It writes the
	 * address parts into the activity's current* fields, which the first-address task also writes.
	 */
	private class ReverseGeocodingLastCoordinates extends AsyncTask<LatLng, Void, String> {

		ProgressDialog progressDialog;
		Context mContext;
		
		
		public ReverseGeocodingLastCoordinates(Context context) {
			mContext = context;
					
		}

		@Override
		protected void onPreExecute() {
			// display a progressdialog
			progressDialog = ProgressDialog.show(hwmMowingMapActivity.this, "", "Retrieving Last Address",
					true);
		}

		@Override
		protected String doInBackground(LatLng... params) {

			setProgressBarVisibility(true);

					Geocoder geocoder = new Geocoder(mContext);
					

					double latitude = params[0].latitude;
					double longitude = params[0].longitude;
					List<Address> addresses = null;
					String addressText = "";

					// On IOException, addresses stays null and the method returns the empty
					// string.
					try {
						addresses = geocoder.getFromLocation(latitude, longitude,
								1);
					} catch (IOException e) {
						e.printStackTrace();
					} 

					if (addresses != null && addresses.size() > 0) {
						Address address = addresses.get(0);
						// Three comma-separated parts: the first address line only when the
						// address has more than one line, then locality and country name; a
						// missing part prints as "null".
						addressText = String.format(
								"%s, %s, %s",
								address.getMaxAddressLineIndex() > 0 ? address
										.getAddressLine(0) : "",
								address.getLocality(), address.getCountryName());

						currentcity = address.getLocality();
						currentcounty = address.getSubAdminArea();
						currentstreetnumber = address.getSubThoroughfare();
						currentneighborhood = address.getSubLocality();
						currentpremise = address.getAddressLine(0);
						currentstate = address.getAdminArea();
						currentpostalcode = address.getPostalCode();
						currentcountrycode = address.getCountryCode();
						
					}

					tapFlag = 1;
					currentlat = latitude;
					currentlng = longitude;
					currentaddress = addressText;

					setProgressBarVisibility(false);

					return addressText;
				}

				@Override
				protected void onPostExecute(String addressText) {
					super.onPostExecute(addressText);
					// dismiss the progressdialog
					progressDialog.dismiss();
					
					// Runs on the UI thread after ReverseGeocodingFirstCoordinates' onPostExecute
					// (the tasks run one after another), so the dialog gets both addresses.
					sLastAddress = addressText;
					// ftConversion already holds the rounded feet from measureDistance, so the
					// dialog shows the same number STOP computed.
					alertDialogShowMsg(Double.toString(ftConversion));
					
				}
			}
	
	/**
	 * Same lookup as ReverseGeocodingLastCoordinates, but it only stores sFirstAddress and opens
	 * no dialog.
	 */
	private class ReverseGeocodingFirstCoordinates extends AsyncTask<LatLng, Void, String> {
		ProgressDialog progressDialog;
		Context mContext;
		
		public ReverseGeocodingFirstCoordinates(Context context) {
			mContext = context;
					
		}

		@Override
		protected void onPreExecute() {
			// display a progressdialog
			progressDialog = ProgressDialog.show(hwmMowingMapActivity.this, "", "Retrieving First Address",
					true);
		}

		@Override
		protected String doInBackground(LatLng... params) {

			setProgressBarVisibility(true);

					Geocoder geocoder = new Geocoder(mContext);
					

					double latitude = params[0].latitude;
					double longitude = params[0].longitude;
					List<Address> addresses = null;
					String addressText = "";

					try {
						// Asks the geocoder for at most one address for this point.
						addresses = geocoder.getFromLocation(latitude, longitude,
								1);
					} catch (IOException e) {
						e.printStackTrace();
					} 

					if (addresses != null && addresses.size() > 0) {
						Address address = addresses.get(0);
						addressText = String.format(
								"%s, %s, %s",
								address.getMaxAddressLineIndex() > 0 ? address
										.getAddressLine(0) : "",
								address.getLocality(), address.getCountryName());

						currentcity = address.getLocality();
						currentcounty = address.getSubAdminArea();
						currentstreetnumber = address.getSubThoroughfare();
						currentneighborhood = address.getSubLocality();
						currentpremise = address.getAddressLine(0);
						currentstate = address.getAdminArea();
						currentpostalcode = address.getPostalCode();
						currentcountrycode = address.getCountryCode();
						
					}

					// Sets the same current* fields as the last-address task, so whichever task
					// finishes later leaves its values there.
					tapFlag = 1;
					currentlat = latitude;
					currentlng = longitude;
					currentaddress = addressText;

					setProgressBarVisibility(false);

					return addressText;
				}

				@Override
				protected void onPostExecute(String addressText) {
					super.onPostExecute(addressText);
					// dismiss the progressdialog
					progressDialog.dismiss();
					
					// The first address becomes visible only here, before the last address task
					// shows the dialog.
					sFirstAddress = addressText;
					
				}
			}
	
}
