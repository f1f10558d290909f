/*
 * Holds one custom timer's settings read from a JSON object string (name, index, type and label)
 * together with two injection flags and an attached custom timer beacon. The constructor hands the
 * string to initWithJson, which can be called again later to reparse. Each parse that gets past
 * the null check clears both flags. Equality and hashing look only at the parsed fields, never at
 * the flags or the beacon.
 */
package com.dalnonex.mpulse.android.config;

import com.dalnonex.mpulse.android.MPLog;
import com.dalnonex.mpulse.android.beacons.MPApiCustomTimerBeacon;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

// Configuration of a single custom timer, parsed from JSON.
public class MPConfigTimer {

  private boolean _hasStartTimerResponderInjected;
  private boolean _hasEndTimerResponderInjected;

  private String _name;
  private int _index;
  private String _type;
  private String _label;

  private MPApiCustomTimerBeacon _beacon;
  private static final String LOG_TAG = "MPConfigTimer";

  public MPConfigTimer(String jsonDataString) {
    initWithJson(jsonDataString);
  }

  /**
   * Absent keys give a null name, type or label and an index of 0. A null string returns at once,
   * so the fields and flags keep their earlier values.
   */
  public void initWithJson(String jsonDataString) {

    if ( jsonDataString == null ) {
      return;
    }

    JSONObject jsonData;
    try {
      jsonData = new JSONObject(jsonDataString);

      _name = jsonData.has("name") ? jsonData.getString("name") : null;
      _index = jsonData.has("index") ? jsonData.getInt("index") : 0;
      _type = jsonData.has("type") ? jsonData.getString("type") : null;
      _label = jsonData.has("label") ? jsonData.getString("label") : null;

    } catch (JSONException e) {
      // Fields assigned before the exception keep their new values and the rest keep their old
      // ones. Execution still falls through to clear both flags.
      MPLog.warn(LOG_TAG, "JSONException from initWithJson", e);
    }

    // Reparsing a timer whose responders were marked injected resets it to not injected.
    _hasStartTimerResponderInjected = false;
    _hasEndTimerResponderInjected = false;
  }

  @Override
  public String toString() {

    String startTimerResponderInjected = _hasStartTimerResponderInjected ? "YES" : "NO";
    String endTimerResponderInjected = _hasEndTimerResponderInjected ? "YES" : "NO";

    String timerString = "[MPConfigTimer: hasStartTimerResponderInjected " + startTimerResponderInjected +
            "hasEndTimerResponderInjected " + endTimerResponderInjected +
            ", beacon= " + _beacon +
            ", name= " + _name +
            ", index= " + _index +
            ", type= " + _type +
            ", label= " + _label + "]";
    return timerString;
  }

  @Override
  public int hashCode() {
    // Index is left out. This still agrees with equals, because equal timers always match on name,
    // type and label; timers that differ only in index simply share a hash.
    return Arrays.hashCode(new Object[]{_name, _type, _label});
  }

  public boolean isEqualToTimer(MPConfigTimer timer) {
    if ( timer == null ) {
      return false;
    }

    boolean haveEqualIndex = _index == timer.getIndex();
    // Two null names count as equal, while a null name never matches a non-null one; types and
    // labels follow the same rule.
    boolean haveEqualNames = (_name == null && timer.getName() == null) || (_name != null && _name.equals(timer.getName()));
    boolean haveEqualTypes = (_type == null && timer.getType() == null) || (_type != null && _type.equals(timer.getType()));
    boolean haveEqualLabels = (_label == null && timer.getLabel() == null) || (_label != null && _label.equals(timer.getLabel()));

    if ( haveEqualIndex && haveEqualNames && haveEqualTypes && haveEqualLabels ) {
     return true;
    }

    return false;
  }

  @Override
  public boolean equals(Object object) {
    // A null argument fails instanceof, so equals(null) returns false without reaching
    // isEqualToTimer.
    if (object instanceof MPConfigTimer) {
      return isEqualToTimer((MPConfigTimer)object);
    }

    return false;
  }

  public boolean hasStartTimerResponderInjected() {
    return _hasStartTimerResponderInjected;
  }

  public void setHasStartTimerResponderInjected(boolean hasStartTimerResponderInjected) {
    _hasStartTimerResponderInjected = hasStartTimerResponderInjected;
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
   * The beacon plays no part in equals or hashCode, so replacing it leaves a timer's identity in
   * collections unchanged.
   */
  public void setBeacon(MPApiCustomTimerBeacon beacon) {
    _beacon = beacon;
  }

}
