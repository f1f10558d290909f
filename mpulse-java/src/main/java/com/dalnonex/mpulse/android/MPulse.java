package com.dalnonex.mpulse.android;

import android.content.Context;

import com.dalnonex.mpulse.android.beacons.MPApiNetworkRequestBeacon;
import com.dalnonex.mpulse.android.beacons.MPAppLaunchBeacon;
import com.dalnonex.mpulse.android.demographics.MPDemographics;
import com.dalnonex.mpulse.android.filter.CallableFilterMatcher;
import com.dalnonex.mpulse.android.filter.MPFilterManager;
import com.dalnonex.mpulse.android.filter.MPPatternFilter;
import com.dalnonex.mpulse.android.filter.MPPatternFilterGeneric;
import com.dalnonex.mpulse.core.MPLog;
import com.dalnonex.mpulse.core.MPNotificationCenter;
import com.dalnonex.mpulse.core.MPulseInternal;
import com.dalnonex.mpulse.core.beacons.MPBeacon;
import com.dalnonex.mpulse.core.config.MPConfig;
import com.dalnonex.mpulse.core.filter.MPFilterResult;
import com.dalnonex.mpulse.core.session.MPSession;

import java.net.URL;

/**
 * Integrate your Android application with mPulse to capture and report HTTP calls and application events.
 */
public class MPulse extends MPulseInternal implements MPNotificationCenter.MPNotificationCenterObserver {

	/** Class Constants */
	private static final String LOG_TAG = "MPulse (Android)";
	/**
	 * Ensures at most one app launch beacon per MPulse instance. The flag starts false again only
	 * when dispose() lets a new instance be created.
	 */
	private boolean _hasSentAppLaunch = false;

	/**
	 * @return a thread safe instance of singleton for MPulse class.
	 */
	public static MPulse sharedInstance() {
		// This is the same lock that dispose() takes, so creating and clearing the instance cannot
		// interleave.
		synchronized (sharedLockObject) {
			if (mPulseInstance == null) {
				mPulseInstance = new MPulse();

                // Register an observer to be notified when we generate a new session id.  This is so we can
                // send an app launch beacon upon a new session id
                MPNotificationCenter.defaultCenter().addObserver(mPulseInstance,
                        MPSession.SESSION_ID_REFRESHED);

		// Configuration failures are only logged. The new instance is still kept and returned.
		try {
                    MPConfig.sharedInstance().setLibraryName("android");
                    MPConfig.sharedInstance().setFilterManager(new MPFilterManager());
		}
		catch (Exception e) {
                    MPLog.warn(LOG_TAG, "Unable to set library name. Exception occurred.", e);
                }

		// Create the demographics after the library name and filter manager are set
                MPDemographics.sharedInstance();
            }
		}

		return (MPulse) mPulseInstance;
	}
	
    /**
     * Clears the shared instance.
     */
    public static void dispose() {
        synchronized (sharedLockObject) {
            // The next sharedInstance() call builds a new instance and registers its observer
            // again.
            mPulseInstance = null;
		}
	}

    /**
	 * @param APIKey String value to initialize. (can not be <code>null</code>)
	 * @param contextToApply Context value to apply (can be null)
	 * @return a thread safe instance of singleton for MPulse class.
	 */
    static MPulse initializeWithAPIKey(final String APIKey, final Context contextToApply) {
        // A null server URL makes the three-argument overload fall back to the default config
        // endpoint.
        return initializeWithAPIKey(APIKey, null, contextToApply);
	}

    /**
	 * @param APIKey String value to initialize. (can not be <code>null</code>)
	 * @param serverUrl URL of the mPulse server (if <code>null</code>, default server url will be used) 
	 * @param contextToApply Context value to apply (can be null)
	 * @return a thread safe instance of singleton for MPulse class.
	 */
    static MPulse initializeWithAPIKey(final String APIKey, final URL serverUrl, final Context contextToApply) {
		/*
		 * Initialize the MPContext singleton with the android context if non null
		 */
		if (contextToApply != null) {
			// A null context leaves any previously set MPContext as it was.
			MPContext.initializeWithContext(contextToApply);
		}
		
            // Initialize MPulse
            MPulse.sharedInstance();
            
            // Initialize session ID and other mPulse singletons
            try {
                // The default config endpoint is used when no server URL is given.
                final URL configUrl = (serverUrl != null) ? serverUrl : new URL(DEFAULT_MPULSE_SERVER_URL);
                
                // Failures here, including core initialization errors, are logged. The instance is
                // still returned, possibly without a working API key setup.
                MPulseInternal.initializeWithAPIKey(APIKey, configUrl);
            }
            catch (Exception e) {
                MPLog.warn(LOG_TAG, "Unable to initialize. Exception occurred.", e);
            }

		return (MPulse) mPulseInstance;
                }

    /**
     * Shuts down MPulse and clears the shared instance.
     */
	public static void shutdown() {
		// The core is shut down first, and only then is the instance cleared, so re-initialization
		// starts from a stopped state.
		MPulseInternal.shutdown();
		
		// Clean up mPulse instance, this allows the .initWithAPIKey() to be called again if desired
		MPulse.dispose();
                    }

    /**
     * @param maxDelay The max amount of time to wait before flushing and shutting down MPulse.
     */
    public static void shutdown(final int maxDelay) {
        // Same order as shutdown(): stop the core, then clear the instance.
        MPulseInternal.shutdown(maxDelay);
        
        // See shutdown() for details
        MPulse.dispose();
	}

