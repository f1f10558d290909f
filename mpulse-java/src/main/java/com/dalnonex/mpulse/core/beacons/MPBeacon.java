package com.dalnonex.mpulse.core.beacons;

import com.dalnonex.mpulse.core.MPLog;
import com.dalnonex.mpulse.core.MPulseInternal;
import com.dalnonex.mpulse.core.beacons.collector.BeaconType;
import com.dalnonex.mpulse.core.collection.ClientBeaconBatch;
import com.dalnonex.mpulse.core.config.MPConfig;
import com.dalnonex.mpulse.core.config.MPConfigDimension;
import com.dalnonex.mpulse.core.config.MPConfigPageParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Base class for beacons. Each beacon copies the current page dimensions when it is built, so it
 * keeps the values in effect at creation unless they are later updated or cleared.
 */
public abstract class MPBeacon {
    // The log tag for this class
    private static final String LOG_TAG = "MPBeacon";

    private boolean _addedToCollector = false;
    private Date _timestamp; // time the beacon was created or last reset
    private String _viewGroup = ""; // Page group of this beacon
    private String _abTest = ""; // A/B test of this beacon
    protected String[] _customDimensions = null; // Custom dimensions
    private Map<String,String> _deferredCustomDimensions = null; // A mapping of any deferred custom dimensions
    private boolean _deferrable = true; // Whether this beacon can be sent without others in the session

    public MPBeacon() {
        _timestamp = new Date();
        _addedToCollector = false;

        // Runs last in the constructor so the dimensions captured here override the field defaults
        // of "" and null.
        updatePageDimensions();
    }

    /**
     * This getter is the only means of reading the time that
     * this beacon was either created or last reset.
     * @return the timestamp
     */
    public Date getTimestamp() {
        return _timestamp;
    }

    public void setTimestamp(Date timestamp) {
        _timestamp = timestamp;
    }

    /**
     * Reset the timestamp to the current time.
     */
    public void resetTimestamp() {
        _timestamp = new Date();
    }

    /**
     * @return the addedToCollector
     */
    public boolean addedToCollector() {
        return _addedToCollector;
    }

    /**
     * @param addedToCollector the addedToCollector state to set
     */
    public void setAddedToCollector(boolean addedToCollector) {
        _addedToCollector = addedToCollector;
    }

    public String getViewGroup() {
        return _viewGroup;
    }

    public void setViewGroup(String viewGroupIn) {
        _viewGroup = viewGroupIn;
    }

    public String getAbTest() {
        return _abTest;
    }

    public void setAbTest(String abTestIn) {
        _abTest = abTestIn;
    }

    public void setCustomDimensions(String[] newDimensions) {
        _customDimensions = newDimensions;
    }

    public String[] getCustomDimensions() {
        return _customDimensions;
    }

    /**
     * @return True if this beacon can be sent independently of other beacons in the session.
     *         Defaults to true.
     */
    public boolean isDeferable() {
        return _deferrable;
    }

    /**
     * Set whether this beacon can be sent independently of other beacons in the session.
     *
     * Defaults to true.
     *
     * @param deferrable True if the beacon is deferrable.
     */
    public void setDeferable(boolean deferrable) {
        _deferrable = deferrable;
    }

    /**
     * Override this method to provide data on the beacon's duration in seconds, if one exists.
     * @return -1 if no duration exists (default), or the duration in seconds.
     */
    public double getDuration() {
        // -1 is the "no duration" value; subclasses that have a duration return it in seconds
        // instead.
        return -1;
    }

    /**
     * The purpose of this method is to determine the beacon type.
     * @return The beacon type enum for this type
     * @see com.dalnonex.mpulse.core.beacons.collector.BeaconType
     */
    public BeaconType getBeaconType() {
        return BeaconType.BATCH;
    }

