package com.dalnonex.mpulse.android.collection;

import com.dalnonex.mpulse.android.MPLog;
import com.dalnonex.mpulse.android.beacons.MPBeacon;
import com.dalnonex.mpulse.android.collection.events.MPBeaconCollectorEventListener;
import com.dalnonex.mpulse.android.collection.events.MPBeaconCollectorEventObject;
import com.dalnonex.mpulse.android.config.MPConfig;
import com.dalnonex.mpulse.android.session.MPSession;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Handles incoming data and dispatches to the configured transports for sending
 */
public class MPBeaconCollector {

    /**
     * volatile so the double-checked locking in sharedInstance never hands out a partly built
     * instance.
     */
    private static volatile MPBeaconCollector sharedObject;
    private static final Object sharedObjectLock = new Object();

    private Set<MPBeaconCollectorEventListener> _eventListeners = new HashSet<MPBeaconCollectorEventListener>();

    /** A map of batch record keys to {@link MPBatchRecord}s */
    private Map<String, MPBatchRecord> _records;

    private volatile boolean _disableBatchSending;
    private ScheduledExecutorService _executor;

    private static final String LOG_TAG = "MPBeaconCollector";

    /**
     * Creates the one collector lazily. The second null check inside the lock stops two racing
     * callers from each building a collector with its own executor.
     */
    public static MPBeaconCollector sharedInstance() {
        if (sharedObject == null) {
            synchronized (sharedObjectLock) {
                if (sharedObject == null) {
                    sharedObject = new MPBeaconCollector();
                }
            }
        }
        return sharedObject;
    }

    private MPBeaconCollector() {
        _records = new HashMap<String, MPBatchRecord>();
        _disableBatchSending = false;

        // One worker thread runs every add and send task in submission order, which is why
        // _records is read and replaced on that path without a lock.
        _executor = Executors.newSingleThreadScheduledExecutor();

        // first send after 5 seconds; sendBatch() re-schedules itself afterwards.
        enqueueSendBatchTask(5);
    }

    /**
     * Add a beacon asynchronously. Dispatches to a single worker thread.
     */
    public void addBeacon(final MPBeacon beacon) {
        // A zero-delay schedule still goes through the single worker, so adds never run at the
        // same time as a send task.
        _executor.schedule(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                addBeaconInternal(beacon);
                return null;
            }
        }, 0, TimeUnit.SECONDS);
    }

    /**
     * Drops the beacon when beacons are disabled or it was already accepted. Otherwise it passes
     * the beacon to the session, files it under a per-minute record and notifies listeners. Any
     * exception is logged and swallowed, and the beacon stays unmarked.
     */
    private void addBeaconInternal(MPBeacon beacon) {
        try {
            if (!MPConfig.sharedInstance().beaconsEnabled()) {
                MPLog.debug(
                        LOG_TAG,
                        "Beacons are disabled; ignoring incoming " + beacon.getClass().getName() + ".");
                return;
            }

            // A beacon passed in twice is counted once. The flag is set once the beacon is in its
            // record, so a beacon that failed before that can be offered again.
            if (beacon.addedToCollector()) {
                return;
            }

            // pass this beacon to the session
            MPSession.sharedInstance().addBeacon(beacon);

            // find the right record for this beacon:
            // 1. truncate its timestamp to the minute
            // 2. build the record key from it
            // 3. fetch (or create) the record for that key
            // 4. add beacon to the record
            long timestamp = beacon.getTimestamp().getTime();
            // Floors to the start of the minute, e.g. 125,500 ms gives 125,500 - 5,500 = 120,000.
            timestamp -= timestamp % 60000;

            // calculate the metric url if applicable
            String url = MPBeaconURLProcessor.extractURL(beacon, MPConfig.sharedInstance().getUrlPatterns());

            MPBatchRecord record = new MPBatchRecord(timestamp,
                    beacon.getPageGroup(), beacon.getAbTest(), url,
                    beacon.getNetworkErrorCode());

            // Beacons whose records produce the same key share the first record stored, and the
            // freshly built record is discarded.
            MPBatchRecord prevRecord = _records.get(record.getKey());
            if (prevRecord == null) {
                MPLog.debug(LOG_TAG, "Record key " + record.getKey() + " being used for the first time.");
                _records.put(record.getKey(), record);
            } else {
                MPLog.debug(LOG_TAG, "Updating existing record with key " + record.getKey());
                record = prevRecord;
            }

            record.addBeacon(beacon);

            // Set before the listeners run, so an exception from a listener does not leave the
            // beacon open to being added and counted again.
            beacon.setAddedToCollector(true);
            // notify listeners
            fireBeaconAddedEvent(beacon);
        } catch (Exception e) {
            MPLog.debug(LOG_TAG, "Failed to process incoming beacon.", e);
        }
    }

    /**
     * Notify listeners about newly added beacons
     */
    private void fireBeaconAddedEvent(MPBeacon beacon) {
        // assume the caller is executing on the collector's executor
        MPBeaconCollectorEventObject event = new MPBeaconCollectorEventObject(this, beacon);
        MPLog.debug(LOG_TAG, "Beacon has been added distributing Beacon to listeners... " + beacon);
        // Listeners run on the collector's thread with the set locked, so add and remove calls
        // from other threads wait until every listener has been called.
        synchronized (_eventListeners) {
            for (MPBeaconCollectorEventListener listener : _eventListeners) {
                listener.beaconAdded(event);
            }
        }
    }

    /**
     * Sends all records gathered since the last run and schedules the next run after the
     * configured beacon interval.
     */
    public void sendBatch() {
        try {
            // The re-schedule below still runs, so sending resumes once this flag is cleared.
            if (_disableBatchSending) {
                return;
            }

            if (_records.size() == 0) {
                MPLog.debug(LOG_TAG, "No records to send.");
            } else {
                // Swaps in an empty map before sending, so beacons added afterwards start a new
                // batch instead of joining the one being sent.
                Map<String, MPBatchRecord> batchedRecords = _records;
                _records = new HashMap<String, MPBatchRecord>();

                MPBatchTransport transport = new MPBatchTransport();
                transport.sendBatch(batchedRecords);
            }
        } catch (Exception e) {
            MPLog.debug(LOG_TAG, "Failed to send batch.", e);
        } finally {
            // Runs whether or not there were records, and after a failed send, which keeps the
            // cycle going.
            try {
                enqueueSendBatchTask((int) MPConfig.sharedInstance().getBeaconInterval());
            } catch (Exception e) {
                MPLog.debug(LOG_TAG, "Failed to queue the next batch.", e);
            }
        }
    }

    /**
     * Enqueue a task to send the batch some number of seconds later.
     */
    private void enqueueSendBatchTask(int delayInSeconds) {
        _executor.schedule(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                sendBatch();
                return null;
            }
        }, delayInSeconds, TimeUnit.SECONDS);
    }

    public boolean isDisableBatchSending() {
        return _disableBatchSending;
    }

    public void setDisableBatchSending(boolean disableBatchSending) {
        _disableBatchSending = disableBatchSending;
    }

    /**
     * Returns the live map. sendBatch replaces it, so a caller's reference no longer receives
     * beacons after the next send.
     */
    public Map<String, MPBatchRecord> getRecords() {
        return _records;
    }

    public void addEventListener(MPBeaconCollectorEventListener eventListener) {
        synchronized (_eventListeners) {
            _eventListeners.add(eventListener);
        }
    }

    public void removeEventListener(MPBeaconCollectorEventListener eventListener) {
        synchronized (_eventListeners) {
            _eventListeners.remove(eventListener);
        }
    }
}
