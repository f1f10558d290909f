package com.dalnonex.mpulse.android;

import android.content.Context;

import com.dalnonex.mpulse.android.beacons.MPApiNetworkRequestBeacon;
import com.dalnonex.mpulse.android.beacons.MPAppLaunchBeacon;
import com.dalnonex.mpulse.android.demographics.MPDemographics;
import com.dalnonex.mpulse.android.filter.CallableFilterMatcher;
import com.dalnonex.mpulse.android.filter.MPFilterManager;
import com.dalnonex.mpulse.android.filter.MPPatternFilter;
import com.dalnonex.mpulse.android.filter.MPPatternFilterGeneric;
import com.dalnonex.mpulse.android.intercept.MPInterceptDelegate;
import com.dalnonex.mpulse.android.obfuscate.MPURLQueryStringObfuscator;
import com.dalnonex.mpulse.core.MPLog;
import com.dalnonex.mpulse.core.MPNotificationCenter;
import com.dalnonex.mpulse.core.MPulseBase;
import com.dalnonex.mpulse.core.MPulseInternal;
import com.dalnonex.mpulse.core.beacons.MPBeacon;
import com.dalnonex.mpulse.core.collection.MPBeaconCollector;
import com.dalnonex.mpulse.core.config.MPConfig;
import com.dalnonex.mpulse.core.config.MPulseSettings;
import com.dalnonex.mpulse.core.filter.MPFilterResult;
import com.dalnonex.mpulse.core.session.MPSession;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Contains all of the public facing functions for the mPulse library to
 * function.
 */
public class MPulse extends MPulseInternal implements MPNotificationCenter.MPNotificationCenterObserver {

    private static final String LOG_TAG = "MPulse (Android)";

    private boolean _hasSentAppLaunch = false;

    public static MPulse sharedInstance()
    {
        synchronized (sharedLockObject) {
            if (mPulseInstance == null)
            {
                mPulseInstance = new MPulse();
                // This observer registration is what later triggers the app launch beacon in
                // onNotification.
                MPNotificationCenter.defaultCenter().addObserver(mPulseInstance, MPSession.SESSION_ID_REFRESHED);
                try {
                    MPConfig.sharedInstance().setLibraryName("android");
                    MPConfig.sharedInstance().setFilterManager(new MPFilterManager());
                    MPBeaconCollector.sharedInstance()
                                     .addBeaconObfuscator(new MPURLQueryStringObfuscator());
                } catch (Exception e) {
                    MPLog.warn(LOG_TAG, "Unable to set library name. Exception occurred.", e);
                }

                // Force the creation of the Demographics Object
                MPDemographics.sharedInstance();

            }
        }
        return (MPulse) mPulseInstance;
    }


    /**
     * For internal use. Used to free the static instance.
     */
    public static void dispose()
    {
        // Only drops the static reference. The next sharedInstance call builds and configures a
        // fresh instance.
        synchronized (MPulseBase.sharedLockObject) {
            mPulseInstance = null;
        }
    }


    /**
     * Initializes the mPulse library with the specified API Key
     *
     * @param apiKey - (required) The API Key you were issued from mPulse.
     * @return Singleton instance of mPulse
     */
    @Deprecated
    public static MPulse initializeWithAPIKey(String apiKey) {
        // A null URL is replaced with the default config URL by the four-argument overload.
        return initializeWithAPIKey(apiKey, (URL) null, null, null);
    }

    public static MPulse initializeWithAPIKey(String apiKey, MPulseSettings settings) {
        return initializeWithAPIKey(apiKey, (URL) null, null, settings);
    }

    /**
     * Initializes the mPulse Library with the specified API Key and Server URL.
     * Use this method if you need to specify a specific URL for your beacons,
     * for example, in the case of a CName. Otherwise just use the
     * initializeWithAPIKey(String) method.
     *
     * @param apiKey    (required) The API Key provided by mPulse
     * @param serverURL (optional) If not specified, the default value will be
     *                  https://c.go-mpulse.net/api/config.json
     * @return Singleton instance of mPulse
     */
    @Deprecated
    public static MPulse initializeWithAPIKey(String apiKey, URL serverURL) {
        return initializeWithAPIKey(apiKey, serverURL, null, null);
    }