	/**
	 * Add a filter to ignore resource requests that match the <code>urlPattern</code>
	 * @apiNote This method intentionally hides the fact that <code>urlPattern</code> is a regex in case we need to change the 
	 * type of filter we use in the future.
	 * @param urlPattern An URL pattern (supported as a regex at this point).
	 */
	public void addUrlBlackListFilter(String urlPattern) {
        addUrlBlackListFilter(urlPattern, null);
	}

	/**
	 * Add a filter to ignore resource requests that match the <code>urlPattern</code>
	 * @apiNote This method intentionally hides the fact that <code>urlPattern</code> is a regex in case we need to change the 
	 * type of filter we use in the future.
	 * @param name of the filter
	 * @param urlPattern An URL pattern (supported as a regex at this point).
	 */
	public void addUrlBlackListFilter(String urlPattern, String name) {
		// Only network request beacons with a non-empty URL can match. Every other beacon gets an
		// unmatched result.
		CallableFilterMatcher callableFilterMatcher = new CallableFilterMatcher() {
			
		    /**
		     * Apply filter pattern to beacon and return result
		     */
			@Override
			public MPFilterResult call(final MPBeacon beacon, final MPPatternFilterGeneric filter) {
				final MPFilterResult result = new MPFilterResult();
				
				if ((beacon instanceof MPApiNetworkRequestBeacon)) {
					MPApiNetworkRequestBeacon requestBeacon = (MPApiNetworkRequestBeacon)beacon;
					
					if ((requestBeacon.getUrl() != null) && !requestBeacon.getUrl().equals("")) {
						try {
							if (requestBeacon.getUrl().matches(filter.getPattern())) {
								result.setMatched(true);
								
								if ((filter.getViewGroup() != null) && !filter.getViewGroup().equals("")) {
									// A view group is attached only when the URL matches and the
									// filter has a non-empty view group.
									result.setViewGroup(filter.getViewGroup());
								}
							}
						}
						catch(Exception e) {
							MPLog.debug(LOG_TAG, "Failed to run URLBlackListFilter: " + filter.getFilterName() + " with exception: " + e.getMessage());
						}
					}
				}

				return result;
			}
		};
		
		// With the one-argument overload, name is null here and is also used as the key passed to
		// the filter manager.
		MPPatternFilter filter = new MPPatternFilterGeneric(name, urlPattern, name, callableFilterMatcher);
		getFilterManager().addUserBlackListFilter(name, filter);
	}
	
    /**
     * Ignore any network request beacons not matching this pattern.
     * 
     * @apiNote This method intentionally hides the fact that <code>urlPattern</code> is a regex in case we need to change the type of filter we use in the future.
     * @param urlPattern
     *            An URL pattern (supported as a regex at this point).
     */
	public void addUrlWhiteListFilter(final String urlPattern) {
        addUrlWhiteListFilter(urlPattern, null);
	}
	
    /**
     * Ignore any network request beacons not matching this pattern.
     * 
     * @apiNote This method intentionally hides the fact that <code>urlPattern</code> is a regex in case we need to change the type of filter we use in the future.
     * @param urlPattern An URL pattern (supported as a regex at this point).
     * @param name of the filter
     */
	public void addUrlWhiteListFilter(final String urlPattern, String name) {
		CallableFilterMatcher filterMatcher = new CallableFilterMatcher() {
			
		    /**
		     * Apply filter pattern to beacon and return result
		     */
			@Override
			public MPFilterResult call(final MPBeacon beacon, final MPPatternFilterGeneric filter) {
				final MPFilterResult result = new MPFilterResult();
				
				if ((beacon instanceof MPApiNetworkRequestBeacon)) {
					MPApiNetworkRequestBeacon requestBeacon = (MPApiNetworkRequestBeacon)beacon;
					
					if ((requestBeacon.getUrl() != null) && !requestBeacon.getUrl().equals("")) {
						try {
							// The same whole-string regex rule applies here. An invalid pattern is
							// logged and treated as no match.
							if (requestBeacon.getUrl().matches(filter.getPattern())) {
								if ((filter.getViewGroup() != null) && !filter.getViewGroup().equals("")) {
									result.setViewGroup(filter.getViewGroup());
								}
								
								result.setMatched(true);
							}
						}
						catch(Exception e) {
							MPLog.debug(LOG_TAG, "Failed to run URLWhiteListFilter: " + filter.getFilterName() + " with exception: " + e.getMessage());
						}
					}
				}

				return result;
			}
		};
		
		MPPatternFilter filter = new MPPatternFilterGeneric(name, urlPattern, name, filterMatcher);
		// The name is the key for this filter. With the one-argument overload it is null.
		getFilterManager().addUserWhiteListFilter(name, filter);
	}

	
	/**
	 * Adds view group filter.
	 * @param name The filter name.
	 * @param pattern The pattern.
	 * @param viewGroupName The view group name.
	 */
	public void addViewGroupFilter(String name, String pattern, String viewGroupName) {
		((MPFilterManager)getFilterManager()).addViewGroupFilter(name, pattern, viewGroupName);
	}

	/**
	 * Receives notifications sent to the notification center.  MPulse registers an observer to listen for when a new session id
	 * is generated so it can send an app launch beacon once
	 */
    @Override
	public void onNotification(MPNotificationCenter.MPNotification notification) {
        // Base-class handling runs for every notification before the app launch check.
        super.onNotification(notification);

		// When the session id has been refreshed create and send an app launch beacon
		if (!_hasSentAppLaunch &&
		    (notification != null) &&
		    (notification.getName() != null) &&
		    notification.getName().equals(MPSession.SESSION_ID_REFRESHED)) {

            // The flag is set before sending, so a second SessionIDRefreshed notification, or an
            // exception from sendBeacon, never causes another launch beacon.
            _hasSentAppLaunch = true;
            MPAppLaunchBeacon.sendBeacon();
		}
	}
}
