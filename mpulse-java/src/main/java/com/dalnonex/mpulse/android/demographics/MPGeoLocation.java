package com.dalnonex.mpulse.android.demographics;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.dalnonex.mpulse.android.MPContext;
import com.dalnonex.mpulse.core.MPLog;

/**
 * Gets and caches geographic location.
 */
public class MPGeoLocation {

	private static final String LOG_TAG = "MPGeoLocation";
	
	private static final Object s_sharedLockObject = new Object();
	private static MPGeoLocation s_geoLocationInstance;
	
	private LocationManager _locationManager;
	private String _locationProvider;
	private Location _location;
	
	
	/**
	 * private constructor (singleton object)
	 */
	private MPGeoLocation() {
		setupLocationManager();
	}
	
	/**
	 * The lock only guards creation. If no context exists at that moment, the instance keeps a
	 * null manager for good, because setup runs only in the constructor.
	 */
	public static MPGeoLocation sharedInstance() {
		
		synchronized(s_sharedLockObject) {
			if (null == s_geoLocationInstance) {
				s_geoLocationInstance = new MPGeoLocation();
			}
		}
		
		return s_geoLocationInstance;
	}
	
	// accessor method for latitude measure
	public float getLatitude() {
		// 0 means both "no provider" and "no fix", and cannot be told apart from a real 0
		// coordinate.
		if (_locationManager == null) return 0;

		// Reads only the last known location on every call; this class never requests updates, so
		// the value may be stale.
		// The local keeps this call's result, whatever another thread stores in the field.
		Location location = _location = _locationManager.getLastKnownLocation(_locationProvider);
		if (location != null) {
			return (float) location.getLatitude();
		}
		else {
			return 0;
		}
	}
	
	// accessor method for longitude measure
	public float getLongitude() {
		if (_locationManager == null) return 0;

		Location location = _location = _locationManager.getLastKnownLocation(_locationProvider);
		if (location != null) {
			return (float) location.getLongitude();
		}
		else {
			return 0;
		}
	}
	
	private void setupLocationManager() {
		final Context context = MPContext.sharedInstance().getContext();
		
		if (context == null) {
			MPLog.warn(LOG_TAG, "Activity instance not available. MPGeoLocation instance cannot function without an Activity instance.");
			return;
		}
		
		_locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (null != _locationManager) {
			
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			// Bearing and speed accuracy setters are guarded by an API level check; older devices
			// skip them.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				criteria.setBearingAccuracy(Criteria.ACCURACY_LOW);
			}	
			criteria.setCostAllowed(false);
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				criteria.setSpeedAccuracy(Criteria.ACCURACY_LOW);
			}	
			criteria.setSpeedRequired(false);
			// enabledOnly=true returns null when no matching provider is enabled.
			_locationProvider = _locationManager.getBestProvider(criteria, true);
			if (null == _locationProvider) {			
				// if we cannot get a geolocation provider, then we
				// will disregard the LocationManager object
				_locationManager = null;
			}
		}
	}

}
