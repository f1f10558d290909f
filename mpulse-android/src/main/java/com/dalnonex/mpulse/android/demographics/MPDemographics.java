/*
 * Collects device and app details for reporting. The app version comes from package info;
 * manufacturer, model and OS come from Build; tablet or mobile is decided from screen size and
 * density; carrier and connection type come from system services taken at construction; location
 * is delegated to MPGeoLocation. One shared instance is kept under a static lock. sharedInstance
 * builds it lazily from MPContext's context, or returns null when there is none, while setContext
 * replaces it outright.
 */
package com.dalnonex.mpulse.android.demographics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.dalnonex.mpulse.android.MPContext;
import com.dalnonex.mpulse.core.MPLog;
import com.dalnonex.mpulse.core.MPulseException;
import com.dalnonex.mpulse.core.demographics.MPDemographicsBase;

import java.io.File;

public class MPDemographics extends MPDemographicsBase {
    private static final String LOG_TAG = "MPDemographics";
    private static final String TABLET = "Tablet";
    private static final String MOBILE = "Mobile";

    /**
     * Guards both the lazy creation in sharedInstance and the replacement in setContext, so the
     * two never interleave on the inherited shared-instance field.
     */
    private static final Object s_sharedLockObject = new Object();

    /**
     * Stays null if the package lookup in initApplicationVersion fails before the version name is
     * read.
     */
    private String _applicationVersion = null;
    private TelephonyManager _telephonyManager = null;
    private ConnectivityManager _connectivityManager = null;
    private File _applicationDirectory = null;

    private MPDemographics(Activity activity) {
        // Passes the application context on; the Context constructor keeps only the services and
        // files directory it reads from it, not the context itself.
        this(activity.getApplicationContext());
    }

    private MPDemographics(Context context) {
        initApplicationVersion(context);

        // Phone information services.
        _telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Either service may come back null; getCarrierName and getConnectionType check for that
        // before use.
        _connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Default directory is the app's private files directory; setApplicationDirectory can
        // override it afterwards.
        setApplicationDirectory(context.getFilesDir());

        // Creating the geolocation singleton here runs its provider setup now, so later latitude
        // and longitude calls only read the last known location.
        MPGeoLocation.sharedInstance();
    }

    /**
     * Replaces the shared instance with one built from the given Context.
     */
    public static void setContext(Context context) {
        synchronized(s_sharedLockObject) {
            // Replaces any existing instance without a check; callers holding the old instance
            // keep using it.
            s_demographicsSingletonInstance = new MPDemographics(context);
        }
    }

    /**
     * Shared instance initialization
     * 
     */
    public static MPDemographicsBase sharedInstance() {
        // sanity check ... get shared synch obj
        synchronized (s_sharedLockObject) {
            if (s_demographicsSingletonInstance == null) {
                Context context = null;
                // An MPulseException is ignored here and leaves context null, which the check
                // below turns into a warning and a null result.
                try {
                    context = MPContext.sharedInstance().getContext();
                }
                catch (MPulseException e) {
                }

                // validate that context is available
                if (context == null) {
                    MPLog.warn(LOG_TAG, "Activity context not available. MPDemographics instance cannot function without an Activity instance.");
                    // Callers of sharedInstance must handle null until a context is available; a
                    // later call will try again.
                    return null;
                }
                s_demographicsSingletonInstance = new MPDemographics(context);
            }

            // get singleton object
            return s_demographicsSingletonInstance;
        }
    }

    /**
     * Initialize version information 
     * 
     */
    private void initApplicationVersion(Context context) {
        // obtain the application version, if possible
        if (context != null) {
            try {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                _applicationVersion = packageInfo.versionName;

                // include the version code
                int versionCode = packageInfo.versionCode;
                // Example: versionName "2.1" with versionCode 15 gives "2.1 (15)", while a code of
                // 0 leaves just "2.1".
                if (versionCode != 0) {
                    _applicationVersion = _applicationVersion + " (" + versionCode + ")";
                }

            } 
            catch (Exception e) {
                // A failure before versionName is read leaves _applicationVersion null.
                MPLog.debug(LOG_TAG, "Unable to obtain package information.", e);
            }
        }
    }

    /**
     * Version name of the client app, followed by the version code
     * 
     */
    public String getApplicationVersion() {
        return _applicationVersion;
    }

