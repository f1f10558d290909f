package com.dalnonex.mpulse.core.collection;

import com.dalnonex.mpulse.core.MPLog;
import com.dalnonex.mpulse.core.MPNotificationCenter;
import com.dalnonex.mpulse.core.MPulseMetricTimerOptions;
import com.dalnonex.mpulse.core.beacons.MPApiActionBeacon;
import com.dalnonex.mpulse.core.beacons.MPApiCustomMetricBeacon;
import com.dalnonex.mpulse.core.beacons.MPApiCustomTimerBeacon;
import com.dalnonex.mpulse.core.beacons.MPBeacon;
import com.dalnonex.mpulse.core.beacons.collector.BeaconType;
import com.dalnonex.mpulse.core.collection.events.MPBeaconCollectorEventListener;
import com.dalnonex.mpulse.core.collection.events.MPBeaconCollectorEventObject;
import com.dalnonex.mpulse.core.config.MPConfig;
import com.dalnonex.mpulse.core.config.MPConfigPageParams;
import com.dalnonex.mpulse.core.config.MPulseSettings;
import com.dalnonex.mpulse.core.filter.MPFilterManager;
import com.dalnonex.mpulse.core.obfuscate.MPBeaconObfuscator;
import com.dalnonex.mpulse.core.session.MPSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * mPulse Beacon collector
 */

public class MPBeaconCollector implements MPNotificationCenter.MPNotificationCenterObserver {
    private static volatile MPBeaconCollector beaconCollectorInstance;
    private static final Object sharedLockObject = new Object();

    private static final String LOG_TAG = "MPBeaconCollector";

    /**
     * Creation is checked and done under sharedLockObject, so concurrent first calls still produce
     * one collector. The same lock also guards action and unfinished-beacon state below.
     */
    public static MPBeaconCollector sharedInstance() {
        synchronized (sharedLockObject) {
            if (beaconCollectorInstance == null) {
                beaconCollectorInstance = new MPBeaconCollector();
            }
            return beaconCollectorInstance;
        }
    }

    /**
     * Only clears the reference. The old instance's executor, action timer and notification
     * observer are left as they are, and the next sharedInstance() call builds a fresh collector.
     */
    public static void dispose() {
        synchronized(sharedLockObject) {
            beaconCollectorInstance = null;
        }
    }


    private ScheduledExecutorService _executor;

    private ArrayList<MPBeacon> _beacons;

    /**
     * Max number of beacons to hold for lazy configuration.
     */
    private static final int MAX_DEFERRED_BEACONS = 100;

    /**
     * List of beacons deferred to be posted once the config is retrieved
     */
    private ArrayList<MPBeacon> _deferredBeacons;

    /**
     * Static lock guarding the deferred beacons list.
     */
    private static final Object _sharedDeferredBeaconsLock = new Object();


    private volatile boolean _disableBatchSending;

    /**
     * Beacon collector event listeners
     */
    private final Set<MPBeaconCollectorEventListener> _eventListeners = new HashSet<MPBeaconCollectorEventListener>();

    /**
     * Map of unfinished beacons.
     */
    private Map<Object, MPBeacon> _unfinishedBeacon;

    /**
     * Map of alternate unfinished beacon keys.
     */
    private Map<Object, Object> _switchedUnfinishedKeys = new ConcurrentHashMap<Object, Object>();

    /**
     * Map of beacon obfuscators
     */
    private Map<String, MPBeaconObfuscator> _beaconObfuscators = new ConcurrentHashMap<String, MPBeaconObfuscator>();

    //only one Action beacon can be active at a time.
	private MPApiActionBeacon _actionBeacon;

    /**
     * Timer that manages the action timeout.
     */
    private Timer _actionTimeoutTimer;

    /**
     * The TimerTask scheduled to the _actionTimeoutTimer that stops the action once the timeout is reached
     */
    private ActionTimeoutTask _actionTimeoutTask;


    // Use MPBeaconCollector.sharedInstance() to get the object
    private MPBeaconCollector() {
        _beacons = new ArrayList<MPBeacon>();
        _deferredBeacons = new ArrayList<MPBeacon>();
        
        _unfinishedBeacon = new ConcurrentHashMap<Object, MPBeacon>();
        _switchedUnfinishedKeys = new ConcurrentHashMap<Object, Object>();
        _disableBatchSending = false;

        //Single thread, so writes to the _beacons array are serialized.
        _executor = Executors.newSingleThreadScheduledExecutor();

        // Starts the send chain. Each sendBatch run schedules the next one, so only this first
        // call uses the fixed 5 second delay.
        enqueueSendBatchTask(5); //Send Batch afer 5 seconds

        MPNotificationCenter.defaultCenter().addObserver(this, MPConfig.BOOMERANG_CONFIG_REFRESHED);
    }

    public void addBeacon(final MPBeacon beacon) {
    	addBeacon(beacon, null);
    }

