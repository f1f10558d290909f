package com.dalnonex.mpulse.android.demographics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dalnonex.mpulse.android.MPContext;
import com.dalnonex.mpulse.core.MPLog;
import com.dalnonex.mpulse.core.MPulseException;
import com.dalnonex.mpulse.core.demographics.MPDemographicsBase;

import java.io.File;

/**
 * A collection of various demographic information.
 */
public class MPDemographics extends MPDemographicsBase
{
	// Constants

	private static final String LOG_TAG = "MPDemographics";
	private static final String TABLET = "Tablet";
	private static final String MOBILE = "Mobile";


	// Data Members

	private static final Object s_sharedLockObject = new Object();

	private String _applicationVersion = null;
	private TelephonyManager _telephonyManager = null;
	private ConnectivityManager _connectivityManager = null;
	private File _applicationDirectory = null;


	/**
	 * Replaces any existing instance unconditionally, under the same lock as sharedInstance, so
	 * later calls see the new context.
	 */
	public static void setContext(final Context applicationContext) {
		synchronized(s_sharedLockObject) {
			s_demographicsSingletonInstance = new MPDemographics(applicationContext);
		}
	}


	/**
	 * Only the activity's application context is passed on to the other constructor.
	 */
	private MPDemographics(Activity activity) {
		this(activity.getApplicationContext());
	}

	/**
	 * applicationContext must be non-null: the version lookup tolerates null, but the
	 * system-service and files-dir calls below would throw.
	 */
	private MPDemographics(Context applicationContext) {
		super();

		initApplicationVersion(applicationContext);

		_telephonyManager = (TelephonyManager)(applicationContext.getSystemService(Context.TELEPHONY_SERVICE));
		_connectivityManager = (ConnectivityManager)(applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE));

		setApplicationDirectory(applicationContext.getFilesDir());