    /**
     * User device manufacturer
     * 
     */
    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }
    
    /**
     * Model name of the user device
     * 
     */
    public String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Android device type
     * 
     */
    public String getDeviceType() {
        return isTablet() ? TABLET : MOBILE;
    }

    /*  
     *  Query device parameters to determine if this is a tablet or mobile device.
     *  An xlarge screen with one of the accepted densities is considered a tablet.
     */
    private boolean isTablet()
    {
        // Reads the context from MPContext on every call rather than the constructor's, so the
        // answer follows whichever context MPContext holds now.
        Context context = MPContext.sharedInstance().getContext();
        // validate that context is available
        if (context == null) {
            // Without a context the device is reported as Mobile.
            return false;
        }

         // Masks out the size bits of screenLayout; only XLARGE counts, so a LARGE screen is
         // reported as Mobile.
         boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
         if (xlarge) {
            DisplayMetrics metrics = new DisplayMetrics();
            final Object windowService = context.getSystemService(Context.WINDOW_SERVICE);
            // The instanceof test also rejects a null service.
            if (!(windowService instanceof WindowManager)) {
                return false;
            }
            Display defaultDisplay = ((WindowManager) windowService).getDefaultDisplay();
            defaultDisplay.getMetrics(metrics);
            // accepted densities for the tablet form factor:
            // 1.0  * 160 = 160dpi
            // 1.5  * 160 = 240dpi
            // 1.33 * 160 = 213dpi
            // 2.0  * 160 = 320dpi
            int density = metrics.densityDpi;

            // Example: an xlarge screen at 320dpi (DENSITY_XHIGH) is a Tablet, while the same
            // screen at 480dpi matches none of these and is reported as Mobile.
            return density == DisplayMetrics.DENSITY_DEFAULT || density == DisplayMetrics.DENSITY_HIGH
                    || density == DisplayMetrics.DENSITY_TV || density == DisplayMetrics.DENSITY_XHIGH;
         } 
        return false;
    }
    
    /**
     * OS and version
     * 
     */
    public String getOSVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /**
     * User carrier
     * 
     */
    public String getCarrierName() {
        if (_telephonyManager != null) {
            return _telephonyManager.getNetworkOperatorName();
        }
        // Null when the telephony service was not available at construction.
        return null;
    }

    /**
     * User network to connection type
     * 
     */
    public String getConnectionType() {
        // Returned as is when there is no connectivity service.
        String connectionType = "unknown";
        if (_connectivityManager != null) {
            NetworkInfo wiFiNetworkInfo = _connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileNetworkInfo = _connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // WiFi is checked first, so when both WiFi and mobile are connected the result is
            // "WiFi".
            if (wiFiNetworkInfo != null && wiFiNetworkInfo.isConnected()) {
                connectionType = "WiFi";
            }
            else if (mobileNetworkInfo != null && mobileNetworkInfo.isConnected()) {
                String mobileConnectionType = mobileNetworkInfo.getSubtypeName();
                // Checked in this order, by substring or by the subtype names of 3G and 2G
                // technologies; for example "HSPA" gives "3G". Any other name maps to "unknown".
                if (mobileConnectionType.contains("LTE")) {
                    connectionType = "LTE";
                }
                else if (mobileConnectionType.contains("4G")) {
                    connectionType = "4G";
                }
                else if (mobileConnectionType.contains("3G") || mobileConnectionType.matches("UMTS|HSDPA|HSUPA|HSPA\\+?|TD_SCDMA|CDMA - (EvDo rev\\. [0AB]|eHRPD)")) {
                    connectionType = "3G";
                }
                else if (mobileConnectionType.contains("2G") || mobileConnectionType.matches("GPRS|EDGE|GSM|iDEN|CDMA( - 1xRTT)?")) {
                    connectionType = "2G";
                }
                else {
                    connectionType = "unknown";
                }
            }
            else {
                // "none" means both networks are down, as distinct from "unknown" for no service
                // or an unrecognised subtype.
                connectionType = "none";
            }
        }
        return connectionType;
    }

    /**
     * User location latitude
     * 
     */
    public float getLatitude() {
        // MPGeoLocation gives 0 when it has no provider, lacks location permission or has no last
        // known location.
        return MPGeoLocation.sharedInstance().getLatitude();
    }

    /**
     * User location longitude
     * 
     */
    public float getLongitude() {
        return MPGeoLocation.sharedInstance().getLongitude();
    }

    public File getApplicationDirectory() {
        return _applicationDirectory;
    }
    
    /**
     * The constructor sets this to the files directory; a later call overrides it.
     */
    public void setApplicationDirectory(File dir) {
        _applicationDirectory = dir;
    }
}