    public void addBeacon(final MPBeacon beacon, final MPulseMetricTimerOptions options) {
        // After shutdown() the beacon is silently discarded rather than processed on the caller's
        // thread.
        if (_executor.isShutdown() || _executor.isTerminated())
            return;

        // Every add goes through the single-thread executor with zero delay. That runs
        // addBeaconInternal and sendBatch one after another, so _beacons is only appended and
        // swapped on that thread.
        _executor.schedule(new Callable<Void>() {
            /**
             * {@inheritDoc}
             */
            @Override
            public Void call() throws Exception {
                addBeaconInternal(beacon, options);
                return null;
            }
        }, 0, TimeUnit.SECONDS);
    }

    /**
     * Returns true only when config, page params, enabled beacons and a filter manager are all
     * present and the beacon validates. Any exception counts as false, so the beacon is deferred
     * or dropped.
     */
    private boolean shouldSendBeacon(MPBeacon b) {
        try {
            MPConfig config = MPConfig.sharedInstance();
            MPLog.debug(LOG_TAG, "Checking if beacon needs to be deferred. (" + b + ")");

            if (config != null) {
                MPConfigPageParams configParams = config.getConfig();
                if (configParams != null) {
                    if (config.beaconsEnabled()) {
                        MPFilterManager filterManager = config.getFilterManager();

                        if (filterManager != null) {
                            if (b.validate()) {
                                MPLog.debug(LOG_TAG, "Beacon validated successfully.");
                                return true;
                            }
                            MPLog.debug(LOG_TAG, "Beacon failed to validate.");
                        }
                        else MPLog.debug(LOG_TAG, "MPulse FilterManager was not initialized.");
                    }
                    else MPLog.debug(LOG_TAG, "Beacon are not enabled in the configuration.");
                }
                else MPLog.debug(LOG_TAG, "mPulse config has no page params.");
            }
            else MPLog.debug(LOG_TAG, "mPulse configuration was not available.");
        }
        catch (Exception e) {
            MPLog.error(LOG_TAG, "Failed to verify if the beacon should be sent.");
        }

        MPLog.debug(LOG_TAG, "Beacon can not be sent to the server at this time.");
        return false;
    }

    /**
     * Add a beacon to the beacon collector
     */
    private void addBeaconInternal(final MPBeacon beacon, final MPulseMetricTimerOptions options) {
        try {
            MPConfig.sharedInstance();
            
            //An existing beacon should not be re-added. This leads to inconsistency issues where beacons in a pending
            //state are added to the Collector more then once.
            if(beacon.addedToCollector())
            	return;

            if (shouldSendBeacon(beacon)) {
              // Marked as added before the action and filter checks. A beacon that is merged into
              // the action or filtered out is still never processed a second time.
              beacon.setAddedToCollector(true);
            	
              boolean addBeaconToSession = true;
              if(_actionBeacon != null) {
            	  addBeaconToSession = addBeaconToAction(beacon, options);
              }
              
              if(beacon.getBeaconType() == BeaconType.API_NETWORK_REQUEST) {
            	  // Short-circuits: when the action absorbed the beacon, the filters are not
            	  // consulted. Network beacons return true from addBeaconToAction even after being
            	  // recorded on the action. They are then filtered here for the direct send.
            	  addBeaconToSession = addBeaconToSession && shouldTrackNetworkBeacon(beacon);
              }
            	
              if(!addBeaconToSession)
            	  return;
              
              //Send this Beacon along to the server,
                obfuscateBeacon(beacon);
                MPSession.sharedInstance().addBeacon(beacon);
                _beacons.add(beacon);
                fireBeaconAddedEvent(beacon);
            } //If the beacon should not be sent at this time, check if it is deferable
            else if (beacon.isDeferable()) {

                // Guarded separately because onNotification swaps this list from the notification
                // thread.
                synchronized (_sharedDeferredBeaconsLock) {
                    // Once the list is at the cap, further beacons are dropped rather than
                    // queued until the config refresh drains it.
                    if (_deferredBeacons.size() < MAX_DEFERRED_BEACONS) {
                        _deferredBeacons.add(beacon);
                        MPLog.debug(LOG_TAG, "Deferring beacon " + beacon.getClass().getName());
                    } else {
                        MPLog.debug(LOG_TAG, "Deferred queue full, dropping beacon " + beacon.getClass().getName());
                    }
                }
            }
            else MPLog.debug(LOG_TAG, "Dropping beacon " + beacon.getClass().getName());
        }
        catch (Exception e) {
            MPLog.debug(LOG_TAG, "Failed to process incoming beacon.", e);
        }
    }