    /**
     * Allows you to initialize with a `Context` instance. Useful when your application has more than
     * one `Context` at a time.
     * @param apiKey - Your mPulse API Key.
     * @param context - Your `Context`.
     * @return Returns the `MPulse` singleton instance.
     */
    public static MPulse initializeWithAPIKey(String apiKey, Context context) {
        return initializeWithAPIKey(apiKey, (URL) null, context, null);
    }

    /**
     * Allows you to initialize with a `Context` instance. Useful when your application has more than
     * one `Context` at a time.
     * @param apiKey - Your mPulse API Key.
     * @param serverURL - If you are using a C-Name then this is the URL of the domain. Otherwise you can leave this value
     *                  as null.
     * @param context - Your `Context`.
     * @return Returns the `MPulse` singleton instance.
     */
    public static MPulse initializeWithAPIKey(String apiKey, URL serverURL, Context context) {
        return initializeWithAPIKey(apiKey, serverURL, context, null);
    }

    /**
     * Initializes with the default server URL, the given Context and settings.
     * @param apiKey
     * @param context
     * @param pulseSettings
     * @return Returns the `MPulse` singleton instance, or null if the default server URL is malformed.
     */
    public static MPulse initializeWithAPIKey(String apiKey, Context context, MPulseSettings pulseSettings) {

        // The URL is a fixed constant, so null is returned only if the URL constructor rejects it.
        URL serverUrl = null;
        try {
            serverUrl = new URL(DEFAULT_MPULSE_SERVER_URL);
        } catch (MalformedURLException e) {
            MPLog.error(LOG_TAG, "Failed to initialize mPulse due to a malformed Server URL", e);
            return null;
        }

        return initializeWithAPIKey(apiKey, serverUrl, context, pulseSettings);
    }

    /**
     * Main entry point that every other initialize overload reaches. The Context is stored before
     * the singleton is created, so it is already set when sharedInstance runs.
     */
    public static MPulse initializeWithAPIKey(final String apiKey,
                                              URL serverURL,
                                              Context context,
                                              final MPulseSettings settings) {

        // A null context leaves any previously stored Context in place.
        if (context != null) {
            MPContext.initializeWithContext(context);
        }

        // Ensure the MPulse instance exists.
        MPulse.sharedInstance();

        // Failures are logged and swallowed. The instance is still returned, even if
        // initialization with the key did not complete.
        try {
            serverURL = serverURL != null ? serverURL : new URL(DEFAULT_MPULSE_SERVER_URL);
            MPulseInternal.initializeWithAPIKey(apiKey, serverURL, settings);
        } catch (Exception e) {
            MPLog.warn(LOG_TAG, "Unable to initialize. Exception occurred.", e);
        }
        return (MPulse) mPulseInstance;
    }

    /**
     * Tears down in order: intercept delegate, core library, then the singleton reference. A later
     * initialize call builds a new instance.
     */
    public static void shutdown() {
        MPInterceptDelegate.dispose();
        MPulseInternal.shutdown();
        MPulse.dispose();
    }

    /**
     * Same order as shutdown(). The time limit applies only to the core shutdown step.
     */
    public static void shutdown(int maxShutdownTimeMillis) {
        MPInterceptDelegate.dispose();
        // The core waits in whole seconds; a short positive wait rounds up, not to zero.
        MPulseInternal.shutdown((int) Math.ceil(maxShutdownTimeMillis / 1000.0));
        MPulse.dispose();
    }

    public void addUrlBlackListFilter(String urlPattern) {
        this.addUrlBlackListFilter(urlPattern, null);
    }

