/*
 * Parses one custom-timer entry from a JSON object string into name, index, type and label, and
 * carries runtime state: separate flags for whether the start and end responders have been
 * injected, and the timer's beacon. initWithJson clears both flags after each non-null parse but
 * leaves the beacon as it is. isEqualToTimer compares only index, name, type and label. deepCopy
 * in MPConfigPageParams uses this to pair a reloaded timer with its earlier copy and carry the
 * flags and beacon forward.
 */
package com.dalnonex.mpulse.core.config;

import com.dalnonex.mpulse.core.MPLog;
import com.dalnonex.mpulse.core.beacons.MPApiCustomTimerBeacon;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class MPConfigTimer {

    private String _name;
    private int    _index;
    private String _type;
    private String _label;
    private boolean _hasStartTimerResponderInjected;
    private boolean _hasEndTimerResponderInjected;
    /**
     * Not read from JSON; it is null until setBeacon is called.
     */
    private MPApiCustomTimerBeacon _beacon;

    private static final String LOG_TAG = "MPConfigTimer";

    public MPConfigTimer(String jsonDataString) {
        this.initWithJson(jsonDataString);
    }

    public void initWithJson(String jsonDataString) {

        // Null input returns early, leaving every field and both flags untouched.
        if (jsonDataString == null) {
            return;
        }

        // A JSONException keeps the fields read before the failure. For example, a non-numeric
        // index after a valid name leaves the name set, while type and label keep their earlier
        // values.
        try {

            JSONObject jsonData = new JSONObject(jsonDataString);

            _name = jsonData.has("name") ? jsonData.getString("name") : null;
            _index = jsonData.has("index") ? jsonData.getInt("index") : 0;
            _type = jsonData.has("type") ? jsonData.getString("type") : null;
            _label = jsonData.has("label") ? jsonData.getString("label") : null;

        } catch (JSONException e) {
            MPLog.warn(LOG_TAG, "JSONException from initWithJson", e);
        }

        // Reached after a caught exception too, so any non-null re-initialisation resets both
        // flags.
        _hasStartTimerResponderInjected = false;
        _hasEndTimerResponderInjected = false;
    }

    @Override
    public String toString() {
        String startTimerResponderInjected = (_hasStartTimerResponderInjected) ? "YES" : "NO";
        String endTimerResponderInjected = (_hasEndTimerResponderInjected) ? "YES" : "NO";

        String timerString = "[MPConfigTimer: "
                + "hasStartTimerResponderInjected " + startTimerResponderInjected
                + "hasEndTimerResponderInjected " + endTimerResponderInjected
                + ", beacon= " + _beacon
                + ", name= " + _name
                + ", index= " + _index
                + ", type= " + _type
                + ", label= " + _label
                + "]";

        return timerString;
    }

    @Override
    public int hashCode() {
        // Index is left out of the hash. Equal timers share name, type and label, so they still
        // hash alike.
        return Arrays.hashCode(new Object[]{_name, _type, _label });
    }

    /**
     * Ignore differences in _hasStartTimerResponderInjected and _hasEndTimerResponderInjected
     */
    public boolean isEqualToTimer(MPConfigTimer timer) {
        if (timer == null) {
            return false;
        }

        // String fields count as equal when both sides are null or equal by String.equals; the
        // beacon and both flags are ignored.
        boolean haveEqualIndex = (_index == timer.getIndex());
        boolean haveEqualNames = (
            (_name == null && timer.getName() == null) ||
            (_name != null && _name.equals(timer.getName()))
        );
        boolean haveEqualTypes = (
            (_type == null && timer.getType() == null) ||
            (_type != null && _type.equals(timer.getType()))
        );
        boolean haveEqualLabels = (
            (_label == null && timer.getLabel() == null) ||
            (_label != null && _label.equals(timer.getLabel()))
        );

        return (haveEqualIndex && haveEqualNames && haveEqualTypes && haveEqualLabels);
    }

    /**
     * Makes List.contains and similar lookups use the same four-field comparison.
     */
    @Override public boolean equals(Object o) {
        if (o instanceof MPConfigTimer) {
            return this.isEqualToTimer((MPConfigTimer)o);
        }

        return false;
    }


    public boolean hasStartTimerResponderInjected() {
        return _hasStartTimerResponderInjected;
    }

    public void setHasStartTimerResponderInjected(boolean hasStartTimerResponderInjected) {
    	_hasStartTimerResponderInjected  = hasStartTimerResponderInjected;
    }


    public boolean hasEndTimerResponderInjected() {
        return _hasEndTimerResponderInjected;
    }

    public void setHasEndTimerResponderInjected(boolean hasEndTimerResponderInjected) {
    	_hasEndTimerResponderInjected = hasEndTimerResponderInjected;
    }

    public String getName() {
        return _name;
    }

    public int getIndex() {
        return _index;
    }

    public String getType() {
        return _type;
    }

    public String getLabel() {
        return _label;
    }

    public MPApiCustomTimerBeacon getBeacon() {
        return _beacon;
    }

    /**
     * deepCopy in MPConfigPageParams calls this to move a non-null beacon from an old timer to its
     * reloaded match.
     */
    public void setBeacon(MPApiCustomTimerBeacon beacon) {
        _beacon = beacon;
    }
}
