/*
 * Parses one custom metric from a JSON object string into a name, index, type, label and data
 * type. It also holds two runtime flags, responder injected and beacon sent, which
 * MPConfigPageParams.deepCopy moves from an old equal metric to its replacement. Equality needs
 * the same index and the same four strings, and two nulls count as equal. The hash omits the
 * index, which keeps it consistent with equals.
 */
package com.dalnonex.mpulse.android.config;

import com.dalnonex.mpulse.android.MPLog;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class MPConfigMetric {

    private String _name;
    private int _index;
    private String _type;
    private String _label;
    private String _dataType;

    private boolean _hasResponderInjected;
    private boolean _beaconSent;

    private static final String LOG_TAG = "MPConfigMetric";

    public MPConfigMetric(String jsonDataString) {
        initWithJson(jsonDataString);
    }

    /**
     * A null string returns before anything is set, so the metric keeps null strings, index 0 and
     * false flags.
     */
    private void initWithJson(String jsonDataString) {
        if (jsonDataString == null) {
            return;
        }
        // A malformed string, or a key whose value has the wrong type, is logged. Fields set
        // before the failing key keep their values and the rest keep their defaults.
        try {

            JSONObject jsonData = new JSONObject(jsonDataString);

            _name = (jsonData.has("name") ? jsonData.getString("name") : null);
            // An absent index becomes 0 and cannot be told apart from an explicit 0.
            _index = (jsonData.has("index") ? jsonData.getInt("index") : 0);
            _type = (jsonData.has("type") ? jsonData.getString("type") : null);
            _label = (jsonData.has("label") ? jsonData.getString("label") : null);
            _dataType = (jsonData.has("dataType") ? jsonData.getString("dataType") : null);

        } catch (JSONException ex) {
            MPLog.warn(LOG_TAG, "JSONException from initWithJson", ex);
        }
        // These lines run after a logged parse failure too.
        _hasResponderInjected = false;
        _beaconSent = false;
    }

    @Override
    public String toString() {
        String res = _beaconSent ? "YES" : "NO";
        StringBuilder builder = new StringBuilder();
        builder.append("[MPConfigMetric: ");
        builder.append("beacon sent ").append(res);
        builder.append(", name= ").append(_name);
        builder.append(", index= ").append(_index);
        builder.append(", type= ").append(_type);
        builder.append(", label= ").append(_label);
        builder.append(", dataType= ").append(_dataType);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public int hashCode() {
        // index and the injected/sent state are not part of the hash.
        return Arrays.hashCode(new Object[] {
                _name, _type, _label, _dataType});
    }

    /**
     * Two metrics with the same strings but indexes 1 and 2 are unequal here, even though their
     * hashes match.
     */
    public boolean isEqualToMetric(MPConfigMetric that) {
        if (that == null) {
            return false;
        }

        boolean haveEqualIndex = this._index == that.getIndex();
        boolean haveEqualNames = (this._name == null && that.getName() == null) ||
                (this._name != null && this._name.equals(that.getName()));
        boolean haveEqualTypes = (this._type == null && that.getType() == null) ||
                (this._type != null && this._type.equals(that.getType()));
        boolean haveEqualLabels = (this._label == null && that.getLabel() == null) ||
                (this._label != null && this._label.equals(that.getLabel()));
        boolean haveEqualDataTypes = (this._dataType == null && that.getDataType() == null) ||
                (this._dataType != null && this._dataType.equals(that.getDataType()));

        return (haveEqualIndex && haveEqualNames && haveEqualTypes && haveEqualLabels
                && haveEqualDataTypes);
    }

    @Override
    public boolean equals(Object thatObject) {
        // The instanceof test rejects null and objects of other types.
        if (thatObject instanceof MPConfigMetric) {
            return isEqualToMetric((MPConfigMetric) thatObject);
        }
        return false;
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

    /**
     * deepCopy sets this from an equal old metric, so a metric already marked as sent keeps that
     * state when the config lists are replaced.
     */
    public void setBeaconSent(boolean beaconSent) {
        _beaconSent = beaconSent;
    }

    public boolean getBeaconSent() {
        return _beaconSent;
    }

    /**
     * Starts false; after that, only the setter below changes it.
     */
    public boolean hasResponderInjected() {
        return _hasResponderInjected;
    }

    public void setHasResponderInjected(boolean hasResponderInjected) {
        _hasResponderInjected = hasResponderInjected;
    }

    public String getDataType() {
        return _dataType;
    }

}
