/*
 * Shows the latest positions of tracked devices as markers on a Google map and refreshes them on a
 * timer. onCreate reads the selected device, keyword and coordinates from the intent and requests
 * the map. onMapReady sets up the map controls and starts the first fetch, and onResume starts a
 * Handler loop that repeats the fetch every refresh_interval seconds. Each TrackingTask result
 * goes to createMarker, which clears the map and rebuilds every marker, picking icons through
 * BindImgState and IconHeading. The device whose imei matches mImei gets the camera and a
 * reverse-geocoded info window, and tapping a marker makes its device the new selection.
 */
package com.quaririo.tracker;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quaririo.tracker.share.MySession;
import com.quaririo.tracker.utility.RestClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingMapsActivity extends FragmentActivity implements
			OnMapReadyCallback {

	private GoogleMap mMap;
	private JSONObject mJsonData = null;
	private List<TrackingData> trackingDataList = new ArrayList<TrackingData>();
	private static final String TAG_LICENSE = "track3";
	private static final String TAG_LOCATIONS = "locations";
	private static final String TAG_IMEI = "imei";
	private static final String TAG_PLATE_NO = "plate_no";
	private static final String TAG_STATE = "state";
	private static final String TAG_LNG = "lng";
	private static final String TAG_LAT = "lat";
	private static final String TAG_SPEED = "speed";
	private static final String TAG_HEADING = "heading";
	private static final String TAG_GPS_STATUS = "gps_status";
	private static final String TAG_DIFF_MINUTE = "diff_minute";
	private static final String TAG_DATA_DATE = "data_date";
	private static final String TAG_FUEL_LEFT = "fuel_left";
	private static final String TAG_TEMP = "temperature";
	private static final String TAG_ADDRESS = "address";
	private static final String TAG_IN1 = "input1";
	private static final String TAG_IN2 = "input2";
	private static final String TAG_ICON = "icon_path";
	private static final String TAG_POWER_STATUS = "power_status";
	
	MapFragment mapFragment;
	/**
	 * Links each marker from the latest refresh to its location JSON, so the click handler can
	 * find the data for a tapped marker. createMarker replaces it on every refresh.
	 */
	HashMap<Marker, JSONObject> mMarkers;
	/**
	 * Imei of the selected device. After each refresh its marker gets the camera and an info
	 * window. It starts from the intent and changes when a marker is tapped.
	 */
	String mImei="";
	/**
	 * Passed as the third argument of every TrackingTask this activity creates.
	 */
	String mKw="";
	MySession mSession;
	/**
	 * Holds the info window of the latest selection, and a new one is made each time a device is
	 * selected.
	 */
	MyinfoWindow mInfoWindow;
	double mLat;
	double mLng;
    
    /** Items for the mapTypeSelectorInterface. */
    private static final CharSequence[] MAP_TYPE_ITEMS = {
    	"Road Map",
	    "Satellite",
	    "Terrain",
	    "Hybrid"
	};
    
	private Runnable mRunnable;
	private Handler mHandler;
	/**
	 * Seconds between background refreshes, turned into milliseconds when posted: 60 becomes 60000
	 * ms. A value below zero stops the loop in onResume.
	 */
	private static int refresh_interval = 60; // second set to 60 seconds = 1 minute refresh
	private MySession mMySession;
	// *** Map Type Selector Dialog ***
	/**
	 * Displays an AlertDialog with a list of map type options. The currently
	 * selected map type is checked by default.
	 */
	private void showMapTypeSelectorDialog() {
		// Prepare the dialog by setting up a Builder.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Map Type");
	
		// Find the current map type to pre-check the item representing the
		// current state.
	  int checkItem = mMap.getMapType() - 1;

	  // Add an OnClickListener to the dialog.
	  
	  DialogInterface.OnClickListener listener = 
	      new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int item) {
	      // The list index picks the map type. The pre-check above reverses this with getMapType()
	      // - 1, so NORMAL (1) checks index 0 and HYBRID (4) checks index 3. A map of type none
	      // (0) gives -1, which leaves no item checked.
	      switch (item) {
	      case 0:
	    	  mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
	    	  break;
	      case 1:
	    	  mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
	    	  break;
	      case 2:
	    	  mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
	    	  break;
	      case 3:
	    	  mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
	    	  break;
	      default:
	    	  mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
	      } 
	      dialog.dismiss();
	    }
	  };
	
	  // Add the map type items to the dialog.
	  builder.setSingleChoiceItems(MAP_TYPE_ITEMS, checkItem, listener);
	
	  // Create the dialog and show it
	  AlertDialog dialog = builder.create();
	  // A touch outside closes the dialog and keeps the current map type.
	  dialog.setCanceledOnTouchOutside(true);
	  dialog.show();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tracking_maps);
       
        // Get a handle to the Map Fragment
        SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called later with the map, and only then are mMap and the first fetch
        // available.
        fragment.getMapAsync(this);
        
        mSession = new MySession(getApplicationContext());
		Button bt = findViewById(R.id.bt_maptype);
		bt.setOnClickListener(new View.OnClickListener() {
		
				@Override
				public void onClick(View v) {
					showMapTypeSelectorDialog();
				}
		});
		
   	 	// The selected imei and the keyword come from the extras, and the keyword defaults to an
   	 	// empty string when absent.
   	 	Bundle extras = getIntent().getExtras();

	   	mImei = extras.getString("imei");
	   	mKw = extras.getString("kw","");
	   	mLat = extras.getDouble("lat");
	   	mLng = extras.getDouble("lng");

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setZoomGesturesEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        
        // Fetching only starts when the session holds a username, so a blank login shows an empty
        // map until the timer loop runs.
        if (!mSession.getUsername().equals("")) {
   		 new TrackingTask(mSession.getUsername(), mSession.getPassword(), mKw).execute();
        }
    }

    /**
     * Returns a drawable id, or 0 when the built name matches no drawable. The checks run in a
     * fixed order. Stale data comes first, then an invalid GPS fix, and only then the state and
     * speed icons.
     */
    private int BindImgState(String ICON_PATH, String STATE, int SPEED, int HEADING, String GPS_STATUS, int DIFF_MINUTE) {
    	int result = 0;
    	String name = "";
    	// Example: a device last heard from 31 minutes ago shows the loss icon even if its GPS
    	// status is "V" or it is moving. At 30 minutes it falls through to the next check.
    	if (DIFF_MINUTE > 30) {
			result = R.drawable.loss;
		} else if (GPS_STATUS.equals("V")) {
			result =  R.drawable.gpsv;
		} else {
	    	// An empty icon path selects the built-in colour set, and a non-empty one builds names
	    	// from it, such as "car_run_en" for a path of "car". getIdentifier returns 0 when no
	    	// drawable has that name, and 0 is passed on to the caller, which then takes yellow_n.
	    	if (ICON_PATH.length()==0) {
	    		if (STATE.equals("1")) { // moving
	    			if (SPEED > 0) {
	            		name = "drawable/green_" + IconHeading(HEADING);
	    			} else {
	            		name = "drawable/yellow_n" ;
	    			}
	    			result = getResources().getIdentifier(name, null, getPackageName());
	    		} else {
	    			name = "drawable/red_park" ;
	    			result = getResources().getIdentifier(name, null, getPackageName());
	    		}
	    	} else {
	    		if (STATE.equals("1")) { // moving
	    			if (SPEED > 0) {
	    				name = "drawable/" + ICON_PATH + "_run_" + IconHeading(HEADING);
	    				result = getResources().getIdentifier(name, null, getPackageName());
	    			} else {
	    				name = "drawable/" + ICON_PATH + "_start";
	    				result = getResources().getIdentifier(name, null, getPackageName());
	    			}
	    		} else {
	    			name = "drawable/" + ICON_PATH + "_stop";
	    			result = getResources().getIdentifier(name, null, getPackageName());
	    		}
	    	}
		}
    	return result;
	}
    
    @Override
    protected void onDestroy() {
    	// Stops the pending refresh so no new fetch is posted after the activity is destroyed.
    	mHandler.removeCallbacks(mRunnable);
    	super.onDestroy();
    }
    @Override 
    protected void onResume() {
	    // The loop is rebuilt on every resume, and its first tick runs one full interval later.
	    // The first data shown comes from onMapReady.
	    if (refresh_interval > -1) {
	    	// Stop the previous refresh loop before starting a new one
	    	if (mHandler!=null)
	        	mHandler.removeCallbacks(mRunnable);
	    	mHandler = new Handler();
	    	mRunnable = new Runnable() {
	    		@Override
	    		public void run() {
	    			new TrackingTask(mSession.getUsername(), mSession.getPassword(), mKw).execute();
	            	// Reposts itself after each fetch, so one post from onResume keeps a fetch
	            	// running every interval until the callbacks are removed.
	            	mHandler.postDelayed(this, refresh_interval * 1000);
	    		}
	    	};
	        mHandler.postDelayed(mRunnable, refresh_interval * 1000);
	    } else {
	    	if (mHandler!=null)
	        	mHandler.removeCallbacks(mRunnable);
	    }
    	super.onResume();    
    }
    /**
     * Fills the default info window frame with one device's fields and an address that is set
     * after reverse geocoding finishes. Each instance inflates its layout once and reuses that
     * view each time the window is drawn.
     */
    class MyinfoWindow implements GoogleMap.InfoWindowAdapter {
		View _infoWindow;
		Marker _marker;
		JSONObject _jsObj;
		
		String mAddress="";
		
        /**
         * Stores the marker and JSON for this window and inflates its layout once.
         */
        public MyinfoWindow(Marker m, JSONObject obj) {
            _jsObj = obj;
            _marker = m;
            _infoWindow = getLayoutInflater().inflate(
                    R.layout.history_infowindow, null);
        }

        public String getmAddress() {
			return mAddress;
		}

		public void setmAddress(String m) {
			this.mAddress = m;
		}

		/**
		 * Redraws the same inflated view from the stored JSON, so the text reflects the data from
		 * when this window was created. A missing required key throws, and the catch below then
		 * returns the view filled only up to that field.
		 */
		@Override
        public View getInfoContents(Marker marker) {
        	try {
        		TextView tv_imei = _infoWindow.findViewById(R.id.tv_imei);
        		TextView tv_plate_no = _infoWindow.findViewById(R.id.tv_plate_no);
        		TextView tv_time = _infoWindow.findViewById(R.id.tv_time);
        		TextView tv_latlng = _infoWindow.findViewById(R.id.tv_latlng);
        		TextView tv_speed = _infoWindow.findViewById(R.id.tv_speed);
        		TextView tv_address = _infoWindow.findViewById(R.id.tv_address);
        		TextView tv_license = _infoWindow.findViewById(R.id.tv_license);
        		        		
        		tv_imei.setText(": " + _jsObj.getString(TAG_IMEI));
        		tv_plate_no.setText(": "
        				+ _jsObj.getString(TAG_PLATE_NO));
        		tv_time.setText(": "
        				+ _jsObj.getString(TAG_DATA_DATE));
        		tv_latlng.setText(": "
        				+ _jsObj.getString(TAG_LAT) + ", "
        				+ _jsObj.getString(TAG_LNG));
        		tv_speed.setText(": "
        				+ _jsObj.getString(TAG_SPEED));
        		// getString turns a JSON null into the text "null", so the string is compared
        		// rather than checked for Java null. When it matches, or the key is missing, the text
        		// view keeps whatever it showed before.
        		if (_jsObj.has(TAG_LICENSE) && !_jsObj.getString(TAG_LICENSE).equalsIgnoreCase("null"))
        			tv_license.setText(": "
        				+ _jsObj.getString(TAG_LICENSE));
        		// The address is empty until a geocoding task calls setmAddress and reshows the
        		// window.
        		tv_address.setText(mAddress);
        		
        	} catch (JSONException e) {
				// On a JSON error the exception is logged and the partly filled view is still
				// returned.
				Log.d("Exception", e.getMessage());
			}
            return _infoWindow;
        }

        /**
         * Returning null tells the Maps API to keep its default window frame and ask
         * getInfoContents for the content.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
	}
	
    /**
     * Looks up an address for one point with the platform Geocoder off the main thread. It then
     * installs the given info window as the map's adapter and opens it on the given marker.
     */
    private class ReverseGeocodingTask extends AsyncTask<LatLng, Void, String> {		
    	Context mContext;
    	MyinfoWindow mMyinfoWindow;
    	Marker mMarker;
		
    	public ReverseGeocodingTask(Context c, MyinfoWindow m, Marker mk) {
            super();
            mContext = c;
            mMyinfoWindow = m;
            mMarker = mk;
    	}
    	
    	// Finding address using reverse geocoding
        @Override
	    protected String doInBackground(LatLng... params) {
			String result= "";
	        Geocoder geocoder = new Geocoder(mContext);
	        double latitude = params[0].latitude;
	        double longitude = params[0].longitude;
	        
	 
	        List<Address> addresses = null;
	        try {
	            // Asks for one result at most, so only the first match is read.
	            addresses = geocoder.getFromLocation(latitude, longitude, 1);
		        // The result starts with a space whenever any part is found. A point with no match
		        // returns an empty string.
		        if (null != addresses && addresses.size() > 0){
		        	Address address = addresses.get(0);
		        	if (address.getFeatureName() != null)
		        		result += " " + address.getFeatureName();
		        	if (address.getAddressLine(0) != null)
		        		result += " " + address.getAddressLine(0);
		        	if (address.getAddressLine(1) != null)
		        		result += " " + address.getAddressLine(1);
		        	if (address.getSubLocality() != null)
		        		result += " " + address.getSubLocality();
		        	if (address.getAdminArea() != null)
		        		result += " " + address.getAdminArea();
		        }
			} catch (IOException e) {
				// An I/O failure from the geocoder makes the window show "N/A" instead of an
				// address.
				result = "N/A";
	            e.printStackTrace();
	            Log.d("ReverseGeocodingTask", e.getMessage());
	        }
			return result;
	    }
        
        /**
         * Runs on the main thread. The window must hold the address before it is shown, because
         * showInfoWindow calls getInfoContents, which reads mAddress.
         */
        @Override
        protected void onPostExecute(String addressText) {
        	Log.d("onPostExecute",addressText);
        	mMyinfoWindow.setmAddress(addressText);
			mMap.setInfoWindowAdapter(mMyinfoWindow);
        	mMarker.showInfoWindow();
        }
    }

    /**
     * Same flow as ReverseGeocodingTask, but the address comes from the Longdo address service
     * over REST.
     */
    private class RevGeocodeLongDoTask extends AsyncTask<LatLng, Void, String> { 

    	Context mContext;
    	MyinfoWindow mMyinfoWindow;
    	Marker mMarker;

    	public RevGeocodeLongDoTask(Context c, MyinfoWindow m, Marker mk) {
            super();
            mContext = c;
            mMyinfoWindow = m;
            mMarker = mk;
    	}

		@Override
		protected String doInBackground(LatLng... points) {
	        Geocoder geocoder = new Geocoder(mContext);
	        double latitude = points[0].latitude;
	        double longitude = points[0].longitude;
	 
	        String addressText = "";
	        
            try {
            	JSONObject post_d = new JSONObject();
            	post_d.put("key", "YOUR_LONGDO_API_KEY");
            	post_d.put("lat",latitude);
            	post_d.put("lon",longitude);
            	// The request body carries the key, lat and lon. The reply's aoi, road,
            	// subdistrict, district and province fields are joined in that order, each after a
            	// space.
            	JSONObject jsonObj = RestClient.post("https://api.longdo.com/map/services/address", post_d);
            	Log.d("post_d", "lat=" + latitude + ", lon=" + longitude);
            	Log.d("Longdo",String.valueOf(jsonObj));
            	
            	// A null reply or one without these keys gives an empty string. A JSON error keeps
            	// whatever was appended before it.
            	if (jsonObj != null) {
            		if (jsonObj.has("aoi")) addressText += " " + jsonObj.get("aoi");
            		if (jsonObj.has("road")) addressText += " " + jsonObj.get("road");
        			if (jsonObj.has("subdistrict")) addressText += " " + jsonObj.get("subdistrict");
        			if (jsonObj.has("district")) addressText += " " + jsonObj.get("district");
        			if (jsonObj.has("province")) addressText += " " + jsonObj.get("province");
        		}
            } catch(JSONException e) {
                e.printStackTrace();
            }

            return addressText;
		}
        
        @Override
        protected void onPostExecute(String addressText) {
        	Log.d("onPostExecute",addressText);
        	mMyinfoWindow.setmAddress(addressText);
			mMap.setInfoWindowAdapter(mMyinfoWindow);
        	mMarker.showInfoWindow();
        }
    }

    
    /**
     * Maps a heading in degrees to an icon suffix. Because h is an int, the .6 lower bounds act as
     * the next whole number: 22 gives "n", 23 gives "en", 90 gives "e" and 338 gives "n".
     */
    private String IconHeading(int h) {
        String result = "n";
    	if (h >=22.6 && h<=67.5) {
    		result = "en"; 			
    	} else if (h >=67.6 && h<=112.5) {
    		result = "e"; 			
    	} else if (h >=112.6 && h<=157.5) {
    		result = "es"; 			
    	} else if (h >=157.6 && h<=202.5) {
    		result = "s"; 			
    	} else if (h >=202.6 && h<=247.5) {
    		result = "ws"; 			
    	} else if (h >=247.6 && h<=292.5) {
    		result = "w"; 			
    	} else if (h >=292.6 && h<=337.5) {
    		result = "wn"; 			
    	} 
    	
    	else if ((h >=337.6 && h<=360) || (h >=0 && h<=22.5)) {
    		result = "n"; 			
    	} else {
    		// Headings below 0 or above 360 give an empty suffix, so the built name ends in an
    		// underscore.
    		result = "";
    	}
    	return result;
    }
    
    /**
     * Fetches the current locations for the logged-in user and rebuilds the markers on the main
     * thread.
     */
    public class TrackingTask extends AsyncTask<Void, Void, JSONObject> {
    	private String mUsername;
    	private String mPassword;
    	private String mURL;
        	
    	TrackingTask(String username, String password, String imei) {
    		// The endpoint is the api_domain string resource followed by "/mobile/current".
    		mURL = getResources().getString(R.string.api_domain) + "/mobile/current";
    		mUsername = username;
    		mPassword = password;
    	}

    	@Override
    	protected JSONObject doInBackground(Void... params) {
    		ContentValues qParams = new ContentValues();
    		// The username is sent as the login query parameter and also passed with the password
    		// to RestClient.get.
    		qParams.put("login", mUsername);
    		return RestClient.get(mURL, mUsername, mPassword, qParams);
    	}
    	
    	@Override
    	protected void onPostExecute(final JSONObject result) {
    		// A null result skips marker updates, so the markers from the last good fetch stay on
    		// the map.
    		if (result != null) {
    			try {
    				// Only a code of 1 rebuilds the markers. A missing code throws, and the
    				// exception is caught below.
    				if (result.getInt("code") == 1) {
    					Log.println(Log.DEBUG, "TrackingMap", "Rest success: " + result.get("locations_count"));
    					createMarker(result);
    				} else {
    					Log.println(Log.DEBUG, "TrackingMap", "Rest failed");
    				}
		    	} catch (JSONException e) {
		    		e.printStackTrace();
		    	}
    		} else {
    			Log.d("postExecute", "TrackingMap Rest Failed");    		
    		}
    	}
    	
	    /**
	     * Rebuilds every marker from the locations array. Entries without a non-null data_date are
	     * skipped entirely.
	     */
	    protected void createMarker(JSONObject result) throws JSONException {        
	    	Bitmap resizebitmap ;
	
	        try {
	    		// Clearing the map also removes any open info window, and the new HashMap drops
	    		// markers from the previous refresh.
	    		mMap.clear();
		    	mMarkers = new HashMap<Marker, JSONObject>();
				
		    	// Getting JSON Array of locations
				JSONArray jArray = result.getJSONArray(TAG_LOCATIONS); 
				for(int i = 0;i < jArray.length();i++) {
					JSONObject jObj = jArray.getJSONObject(i);
					
					String iIMEI = jObj.getString(TAG_IMEI);
					String iDATA_DATE = "";
					String iPLATE_NO = "";
					String iSTATE = "";
					int iSPEED = 0;
					int iHEADING = 0;
					String iGPS_STATUS = "";
					int iDIFF_MINUTE = 0;
					String iICON_PATH = "";
					String iFUEL_LEFT = "";
					String iTEMP = "";
					String iIN1 = "";
					String iIN2 = "";
					String iPOWER_STATUS = "";
					String iTRACK3 = "";
					
					// get() returns JSONObject.NULL for a JSON null, and NULL.equals(null) is
					// true, so this detects both a JSON null and a missing key.
					if (jObj.has(TAG_DATA_DATE) && !jObj.get(TAG_DATA_DATE).equals(null)) {
						
						iDATA_DATE = jObj.getString(TAG_DATA_DATE);
						iPLATE_NO = jObj.getString(TAG_PLATE_NO);
						// Null or absent numeric fields keep their default of 0. getInt still
						// throws on text that is not a number.
						if (jObj.has(TAG_SPEED) && !jObj.get(TAG_SPEED).equals(null)) iSPEED = jObj.getInt(TAG_SPEED);
						if (jObj.has(TAG_STATE)) iSTATE = jObj.getString(TAG_STATE);
						if (jObj.has(TAG_HEADING) && !jObj.get(TAG_HEADING).equals(null)) iHEADING = jObj.getInt(TAG_HEADING);
						if (jObj.has(TAG_GPS_STATUS)) iGPS_STATUS = jObj.getString(TAG_GPS_STATUS);
						if (jObj.has(TAG_DIFF_MINUTE) && !jObj.get(TAG_DIFF_MINUTE).equals(null)) iDIFF_MINUTE = jObj.getInt(TAG_DIFF_MINUTE);
						if (jObj.has(TAG_ICON) && jObj.getString(TAG_ICON).length() > 0) iICON_PATH = jObj.getString(TAG_ICON);
						double iLAT = 0.0;
						double iLNG = 0.0;
						// When either coordinate key is absent the marker is placed at 0,0. When
						// both keys are present but either holds null, the location is skipped.
						if (jObj.has(TAG_LAT) && jObj.has(TAG_LNG)) {
							// Skip locations without coordinates
							if (jObj.get(TAG_LAT).equals(null) || jObj.get(TAG_LNG).equals(null)) continue;
							iLAT = jObj.getDouble(TAG_LAT);
							iLNG = jObj.getDouble(TAG_LNG);
						}
						if (jObj.has(TAG_FUEL_LEFT)) iFUEL_LEFT = jObj.getString(TAG_FUEL_LEFT);
						if (jObj.has(TAG_TEMP)) iTEMP = jObj.getString(TAG_TEMP);
						if (jObj.has(TAG_IN1)) iIN1 = jObj.getString(TAG_IN1);
						if (jObj.has(TAG_IN2)) iIN2 = jObj.getString(TAG_IN2);
						if (jObj.has(TAG_POWER_STATUS)) iPOWER_STATUS = jObj.getString(TAG_POWER_STATUS);
						if (jObj.has(TAG_LICENSE)) iTRACK3 = jObj.getString(TAG_LICENSE);
					
				    	LatLng latlng = new LatLng(iLAT, iLNG);
				    	int iconId = BindImgState(iICON_PATH, iSTATE, iSPEED, iHEADING, iGPS_STATUS, iDIFF_MINUTE);
				    	// A name with no drawable gives 0, and such a location gets the plain yellow icon.
				    	if (iconId == 0) iconId = R.drawable.yellow_n;
		                // A name with no drawable gives 0 and is replaced above by yellow_n, so
		                // getDrawable always receives a real id. The cast expects a bitmap
		                // drawable.
		                BitmapDrawable bitmapdraw = (BitmapDrawable) getResources().getDrawable(iconId);
		                Bitmap image = bitmapdraw.getBitmap();
		                // Every icon is scaled to 60 by 60 pixels without filtering, whatever its
		                // source size.
		                resizebitmap = Bitmap.createScaledBitmap(image, 60, 60, false);
				
				        Marker m = mMap.addMarker(new MarkerOptions()
				        .position(latlng)
				        .title("ทะเบียน: " + iPLATE_NO)
				        .snippet("พิกัด: " + iLAT + "," + iLNG)
			            .icon(BitmapDescriptorFactory.fromBitmap(resizebitmap))
				        );
		                // The marker keeps its source JSON, and both the selection below and the
		                // click handler read it back.
		                mMarkers.put(m, jObj);
		            
		                // Display mImei InfoWindow
			            if (iIMEI.equals(mImei)) {
			            	// The info window, camera move and geocoding happen for the selected
			            	// device on every refresh, so its window reopens each time the markers
			            	// are rebuilt.
			            	JSONObject jso = mMarkers.get(m);
			                if (jso != null){		    			
			    	    		mInfoWindow = new MyinfoWindow(m, jso);
			    		        try { 
			    			        LatLng latlng1 = new LatLng(jso.getDouble("lat"), jso.getDouble("lng"));
			    		            mMap.moveCamera(CameraUpdateFactory.newLatLng(latlng1));
			    	                new ReverseGeocodingTask(getApplicationContext(),mInfoWindow,m).execute(latlng1);
			    	            }catch (JSONException e) {
			   					e.printStackTrace();
			   	            }			    	  
			                }
			            }
		                
	                
		                // OnMakerClick
		                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
	
			                // Each pass through the loop sets the listener again and replaces the
			                // last one. Because it reads mMarkers when a click happens, it finds
			                // any marker from this refresh.
			                @Override
			                public boolean onMarkerClick(Marker marker) {
			                    
			                    JSONObject jso = mMarkers.get(marker);
			                    if (jso != null){			    					        
			        	    		mInfoWindow = new MyinfoWindow(marker, jso);
			        		        try { 
			    		                // Storing the tapped imei makes the next refresh reopen
			    		                // this device's window and move the camera to it.
			    		                mImei = jso.getString(TAG_IMEI);
			    				        LatLng latlng1 = new LatLng(jso.getDouble("lat"), jso.getDouble("lng"));
			    			            mMap.moveCamera(CameraUpdateFactory.newLatLng(latlng1));
			    			            new ReverseGeocodingTask(getApplicationContext(),mInfoWindow,marker).execute(latlng1);
			    	            }catch (JSONException e) {
			   						e.printStackTrace();
			   	            }			    	  
			                    }
			                    // We return false to indicate that we have not consumed the 
			                    // event and that we wish for the default behavior to occur.
			                    return false;
			                }
			            });
				    	
					}
	            }
	        } catch(JSONException e) {
	        	e.printStackTrace();
	        	Log.d("onPostExecute",e.getMessage());
	        }
	    }

	    
    } // End Task
    
}
