/*
 * Tracks one process-wide user session through a lazily created singleton that listens for
 * config-refresh notifications. Each refresh resets the counters when the session is unstarted or
 * expired, then starts a session with the notified ID and posts SESSION_ID_REFRESHED. Between
 * refreshes, addBeacon records the last beacon time and totals for beacons with positive duration.
 * Expiry compares the seconds since that last beacon against the configured expiration time.
 */
package com.dalnonex.mpulse.core.session;

import com.dalnonex.mpulse.core.MPLog;
import com.dalnonex.mpulse.core.MPNotificationCenter;
import com.dalnonex.mpulse.core.beacons.MPBeacon;
import com.dalnonex.mpulse.core.config.MPConfig;

import java.util.Date;

/**
 * Session encapsulates the start, renewal and expiration of user sessions. Session also exposes
 * information about the current Session such as Request Count, Last Session Time, etc.
 *
 */
public class MPSession implements MPNotificationCenter.MPNotificationCenterObserver {

    private static MPSession sessionInstance = null;
    private static final Object sharedLockObject = new Object();
    /**
     * Summed from double durations but stored as int, so += truncates the running sum: a total of
     * 3 plus 1.7 becomes 4.
     */
    private int _totalNetworkRequestDuration;
    private int _totalNetworkRequestCount;
    private String _id;
    private Date _startTime;
    private Date _lastBeaconTime;
    private boolean _started = false;

    private static final String LOG_TAG = "MPSession";

    public static final String SESSION_ID_REFRESHED = "SessionIDRefreshed";

    /**
     * Creation happens under sharedLockObject, so concurrent first calls share one instance, and
     * after dispose the next call builds a fresh one.
     */
    public static MPSession sharedInstance() {
        synchronized (sharedLockObject) {
            if (sessionInstance == null) {
                sessionInstance = new MPSession();
            }
            return sessionInstance;
        }
    }

    public static void dispose() {
        synchronized (sharedLockObject) {
            sessionInstance = null;
        }
    }

    /**
     * dispose only clears the static reference and does not unregister this observer.
     */
    private MPSession() {
        MPNotificationCenter.defaultCenter().addObserver(this, MPConfig.BOOMERANG_CONFIG_REFRESHED);
    }

    private void initWithSessionID(String sessionID) {
        _id = sessionID;
        _startTime = new Date();
        _started = true;
        MPLog.debug(LOG_TAG, "Session " + sessionID + " started at " + _startTime);
    }

    @Override
    public void onNotification(MPNotificationCenter.MPNotification notification) {

        try {
            // A missing user info map throws here and is logged by the catch below.
            String sessionID = notification.getUserInfo().get(MPConfig.SESSION_ID_KEY);
            receiveBoomerangConfigRefreshedNotification(sessionID);
        } catch (Exception ex) {
            MPLog.warn(LOG_TAG, "Unable to receive Config Refresh Notification. Exception occurred", ex);
        }
    }

    private void receiveBoomerangConfigRefreshedNotification(String sessionID) throws Exception {
        // An unstarted session, or one past expiry, has its counts zeroed and _started cleared,
        // which lets the next check begin a new session.
        if (!_started || expired()) {
            MPLog.debug(LOG_TAG, "Session is new or has expired. Resetting network request counts.");
            reset();
        }
        // A null ID leaves the session unstarted, and a started, unexpired session ignores the
        // notified ID, so the ID changes only after a reset.
        if (!_started && sessionID != null) {
            initWithSessionID(sessionID);
            MPLog.info(LOG_TAG, "mPulse session has started.");

            MPNotificationCenter.defaultCenter().postNotificationName(SESSION_ID_REFRESHED, null, null);
        }
    }

    public void addBeacon(MPBeacon beacon) {
        // Beacons with zero or negative duration still move the last-beacon time, which keeps the
        // session from expiring, but they are not counted as requests.
        _lastBeaconTime = beacon.getTimestamp();
        double duration = beacon.getDuration();
        if (duration > 0.0) {
            _totalNetworkRequestCount++;
            _totalNetworkRequestDuration += duration;
            MPLog.debug(LOG_TAG, "Session request count incremented to " + _totalNetworkRequestCount
                    + ", total request time incremented to " + _totalNetworkRequestDuration);
        }
    }

    private boolean expired() throws Exception {
        double sessionExpirationTime = MPConfig.sharedInstance().getSessionExpirationTime();

        // With no beacon recorded, the session never expires by time, however long ago it started.
        if (_lastBeaconTime == null)
            return false;

        // Elapsed time in seconds, the unit of the expiration time
        long elapsedSeconds = (System.currentTimeMillis() - _lastBeaconTime.getTime()) / 1000;

        // Integer division floors the millis: with a 1800-second limit, 1800.9 seconds elapsed
        // gives 1800, which is not yet expired.
        return elapsedSeconds > sessionExpirationTime;
    }

    public int getTotalNetworkRequestDuration() {
        return _totalNetworkRequestDuration;
    }

    public int getTotalNetworkRequestCount() {
        return _totalNetworkRequestCount;
    }

    public String getID() {
        return _id;
    }

    public Date getStartTime() {
        return _startTime;
    }

    public Date getLastBeaconTime() {
        return _lastBeaconTime;
    }

    public boolean isStarted() {
        return _started;
    }

    /**
     * Keeps _id, _startTime and _lastBeaconTime, and only clearing _started lets a later refresh
     * assign a new ID.
     */
    public void reset() {
        _totalNetworkRequestCount = 0;
        _totalNetworkRequestDuration = 0;
        _started = false;
        MPLog.debug(LOG_TAG, "Session " + _id + " reset");
    }
}
