package com.dalnonex.mpulse.android.demographics;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.dalnonex.mpulse.android.MPContext;
import com.dalnonex.mpulse.core.MPLog;

/**
 * Class used to handle user location information
 * based on the best available location provider. Requires 
 * "android.permission.ACCESS_FINE_LOCATION" permission.
 * 
 */
public class MPGeoLocation {
    private static final String LOG_TAG = "MPGeoLocation";
    /**
     * Guards lazy creation of s_geoLocationInstance.
     */
    private static final Object s_sharedLockObject = new Object();

    private LocationManager _locationManager;
    private String _locationProvider;
    private Location _location;

    private static MPGeoLocation s_geoLocationInstance;

    /**
     * The provider is chosen once here. Providers enabled later are not picked up.
     */
    private MPGeoLocation() {
        setupLocationManager();
    }

    /**
     * Shared method for pseudo singleton pattern
     * 
     * @return Shared MPGeoLocation instance
     */
    public static MPGeoLocation sharedInstance() {
        // sanity check ... get shared synch obj
        synchronized (s_sharedLockObject) {
            // Creation happens under the lock, so concurrent first calls build only one instance.
            if (s_geoLocationInstance == null) {
                s_geoLocationInstance = new MPGeoLocation();
            }
        }

        // get singleton object
        return s_geoLocationInstance;
    }

    /**
     * Latitude of last known location of user
     * 
     * @return Latitude as float value or 0.0 if failure
     */
    public float getLatitude() {
        // Null when there was no context, no location service, or no enabled provider matching the
        // criteria. In every such case the coordinate reads as 0.
        if (_locationManager == null) {
            return 0;
        }

        try {
            // _location is shared with getLongitude and refreshed on each call. If the lookup
            // throws, the previously stored location is used.
            _location = _locationManager.getLastKnownLocation(_locationProvider);
        } catch (SecurityException ex) {
            // permission is not provided android.permission.ACCESS_FINE_LOCATION
            MPLog.warn(LOG_TAG, "Unable to determine latitude, location information  not available. Error: " + ex.getMessage());
        }

        // Read once, so another thread storing null in between cannot fail this call.
        Location location = _location;
        if (location != null) {
            // Narrowed from double to float.
            return (float) location.getLatitude();
        }

        return 0.0f;
    }

    /**
     * Longitude of last known location of user
     * 
     * @return Longitude as float value or 0.0 if failure
     */
    public float getLongitude() {
        if (_locationManager == null) {
            return 0.0f;
        }

        try {
            _location = _locationManager.getLastKnownLocation(_locationProvider);
        } catch (SecurityException ex) {
            // permission is not provided android.permission.ACCESS_FINE_LOCATION
            MPLog.warn(LOG_TAG, "Unable to determine longitude, location information  not available. Error: " + ex.getMessage());
        }

        Location location = _location;
        if (location != null) {
            return (float) location.getLongitude();
        }

        return 0.0f;
    }

    /*
     * Initialize _locationManager with context object based on the availble
     * device location services
     */
    private void setupLocationManager() {
        Context context = MPContext.sharedInstance().getContext();

        // validate that context is available
        if (context == null) {
            MPLog.warn(LOG_TAG, "Activity instance not available. MPGeoLocation instance cannot function without an Activity instance.");
            return;
        }

        _locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (_locationManager != null) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            // Bearing and speed accuracy setters exist only from API level 9, hence the guards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                criteria.setBearingAccuracy(Criteria.ACCURACY_FINE);
            }
            criteria.setCostAllowed(false); // do not use any service that incur
                                            // a cost
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                criteria.setSpeedAccuracy(Criteria.ACCURACY_FINE);
            }
            criteria.setSpeedRequired(false);

            // true limits the choice to enabled providers. With no match the manager is dropped so
            // both getters return 0.
            _locationProvider = _locationManager.getBestProvider(criteria, true);
            if (_locationProvider == null) {
                _locationManager = null;
            }
        }
    }
}