    /*****
     * This method checks to see if the mPulse network requests filter options determine if 
     * the the beacon should be processed or not.   
     * @param beacon
     * @return
     * @throws Exception
     */
    private boolean shouldTrackNetworkBeacon(final MPBeacon beacon) throws Exception{
  	  //Make sure the network requests are appropriate for the Action Filter settings if applicable
  	  MPConfig config = MPConfig.sharedInstance();
  	  MPConfigPageParams.NetworkRequestFilterOptions filterOptions = config.getConfig().getNetworkRequestFilterOptions();
  	  MPFilterManager activeFilterManager = config.getFilterManager();
  	  
  	  MPLog.debug(LOG_TAG, "Checking beacon against filters in: " + config.getFilterManager());

  	  //match only white listed beacons regardless of where this beacon came from
  	  if(filterOptions == MPConfigPageParams.NetworkRequestFilterOptions.MATCH && (activeFilterManager.hasWhiteListFilters() || activeFilterManager.hasUserWhiteListFilters())) {
  		  if(!activeFilterManager.matchWhiteListFilter(beacon)) {
  			  if(!activeFilterManager.hasUserWhiteListFilters() || !activeFilterManager.matchUserWhiteListFilter(beacon)) {
  				  return false;
  			  }
  		  }
  	  }
  	  //send all beacons except black listed ones
  	  else if(filterOptions == MPConfigPageParams.NetworkRequestFilterOptions.ALL && (activeFilterManager.hasBlackListFilters() || activeFilterManager.hasUserBlackListFilters() || activeFilterManager.hasViewGroupNameFilters())) {
  		  //if beacon is not view group name filtered beacon, only send it if it's not black listed
  		  //check if any view group name filter matches and set beacon flag
  		  activeFilterManager.matchViewGroupNameFilter(beacon);
  		  
  		  if(activeFilterManager.matchBlackListFilter(beacon) || (activeFilterManager.hasUserBlackListFilters() && activeFilterManager.matchUserBlackListFilter(beacon))) {
  			  return false;
  		  }
  	  }
  	  //don't any send matching beacons
  	  else if(filterOptions == MPConfigPageParams.NetworkRequestFilterOptions.NONE) {
  		  // NONE still lets through beacons that match no blacklist. With no blacklists at all,
  		  // everything passes.
  		  if(activeFilterManager.hasBlackListFilters() || activeFilterManager.hasUserBlackListFilters()) {
  			  if(activeFilterManager.matchBlackListFilter(beacon) || (activeFilterManager.hasUserBlackListFilters() && activeFilterManager.matchUserBlackListFilter(beacon)))
  				  return false;
  		  }
  	  }
  	  
  	  // Any option not handled above passes the beacon. This covers a null option, and MATCH or
  	  // ALL with no filters configured.
  	  return true;
    }


    private void fireBeaconAddedEvent(MPBeacon beacon) {
        MPBeaconCollectorEventObject evtObj = new MPBeaconCollectorEventObject(this, beacon);
        // Listeners run while the set is locked. Each listener's exception is logged so the others
        // still get the event.
        synchronized (_eventListeners) {
            MPLog.debug(LOG_TAG, "Beacon has been added, distributing to " + _eventListeners.size() + " listener(s)... " + beacon);

            for (MPBeaconCollectorEventListener l : _eventListeners) {
                try {
                    l.beaconAdded(evtObj);
                }
                catch (Exception e) {
                    MPLog.error(LOG_TAG, "Beacon listener caused an exception", e);
                }
            }
        }
    }

    /**
     * The following method posts the beacon to the server
     */
    public void sendBatch() {
        try {
            if (_disableBatchSending)
                return;

            if (_beacons.size() == 0)
                MPLog.debug(LOG_TAG, "No beacons to send.");
            else {
                // The list is handed to the transport and replaced rather than cleared. The
                // transport keeps its own list while later adds on this thread go into the new
                // one.
                ArrayList<MPBeacon> beaconsToSend = _beacons;

                // Build our new beacon array
                _beacons = new ArrayList<MPBeacon>();

                // Create and send the batch through the batch transport
                MPBatchTransport batchTransport = new MPBatchTransport();
                batchTransport.sendBatch(beaconsToSend);
            }
        }
        catch(Exception e) {
            MPLog.debug(LOG_TAG, "Failed to send batch.", e);
        }
        finally {
            // Rescheduling happens whether or not anything was sent, also while batch sending is
            // disabled and after a failed send. The interval is truncated to whole seconds.
            try {
                enqueueSendBatchTask((int)MPConfig.sharedInstance().getBeaconInterval());
            }
            catch(Exception e) {
                MPLog.debug(LOG_TAG, "Failed to queue the next batch.", e);
            }
        }
    }

    /**
     * Obfuscate Beacon
     * 
     * @param beacon
     */
    private void obfuscateBeacon(MPBeacon beacon) {
        synchronized(sharedLockObject) {

            if (hasObfuscators()) {
                for (Map.Entry<String, MPBeaconObfuscator> entry : _beaconObfuscators.entrySet()) {
                    MPBeaconObfuscator obfuscator = entry.getValue();

                    if (obfuscator.obfuscatesBeaconType(beacon.getBeaconType())) {
                        MPLog.debug(LOG_TAG, "Running beacon obfuscator: " + MPBeaconObfuscator.name() + " on beacon: " + beacon.toString());
                        obfuscator.obfuscate(beacon);
                    }
                }
            }
        }
    }

    /**
     * Does the beacon collector instance have obfuscators?
     * 
     * @return
     */
    private boolean hasObfuscators() {
        synchronized(sharedLockObject) {
            return !_beaconObfuscators.isEmpty();
        }
    }