		// kick off location services
		MPGeoLocation.sharedInstance();
	}


	/**
	 * Lazily builds the singleton from MPContext. Returns null while no context is available and
	 * caches nothing, so a later call can still succeed.
	 */
	public static MPDemographicsBase sharedInstance() {

		synchronized(s_sharedLockObject) {		
			if (s_demographicsSingletonInstance == null) {
				Context applicationContext = null;
				try {
					// An MPulseException is handled the same way as a null context.
					applicationContext = MPContext.sharedInstance().getContext();
				}
				catch (MPulseException e) {
					// do nothing
				}

				if (applicationContext == null) {
					MPLog.warn(LOG_TAG, "Activity context not available. MPDemographics instance cannot function without an Activity instance.");
					return null;
				}

				s_demographicsSingletonInstance = new MPDemographics(applicationContext);
			}

			return s_demographicsSingletonInstance;
		}
	}


	/**
	 * Get the version of this application (based on the Package Info) and store for later retrieval.
	 */
	private void initApplicationVersion(Context applicationContext) {
		if (applicationContext != null) {
			try {
				PackageManager manager = applicationContext.getPackageManager();
				PackageInfo info = manager.getPackageInfo(applicationContext.getPackageName(), 0);
				// Stays null if the package lookup fails or the context is null.
				_applicationVersion = info.versionName;
			}
			catch (Exception e) {
				// Package info isn't available so the version cannot be obtained.
				MPLog.debug(LOG_TAG, "Unable to obtain package information.", e);
			}
		}
	}


	/**
	 * Returns the application version.
	 * @return The application version
	 */
	@Override
	public String getApplicationVersion() {
		return _applicationVersion;
	}

	/**Returns the manufacturer of the device. */
	@Override
	public String getDeviceManufacturer() {
		return android.os.Build.MANUFACTURER;
	}

	/**Returns the model of the device. */
	@Override
	public String getDeviceModel() {
		return android.os.Build.MODEL;
	}

	/** Returns the device type, either "Tablet" or "Mobile". */
	@Override
	public String getDeviceType() {
		return isTablet() ? TABLET : MOBILE;
	}

	/** Returns whether the current device is a Tablet. */
	private boolean isTablet() {
		// The tablet check reads MPContext on every call, not the context given at construction.
		Context context = MPContext.sharedInstance().getContext();
		
		// Without a context the device cannot be inspected.
		if (context == null) {
			return false;
		}
		
		// Only the xlarge screen size class counts; large and smaller layouts always report
		// Mobile.
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		
		if(xlarge) {

			DisplayMetrics metrics = new DisplayMetrics();
			
			Object windowService = context.getSystemService(Context.WINDOW_SERVICE);
			
			if (windowService instanceof WindowManager) {
				WindowManager wm = (WindowManager) windowService;

				wm.getDefaultDisplay().getMetrics(metrics);
			} else {
				return false;
			}
			
			// Only these densities qualify. An xlarge screen with any other density is still
			// reported as Mobile.
			if(metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT 
					|| metrics.densityDpi == DisplayMetrics.DENSITY_HIGH 
					|| metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH
					|| metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
					|| metrics.densityDpi == DisplayMetrics.DENSITY_TV) {
				return true;
			}
		}
		return false;
	}

	/**Returns the OS version. */
	@Override
	public String getOSVersion() {
		// For example, RELEASE "4.4" gives "Android 4.4".
		return "Android " + android.os.Build.VERSION.RELEASE;
	}

	/** Returns the name of the network operator.
	 *  (e.g. the name of the carrier)
	 */
	@Override
	public String getCarrierName() {
		// Null when the telephony service was unavailable at construction.
		if (_telephonyManager != null) {
			return _telephonyManager.getNetworkOperatorName();
		}
		else {
			return null;
		}
	}

	@Override
	public String getConnectionType() {

		// Results: "unknown" without a connectivity manager, "none" when neither network is
		// connected, otherwise "WiFi" or a mobile class.
		String connectionTypeFinal = "unknown";

		if (_connectivityManager != null) {
			NetworkInfo wifiInfo = _connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobileInfo = _connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			// NOTE: mobile network measurements
			// <mobile> wireless technology classifications:  LTE, 4G, 3G, 2G, unknown
			if (wifiInfo != null && wifiInfo.isConnected()) {
				connectionTypeFinal = "WiFi";
			} else if (mobileInfo != null && mobileInfo.isConnected()) {
				// check for the type of wireless connection available
				String dataType = mobileInfo.getSubtypeName();
				// Checks run in this order and match on case-sensitive substrings or the subtype
				// names of 3G and 2G technologies, so the first hit wins.
				if (dataType.contains("LTE")) connectionTypeFinal = "LTE";
				else if (dataType.contains("4G")) connectionTypeFinal = "4G";
				else if (dataType.contains("3G") || dataType.matches("UMTS|HSDPA|HSUPA|HSPA\\+?|TD_SCDMA|CDMA - (EvDo rev\\. [0AB]|eHRPD)")) connectionTypeFinal = "3G";
				else if (dataType.contains("2G") || dataType.matches("GPRS|EDGE|GSM|iDEN|CDMA( - 1xRTT)?")) connectionTypeFinal = "2G";
				else connectionTypeFinal = "unknown";
			} else {
				connectionTypeFinal = "none";
			}
		}

		return connectionTypeFinal;
	}

	/**
	 * Returns the latitude as obtained from the <code>LocationProvider</code>
	 */
	@Override
	public float getLatitude() {
		// 0 when no provider or no last known location exists.
		return MPGeoLocation.sharedInstance().getLatitude();    
	}

	/**
	 * Returns the longitude as obtained from the <code>LocationProvider</code>
	 */
	@Override
	public float getLongitude() {
		return MPGeoLocation.sharedInstance().getLongitude();
	}

	/**
	 * Gets the path to the application directory.
	 * 
	 * @return the public File pointing to an application's directory
	 */
	public File getApplicationDirectory() {
		return _applicationDirectory;
	}

	/**
	 * Sets the path to the application directory.
	 * 
	 * @param applicationDirectory public File path to an application directory
	 */
	public void setApplicationDirectory(File applicationDirectory) {
		_applicationDirectory = applicationDirectory;
	}


}