    /**
     * Only MPApiNetworkRequestBeacon instances can match. A null or empty URL, any other beacon
     * type, or a failing pattern all give an unmatched result. viewGroup may be null, as with the
     * one-argument overload, and it also keys the registration.
     */
    public void addUrlBlackListFilter(String urlPattern, String viewGroup) {
        CallableFilterMatcher filterMatcher = new CallableFilterMatcher() {
            @Override
            public MPFilterResult call(MPBeacon beacon, MPPatternFilterGeneric pattern) {
                MPFilterResult result = new MPFilterResult();
                if (beacon instanceof MPApiNetworkRequestBeacon) {
                    MPApiNetworkRequestBeacon networkRequestBeacon = (MPApiNetworkRequestBeacon)beacon;

                    if (networkRequestBeacon.getUrl() == null || networkRequestBeacon.getUrl().equals("")) {
                        return result;
                    }

                    try {
                        if (!networkRequestBeacon.getUrl().matches(pattern.getPattern())) {
                            return result;
                        }

                        result.setMatched(true);

                        // The view group is copied into the result only when it is non-empty.
                        if (pattern.getViewGroup() != null && !pattern.getViewGroup().equals("")) {
                            result.setViewGroup(pattern.getViewGroup());
                        }

                        return result;
                    } catch (Exception e) {
                        MPLog.debug(LOG_TAG, "Failed to run URLBlackListFilter: " + pattern
                                .getFilterName() + " with exception: " + e.getMessage());
                    }
                }
                return result;
            }
        };

        MPPatternFilter filter = new MPPatternFilterGeneric(viewGroup, urlPattern, viewGroup, filterMatcher);
        getFilterManager().addUserBlackListFilter(viewGroup, filter);
    }

    public void addUrlWhiteListFilter(String urlPattern) {
        this.addUrlWhiteListFilter(urlPattern, null);

    }

    /**
     * Matching rules are the same as the black list. Only the list the filter is registered into
     * differs.
     */
    public void addUrlWhiteListFilter(String urlPattern, String viewGroup) {
        CallableFilterMatcher filterMatcher = new CallableFilterMatcher() {
            @Override
            public MPFilterResult call(MPBeacon beacon, MPPatternFilterGeneric pattern) {
                MPFilterResult result = new MPFilterResult();
                if (beacon instanceof MPApiNetworkRequestBeacon) {
                    MPApiNetworkRequestBeacon networkRequestBeacon = (MPApiNetworkRequestBeacon)beacon;

                    if (networkRequestBeacon.getUrl() == null || networkRequestBeacon.getUrl().equals("")) {
                        return result;
                    }

                    try {
                        // Because we matched, set the view group (if possible)
                        if (networkRequestBeacon.getUrl().matches(pattern.getPattern())) {

                            if(pattern.getViewGroup() != null && !pattern.getViewGroup().equals("")) {
                                result.setViewGroup(pattern.getViewGroup());
                            }

                            result.setMatched(true);

                        }

                        return result;
                    } catch (Exception e) {
                        MPLog.debug(LOG_TAG, "Failed to run URLWhiteListFilter: " + pattern
                                .getFilterName() + " with exception: " + e.getMessage());
                    }
                }
                return result;
            }
        };

        MPPatternFilter filter = new MPPatternFilterGeneric(viewGroup, urlPattern, viewGroup, filterMatcher);
        getFilterManager().addUserWhiteListFilter(viewGroup, filter);
    }

    public void addViewGroupFilter(String name, String pattern, String viewGroupName) {
        ((MPFilterManager) getFilterManager()).addViewGroupFilter(name, pattern, viewGroupName);
    }

    @Override
    public void onNotification(MPNotificationCenter.MPNotification notification) {
        super.onNotification(notification);

        // When the session ID is refreshed, send the app launch beacon.
        if (!_hasSentAppLaunch && notification != null && notification.getName() != null && notification.getName().equals(MPSession.SESSION_ID_REFRESHED)) {
            _hasSentAppLaunch = true;
            MPAppLaunchBeacon.sendBeacon();
        }
    }
}