    /**
     * Does the beacon collector instance have the obfuscator with the provided
     * class name?
     * 
     * @param obfuscator
     * @return
     */
    public boolean hasObfuscator(MPBeaconObfuscator obfuscator) {
        synchronized(sharedLockObject) {
            return _beaconObfuscators.containsKey(MPBeaconObfuscator.name());
        }
    }

    /**
     * Add obfuscator
     * 
     * @param beaconObfuscator
     */
    public void addBeaconObfuscator(MPBeaconObfuscator beaconObfuscator) {
        synchronized(sharedLockObject) {
            _beaconObfuscators.put(MPBeaconObfuscator.name(), beaconObfuscator);
        }
    }

    /**
     * Queue up another send batch task
     * 
     * @param delayInSeconds
     */
    public void enqueueSendBatchTask(int delayInSeconds) {
        _executor.schedule(new Callable<Void>() {
            /**
             * {@inheritDoc}
             */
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
     * Get all the beacons from the beacon collector
     * 
     * @return
     */
    public ArrayList<MPBeacon> getBeacons() {
        // Returns the current list. The next sendBatch swaps in a new one, so a held reference
        // stops seeing new beacons.
        return _beacons;
    }

    /**
     * Add beacon event listener
     * 
     * @param l
     */
    public void addEventListener(MPBeaconCollectorEventListener l) {
        synchronized (_eventListeners) {
            _eventListeners.add(l);
        }
    }

    /**
     * Remove beacon listener
     * 
     * @param l
     */
    public void removeEventListener(MPBeaconCollectorEventListener l) {
        synchronized (_eventListeners) {
            _eventListeners.remove(l);
        }
    }

    /**
     * Clear and recreate the beacons and deferred beacons array lists
     */
    public void clearBatch() {
        // Replaced rather than cleared, so a list already handed to the transport is not emptied
        // under it.
        _beacons = new ArrayList<MPBeacon>();
        synchronized (_sharedDeferredBeaconsLock) {
            _deferredBeacons = new ArrayList<MPBeacon>();
        }
    }

    public void shutdown(final int delayInSeconds) {
        // Zero or negative discards all queued work at once, including pending adds and the next
        // batch. Otherwise queued tasks get up to delayInSeconds to finish before being cut off.
        if (delayInSeconds <= 0)
            _executor.shutdownNow();

        else {
            _executor.shutdown();

            try {
                _executor.awaitTermination(delayInSeconds, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                MPLog.warn(LOG_TAG, "Waiting for executor termination interrupted.", e);
            }

            if (!_executor.isTerminated())
            _executor.shutdownNow();
        }
    }

    @Override
    public void onNotification(MPNotificationCenter.MPNotification notification) {
        ArrayList<MPBeacon> deferred;

        // The list is taken and replaced under the lock, and re-adding happens after it is
        // released. The lock is never held while beacons are queued.
        synchronized (_sharedDeferredBeaconsLock) {
            if (notification != null) {
                if (notification.getName().equals(MPConfig.BOOMERANG_CONFIG_REFRESHED)) {

                    // Nothing to do
                    if (_deferredBeacons.isEmpty())
                        return;

                    deferred = _deferredBeacons;

                    // Clear out the local deferral list, since config is init'ed
                    _deferredBeacons = new ArrayList<MPBeacon>();
                }
                else
                    return;
            } else
                return;
        }

        for (Iterator<MPBeacon> i = deferred.iterator(); i.hasNext();) {
            MPBeacon b = i.next();

            // Cleared so that if the config is still unusable when the beacon is re-checked, it is
            // dropped instead of deferred again in a loop.
            b.setDeferable(false);     // Unset it so we don't get reqeued
            MPLog.debug(LOG_TAG, "Re-adding beacon " + b.getClass().getName());
            // Asynchronous: the beacon goes back through the executor, so it is processed after
            // this method returns.
            addBeacon(b, null);
            i.remove();
        }

    }

    public void addPendingEvent() {
    	synchronized (sharedLockObject) {
    		try {
				if (this.getActionBeacon()!= null) {
					MPulseSettings settings = getActionBeacon().getSettings();
                    if (settings.getActionCollectionBehavior() == MPulseSettings.ActionCollectionBehavior.TIMEOUT) {
                        // Pending events only count toward TIMEOUT actions. For other behaviors
                        // this is a no-op.
                        this.getActionBeacon().addPendingEvent();
                    }
                }
			} catch (Exception e) {
			   MPLog.debug(LOG_TAG, "An error occurred when adding a pending event.", e);
		    }
		}
    }

    public void removePendingEvent() {
    	synchronized (sharedLockObject) {
    		try {
				if (this.getActionBeacon() != null) {
					MPulseSettings settings = getActionBeacon().getSettings();
					if (settings.getActionCollectionBehavior() == MPulseSettings.ActionCollectionBehavior.TIMEOUT) {
                        this.getActionBeacon().removePendingEvent(null);
                    }
                }
			} catch (Exception e) {
				MPLog.debug(LOG_TAG, "An error occurred when removing a pending event.", e);
			}
	    }
    }

    public MPApiActionBeacon getActionBeacon() {
        return this._actionBeacon;
    }

    private void setActionBeacon(MPApiActionBeacon actionBeacon) {
    	this._actionBeacon = actionBeacon;
    }

    /****
     * Starts a new Action Beacon, ending any action that is still in progress. Only one action is active at a time.
     */
    public void startAction(MPulseSettings pageSettings) {
		synchronized (sharedLockObject) {
            try {
            	// The running action is aborted and stopped as a normal (non-timeout) stop before
            	// the new one replaces it.
            	if(getActionBeacon() != null && !getActionBeacon().stopped()) {
            		MPLog.debug(LOG_TAG, "startAction while Action still in progress! Ending previous action. " + getActionBeacon().toString());
            		getActionBeacon().abort();
            		stopAction(false);
                }

                MPApiActionBeacon actionBeacon = new MPApiActionBeacon(pageSettings);
                MPConfigPageParams configParams = MPConfig.sharedInstance().getConfig();

                /**
                 * Apply the action's network filter options.
                 */
                if ( (pageSettings != null) && 
                	 (configParams != null) && 
                	 (configParams.getNetworkRequestFilterOptions() != null) ) {
                	
                	/**
                	 * Check if the newly set network filter options are different than the filter options
                	 * set during configuration.
                	 * 
                	 * If there is a difference, remember the configured filter option on the newly created
                	 * action beacon, so it can be restored when the action stops.
                	 * 
                	 * If there is no difference, do not set PreviousNetworkRequestFilterOption option.
                	 */
                	if (pageSettings.getNetworkRequestFilterOptions() != null) {
                		// Recorded only when the action's option differs from the configured one.
                		// resetNetworkFilters restores nothing when this stays null.
                		if (!pageSettings.getNetworkRequestFilterOptions().equals(configParams.getNetworkRequestFilterOptions())) {
                			actionBeacon.setPreviousNetworkRequestFilterOption(configParams.getNetworkRequestFilterOptions());
            			}
                	}

                    /**
                     * Update the network filter settings.
                     */
                    MPConfigPageParams.NetworkRequestFilterOptions newFilterOption = pageSettings.getNetworkRequestFilterOptions();
                    // A null option on the settings leaves network monitoring as it is.
                    if (newFilterOption == MPConfigPageParams.NetworkRequestFilterOptions.ALL) {
                    	MPConfig.sharedInstance().enableNetworkMonitoring();
                    }
                    else if (newFilterOption == MPConfigPageParams.NetworkRequestFilterOptions.MATCH) {
	                    MPConfig.sharedInstance().enableFilteredNetworkMonitoring();
                    }
                    else if (newFilterOption == MPConfigPageParams.NetworkRequestFilterOptions.NONE) {
	                    MPConfig.sharedInstance().disableNetworkMonitoring();
                    }
                }

            	setActionBeacon(actionBeacon);

                // The timeout is armed here only when no request is unfinished at start.
                if (this.getUnfinishedBeacon() != null && this.getUnfinishedBeacon().isEmpty()) {
                	startActionTimeout();
                }

                MPLog.debug(LOG_TAG, "Starting new Action:"+ actionBeacon);
            } catch (Exception e) {
                MPLog.error(LOG_TAG, "Failed to start Action Beacon.", e);
            }
        }
    }

    /**
     * Reset network filter options.
     */
    private void resetNetworkFilters() {
	    synchronized (sharedLockObject) {
	        try {
	            if (this.getActionBeacon() != null) {
	            	MPConfigPageParams.NetworkRequestFilterOptions prevNetworkRequestFilterOption = this.getActionBeacon().getPreviousNetworkRequestFilterOption();

	            	if (prevNetworkRequestFilterOption != null) {
	            		if (prevNetworkRequestFilterOption == MPConfigPageParams.NetworkRequestFilterOptions.ALL) {
                			MPConfig.sharedInstance().enableNetworkMonitoring();
	            		}
	            		else if (prevNetworkRequestFilterOption == MPConfigPageParams.NetworkRequestFilterOptions.MATCH) {
		                    MPConfig.sharedInstance().enableFilteredNetworkMonitoring();
	            		}
	            		else if (prevNetworkRequestFilterOption == MPConfigPageParams.NetworkRequestFilterOptions.NONE) {
		                    MPConfig.sharedInstance().disableNetworkMonitoring();
	            		}
	            	}
	            }
	        }
	        catch (Exception e) {
	    		MPLog.error(LOG_TAG, "An error occurred when restting network filters.", e);
	        }
        }
    }

    public void stopAction(boolean didTimeout) {
    	final Date stopTime = new Date();
    	
		synchronized (sharedLockObject) {
            try {
            	if (getActionBeacon() != null) {
            		MPLog.debug(LOG_TAG, "Stop called on active action: " + this.getActionBeacon().toString());
            		MPulseSettings settings = getActionBeacon().getSettings();

            		// When true, unfinished network requests are copied into the action and the
            		// action stops now. When false and requests are outstanding, the stop is
            		// postponed and the action stays active, unless a new action aborted it.
            		boolean shouldWaitForUnfinished = settings.shouldWaitForStop();

            		if(shouldWaitForUnfinished) {

                        Map<Object, MPBeacon> unfinishedBeaconMap = getUnfinishedBeacon();
            			//Firstly add any unfinished beacon to the Action so that this information is serialized in the Action
            			if(unfinishedBeaconMap != null) {
                            for(Map.Entry<Object, MPBeacon> pairs : unfinishedBeaconMap.entrySet()) {
                                MPBeacon unfinishedBeacon = pairs.getValue();
                                if(unfinishedBeacon.getBeaconType() == BeaconType.API_NETWORK_REQUEST) {
                                    ClientBeaconBatch.ClientBeaconRecord.Builder recordBuilder = new ClientBeaconBatch.ClientBeaconRecord.Builder();
                                    unfinishedBeacon.serialize(recordBuilder);
                                    getActionBeacon().addUnfinishedRequests(recordBuilder);
                                }
                            }
            			}
            		}
            		//For TIMEOUT Actions check if there are currently unfinished beacon, if so we can't stop the action
            		//until the unfinished beacon arrives, unless a new action has aborted this one
            		else if(!this.getUnfinishedBeacon().isEmpty() && !shouldWaitForUnfinished && !getActionBeacon().aborted()) {
                		MPLog.debug(LOG_TAG, "StopAction() called for TIMEOUT based action");
                		MPLog.debug(LOG_TAG, "There are still: " + String.valueOf(this.getUnfinishedBeacon().size()) + " unfinished beacon! Waiting for them to finish.");
                		return;
            		}

            		// Order matters. resetNetworkFilters reads the previous option from the action
            		// beacon, so it must run before the beacon is cleared. The stopped action then
            		// goes through the normal add path and is validated, batched and sent like any
            		// other beacon.
            		getActionBeacon().stop(didTimeout, stopTime);

                    //Add the ActionBeacon so it can be sent to the server
                    addBeacon(getActionBeacon(), null);
                    resetNetworkFilters();
                    setActionBeacon(null);
            	}
            }
            catch (Exception e) {
            	MPLog.error(LOG_TAG, "An error occured stopping action.", e);
            }
    	}
    	
    }

    /***
     * Adds this beacon to the active Action Collection where applicable.
     *
     * @param beacon
     * @return True if the Beacon should still be sent as a direct beacon, false if it was merged into the
     * Action Collection or ignored.
     */
    private boolean addBeaconToAction(MPBeacon beacon, MPulseMetricTimerOptions options) {

    	/**
    	 * Set defaults of the optoins in case one or the parts of the object
    	 * have not been set.
    	 */
    	if (options == null)
        	options = new MPulseMetricTimerOptions();
        // Missing options are filled in on the caller's object itself. It defaults to merging into
        // the action and sending duplicates directly.
        if (options.duringAction == null)
	        options.duringAction = MPulseMetricTimerOptions.DuringAction.INCLUDE_ON_ACTION_BEACON;
	      if (options.onActionDuplicate == null)
	        options.onActionDuplicate = MPulseMetricTimerOptions.OnActionDuplicate.SEND_DIRECT_BEACON;

        synchronized (sharedLockObject) {
        	MPApiActionBeacon action = this.getActionBeacon();

        	if(action == null) {
          		return true;
        	}

          //Serialize this beacon and add it to the Action.
          if(beacon.getBeaconType() == BeaconType.API_NETWORK_REQUEST) {
            MPLog.debug(LOG_TAG, "Adding beacon to Action Collection: " + beacon.toString());
            ClientBeaconBatch.ClientBeaconRecord.Builder requestBeaconRecord = new ClientBeaconBatch.ClientBeaconRecord.Builder();
            beacon.serialize(requestBeaconRecord);
            action.addNetworkBeacon(requestBeaconRecord);
          }
          else if(beacon.getBeaconType() == BeaconType.API_CUSTOM_METRIC) {

        	  //If this is a custom metric that should be sent directly don't serialized it
        	  if(options.duringAction == MPulseMetricTimerOptions.DuringAction.SEND_DIRECT_BEACON)
        		  return true;



	      	  // The cast relies on beacons typed API_CUSTOM_METRIC always being
	      	  // MPApiCustomMetricBeacon instances.
	      	  MPApiCustomMetricBeacon metric = (MPApiCustomMetricBeacon) beacon;
        	  MPApiCustomMetricBeacon currentMetric = action.getCustomMetricBeacon(metric.getMetricName());

	      	  if(currentMetric != null) {
    	    	MPLog.debug(LOG_TAG, "Duplicate Custom Metric '"+metric.getMetricName()+"' for this Action:" + options.onActionDuplicate);
	    	    // Duplicate handling by name: SEND_DIRECT_BEACON leaves the stored metric and
	    	    // sends this one alone. IGNORE drops it. SUM adds its value to the stored one, so
	    	    // 3 then 4 gives 7 on the action. Any other value falls through and replaces the
	    	    // stored metric.
	    	    switch(options.onActionDuplicate) {
	    	    case SEND_DIRECT_BEACON:
	    	    	return true;
	    	    case IGNORE:
	    	    	return false;
	    	    case SUM:
			   	  	currentMetric.addMetricValue(metric.getMetricValue());
			   	  	return false;
                default:
                    // DO NOTHING
                    break;
	    	    }
	      	  }

	      	  // The first metric with a given name is stored on the action and not sent directly.
	      	  action.setCustomMetricBeacon(metric);
	      	  return false;
          }
	      else if( beacon.getBeaconType() == BeaconType.API_CUSTOM_TIMER) {
	    	  if(options.duringAction == MPulseMetricTimerOptions.DuringAction.SEND_DIRECT_BEACON)
	    		  return true;

	      	  // Same rules as custom metrics, keyed by timer name. With SUM, 120 then 80 gives 200
	      	  // on the action.
	      	  MPApiCustomTimerBeacon timer = (MPApiCustomTimerBeacon) beacon;
	      	  MPApiCustomTimerBeacon currentTimer = action.getCustomTimerBeacon(timer.getTimerName());

	      	  if(currentTimer != null) {
    	    	MPLog.debug(LOG_TAG, "Duplicate Custom Timer '"+timer.getTimerName()+"' for this Action:" + options.onActionDuplicate);
	    	    switch(options.onActionDuplicate) {
	    	    case SEND_DIRECT_BEACON:
	    	    	return true;
	    	    case IGNORE:
	    	    	return false;
	    	    case SUM:
	    	    	currentTimer.addTimerValue(timer.getTimerValue());
	    	    	return false;
                default:
                    // DO NOTHING
                    break;
	    	    }
	      	  }

	      	  action.setCustomTimerBeacon(timer);
	      	  return false;
	      }
        }

        return true;
    }

    public void startActionTimeout() {
    	synchronized (sharedLockObject) {
    		try {
    			if(this.getActionBeacon() != null) {
    				if (_actionTimeoutTimer != null) {
	                    _actionTimeoutTimer.cancel();
	                    MPLog.debug(LOG_TAG, "Re-starting Action Timeout of: " + getActionTimeout() + " for action beacon: " + getActionBeacon().toString());
	                }
	                else {
	                    MPLog.debug(LOG_TAG, "Starting Action Timeout of: " + getActionTimeout() + " for action beacon: " + getActionBeacon().toString());
	                }

	                // A cancelled java.util.Timer cannot be scheduled again, so each restart
	                // creates a new Timer with its own thread and a new task. The thread is a
	                // daemon, so a waiting timeout does not keep a plain Java program alive.
	                _actionTimeoutTimer = new Timer(true);
	                _actionTimeoutTask = new ActionTimeoutTask();

	                // The delay is in milliseconds. An unset or zero timeout gives 0, which fires
	                // the task at once.
	                _actionTimeoutTimer.schedule(_actionTimeoutTask, getActionTimeout());
	            }
	        }
	        catch (Exception e) {
	            MPLog.error(LOG_TAG, "An exception occured resetting action timeout timer", e);
	        }
        }
    }

    private int getActionTimeout() {
        synchronized (sharedLockObject) {
        	int result = 0;

            try {
                MPulseSettings settings = new MPulseSettings();

                if ((getActionBeacon() != null) &&
                    (getActionBeacon().getSettings() != null)) {
                	settings = getActionBeacon().getSettings();
                }

                Long timeoutInLong = 0L;
                // Null and zero both fall back to 0. Values beyond int range wrap when narrowed by
                // intValue().
                if ((settings.getActionTimeout() != null) && (settings.getActionTimeout() != 0L)) {
                	timeoutInLong = settings.getActionTimeout();
                }

                if (timeoutInLong != null) {
                    result = timeoutInLong.intValue();
                }
            }
            catch (Exception ex) {
                MPLog.debug(LOG_TAG, "An error occurred when getting action timeout.", ex);
            }

            return (result);
        }
    }

    public void setUnfinishedBeacon(Map<Object, MPBeacon> unfinishedBeacon){
        synchronized (sharedLockObject) {
            _unfinishedBeacon = unfinishedBeacon;

            if(this.getActionBeacon() != null)
                this.getActionBeacon().setPendingEvents(unfinishedBeacon.values().size());
        }
    }
                     
    /**
     * Adds an unfinished MPBeacon to the waiting list - unfinished beacons are typically incomplete HTTP requests
     */
    public void addUnfinishedBeacon(Object key, MPBeacon beacon) {
        synchronized (sharedLockObject) {
            if (_unfinishedBeacon != null) {
                _unfinishedBeacon.put(key, beacon);
                
                if(this.getActionBeacon() != null) {
                	// Each add raises the action's pending count by one.
                	this.getActionBeacon().addPendingEvent();
                }
            }
        }
    }

    /**
     * Clears the waiting list of the unfinished beacon identified by the key
     */
    public void removeUnfinishedBeaconForKey(Object key) {
        synchronized (sharedLockObject) {
            if (_unfinishedBeacon != null && _unfinishedBeacon.containsKey(key)) {
            	MPBeacon beacon = _unfinishedBeacon.get(key);
                _unfinishedBeacon.remove(key);
                
                if(this.getActionBeacon() != null) {
                	this.getActionBeacon().removePendingEvent(beacon);
                }
            }
        }
    }

    /**
     * Clears the waiting list of a specific unfinished beacon  - this method should only be used in instances where
     * the referenced key has been switched.
     */
    public void removeUnfinishedBeacon(MPBeacon oldBeacon) {
        synchronized (sharedLockObject) {
            if (_unfinishedBeacon != null) {
                for (Map.Entry<Object, MPBeacon> unfinishedEntry : _unfinishedBeacon.entrySet()) {
                    if (unfinishedEntry.getValue().equals(oldBeacon)) {
                        // Only the first entry holding this beacon is removed and counted down.
                        // Removing inside the loop relies on the map tolerating changes during
                        // iteration, as ConcurrentHashMap does.
                        _unfinishedBeacon.remove(unfinishedEntry.getKey());

                        if(this.getActionBeacon() != null) {
                        	this.getActionBeacon().removePendingEvent(oldBeacon);
                        }

                        break;
                    }
                }
            }
        }
    }

    /**
     * Switches a map key for an unfinished beacon (and adds it to the alternative key map) - alternative keys are used
     * wherever a unique identifier is not available for a HTTP request until after it has been sent.
     */
    public void switchKeyForUnfinishedBeacon(Object oldKey, Object newKey) {
        synchronized (sharedLockObject) {
            // The move happens only when the old key is present and the new key is free. The
            // old-to-new mapping is kept so later lookups by the old key can be redirected. The
            // pending count is unchanged either way.
            if (_unfinishedBeacon.containsKey(oldKey) && !_unfinishedBeacon.containsKey(newKey)) {
                MPLog.debug(LOG_TAG, "SwitchKey[" + oldKey.getClass() + "->" + newKey.getClass() + "] on unfinished Beacon");

                _unfinishedBeacon.put(newKey, _unfinishedBeacon.remove(oldKey));
                _switchedUnfinishedKeys.put(oldKey, newKey);
            } else if (_unfinishedBeacon.containsKey(newKey) && _unfinishedBeacon.containsKey(oldKey)) {
                // Both keys are present; keep the beacon under the new key and drop the old one.
                MPLog.debug(LOG_TAG, "SwitchKey: New key: " + newKey + ", already has an unfinished beacon in the map. Removing old key: " + oldKey);
                // No alternate-key mapping is recorded in this case.
                _unfinishedBeacon.remove(oldKey);
            }
        }
    }

    /**
     * Indicates if the collector has an unfinished MPBeacon with the given key
     */
    public boolean hasUnfinishedBeacon(Object key) {
        synchronized (sharedLockObject) {
            return _unfinishedBeacon.containsKey(key);
        }
    }

    /**
     * Returns unfinished MPBeacon for the given key, null if it doesn't exist
     */
    public MPBeacon getUnfinishedBeaconForKey(Object key) {
        synchronized (sharedLockObject) {
            return _unfinishedBeacon.get(key);
        }
    }

    /**
     * Returns a list of unfinished MPBeacon's
     */
    public Map<Object, MPBeacon> getUnfinishedBeacon() {
        synchronized (sharedLockObject) {
            // Returns the live map, not a copy. Callers that iterate it outside the lock see
            // concurrent changes.
            return _unfinishedBeacon;
        }
    }

    public boolean hasSwitchedUnfinishedKey(Object key) {
        synchronized (sharedLockObject) {
            return _switchedUnfinishedKeys.get(key) != null;
        }
    }

    public Object getSwitchedUnfinishedKey(Object oldKey) {
        synchronized (sharedLockObject) {
            return _switchedUnfinishedKeys.get(oldKey);
        }
    }

    /**
     * Clears unfinished beacon list
     */
    public void clearUnfinishedBeacon() {
        synchronized (sharedLockObject) {
            _unfinishedBeacon.clear();
        }
    }

    /**
     * Clears alternate key list for unfinished beacon
     */
    public void clearSwitchedUnfinishedBeacon() {
        synchronized (sharedLockObject) {
            _switchedUnfinishedKeys.clear();
        }
    }

    /**
     * Task that is scheduled to fire when the Action Timeout is reached via the ActionTimer.
     * This task will call MPBeaconCollector.stopAction() with the didTimeout value set to true.
     */
    private class ActionTimeoutTask extends TimerTask {
    	private static final String LOG_TAG = "ActionTimeoutTask";
        
		@Override
		public void run() {
			// Goes through sharedInstance rather than the enclosing collector. After dispose()
			// this is a fresh collector with no action, so the task does nothing.
			MPApiActionBeacon currentAction = MPBeaconCollector.sharedInstance().getActionBeacon();

			if (currentAction != null) {
				MPulseSettings settings = currentAction.getSettings();
				MPulseSettings.ActionCollectionBehavior collectionBehavior = settings.getActionCollectionBehavior();
				if ( (collectionBehavior == MPulseSettings.ActionCollectionBehavior.TIMEOUT) &&
					 (currentAction.getPendingEvents() == 0) ) {
					MPLog.debug(LOG_TAG, "Action timeout reached! Notifying MPBeaconCollector to stop the action.");
				    MPBeaconCollector.sharedInstance().stopAction(true);
				}
			}
		}
    	
    }

}