    /**
     * Writes this beacon's values into the given record builder, overriding
     * anything previously defined in the builder. Does nothing if the builder is null.
     *
     * The beacon type and beacon time are added to the beacon here.
     *
     * @param protobufBeacon The builder object to which this beacon should be added
     */
    public void serialize(ClientBeaconBatch.ClientBeaconRecord.Builder protobufBeacon) {
        if (protobufBeacon == null) {
            return;
        }

        // A null timestamp leaves the record's timestamp field unset.
        if (_timestamp != null) {
            protobufBeacon.timestamp = _timestamp.getTime();
        }
        // The enum index is used as a position into ClientBeaconBatch.BeaconType values. An index
        // at or past the end of that array leaves beacon_type unset rather than throwing.
        if (getBeaconType().getIndex() < ClientBeaconBatch.BeaconType.values().length) {
            protobufBeacon.beacon_type = ClientBeaconBatch.BeaconType.values()[getBeaconType().getIndex()];
        }
        // Empty or null A/B test and page group values are left off the record entirely.
        if (_abTest != null && _abTest.length() > 0) {
            protobufBeacon.ab_test = _abTest;
        }
        if (_viewGroup != null && _viewGroup.length() > 0) {
            protobufBeacon.page_group = _viewGroup;
        }
        if (_customDimensions != null) {
            // Null or empty entries become "" so that list positions stay aligned with dimension
            // indices, e.g. {"a", null, "c"} becomes ["a", "", "c"].
            protobufBeacon.custom_dimensions = new ArrayList<String>();

            for (int i=0; i<_customDimensions.length; i++) {
                String dimension = "";
                if (_customDimensions[i] != null && _customDimensions[i].length() > 0) {
                    dimension = _customDimensions[i];
                }

                protobufBeacon.custom_dimensions.add(dimension);
            }
        }
    }

    /**
     * Validate this beacon, including any deferred values.
     * @return True if the beacon passes validation.
     */
    public boolean validate() {
        // Deferred dimensions are resolved by name against the current config. Each one found is
        // written into _customDimensions at its config index. With no deferred entries, the beacon
        // always validates.
        if (_deferredCustomDimensions != null && !_deferredCustomDimensions.isEmpty()) {
            try {
                MPConfigPageParams config = MPConfig.sharedInstance().getConfig();

                // If the config is null, nothing is removed, so the method returns false while
                // deferred entries remain.
                if (config != null) {
                    for (Iterator<Map.Entry<String,String>> it = _deferredCustomDimensions.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<String,String> entry = it.next();
                        String dimensionName = entry.getKey();
                        MPConfigDimension dimension = config.getDimension(dimensionName);

                        if (dimension != null) {
                            _customDimensions[dimension.getIndex()] = entry.getValue();
                        } else {
                            MPLog.warn(LOG_TAG, "Dimension '" + dimensionName + "' not found in config, removing.");
                        }

                        // Remove the key from the deferred list, because it was either inserted
                        // into our dimensions list or refers to a dimension that doesn't exist.
                        it.remove();
                    }
                }
            } catch (Exception ex) {
                // An exception here, such as a null dimensions array or a config index past its
                // end, leaves the current and later entries deferred. Validation then fails.
                MPLog.warn(LOG_TAG, "Error applying deferred custom dimensions", ex);
            }

            // Only validate if all deferred dimensions were found and set
            return _deferredCustomDimensions.isEmpty();
        }

        return true;
    }

    /**
     * Update this beacon with current page dimension values.
     *
     * Copies the current view group, A/B test, custom dimensions
     * and deferred custom dimensions onto this beacon.
     */
    public void updatePageDimensions() {
        // Without a shared instance, the beacon keeps its current values.
        if (MPulseInternal.sharedInstance() != null) {
            MPLog.debug(LOG_TAG, "Updating dimensions on beacon: " + this.toString());

            _viewGroup = MPulseInternal.sharedInstance().getViewGroup();
            _abTest = MPulseInternal.sharedInstance().getABTest();
            _customDimensions = MPulseInternal.sharedInstance().getDimensions();
            _deferredCustomDimensions = MPulseInternal.sharedInstance().getDeferredDimensions();
        }
    }

    /**
     * After clearing, serialize omits the A/B test, the page group and the custom dimensions, and
     * validate returns true.
     */
    public void clearPageDimensions () {
        MPLog.debug(LOG_TAG, "Clearing dimensions on beacon: " + this.toString());

        _viewGroup = "";
        _abTest = "";
        _customDimensions = null;
        _deferredCustomDimensions = null;
    }
}
