/*
 * Parses one custom dimension from a JSON object string into six fields. It also keeps two runtime
 * flags, responder injected and beacon sent, which start false and which
 * MPConfigPageParams.deepCopy carries from an old equal dimension to its replacement. Equality
 * compares the index and the five strings, and two nulls count as equal. The hash leaves out the
 * index, so equal objects still hash alike. Parse errors are logged and never thrown.
 */
package com.dalnonex.mpulse.android.config;

import com.dalnonex.mpulse.android.MPLog;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class MPConfigDimension {

    private String _name;
    private int _index;
    private String _type;
    private String _label;
    private String _dataType;
    private String _pageGroup;

    private boolean _hasResponderInjected;
    private boolean _beaconSent;

    public static final int MAX = 10;

    private static final String LOG_TAG = "MPConfigDimension";

    public MPConfigDimension(String jsonDataString) {
        initWithJson(jsonDataString);
    }

    /**
     * A null string returns at once and leaves every field at its default: null strings, index 0
     * and both flags false.
     */
    private void initWithJson(String jsonDataString) {
        if (jsonDataString == null) {
            return;
        }
        // Keys are read in order, so if one fails the names before it keep their values and later
        // fields stay null. For example, an index of "abc" that getInt rejects keeps the name
        // already read, while type, label, dataType and pageGroup stay null.
        try {

            JSONObject jsonData = new JSONObject(jsonDataString);

            _name = (jsonData.has("name") ? jsonData.getString("name") : null);
            // A missing index reads as 0, so it matches an explicit index of 0 in
            // isEqualToDimension.
            _index = (jsonData.has("index") ? jsonData.getInt("index") : 0);
            _type = (jsonData.has("type") ? jsonData.getString("type") : null);
            _label = (jsonData.has("label") ? jsonData.getString("label") : null);
            _dataType = (jsonData.has("dataType") ? jsonData.getString("dataType") : null);
            if (jsonData.has("pageGroup")) {
                _pageGroup = jsonData.getString("pageGroup");
            }

        } catch (JSONException ex) {
            MPLog.warn(LOG_TAG, "JSONException from initWithJson", ex);
        }
        // These lines run whether or not the parse failed.
        _hasResponderInjected = false;
        _beaconSent = false;
    }

    @Override
    public String toString() {
        // Shows only the beacon-sent flag; hasResponderInjected is not printed.
        String res = _beaconSent ? "YES" : "NO";
        StringBuilder builder = new StringBuilder();
        builder.append("[MPConfigDimension: ");
        builder.append("beacon sent ").append(res);
        builder.append(", pageGroup= ").append(_pageGroup);
        builder.append(", name= ").append(_name);
        builder.append(", index= ").append(_index);
        builder.append(", type= ").append(_type);
        builder.append(", label= ").append(_label);
        builder.append(", dataType= ").append(_dataType);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Two dimensions that differ only in index share a hash but are unequal, which hash-based maps
     * and sets allow.
     */
    @Override
    public int hashCode() {
        // index and the injected/sent state are not part of the hash.
        return Arrays.hashCode(new Object[] {
                _name, _type, _label, _dataType, _pageGroup
        });
    }

    /**
     * Each string pair matches when both are null or when equals() holds, so a null does not match
     * an empty string.
     */
    public boolean isEqualToDimension(MPConfigDimension that) {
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
        boolean haveEqualPageGroups = (this._pageGroup == null && that.getPageGroup() == null) ||
                (this._pageGroup != null && this._pageGroup.equals(that.getPageGroup()));

        return (haveEqualIndex && haveEqualNames && haveEqualTypes && haveEqualLabels
                && haveEqualDataTypes && haveEqualPageGroups);
    }

    @Override
    public boolean equals(Object thatObject) {
        // instanceof is false for null and for other types, so both compare unequal.
        if (thatObject instanceof MPConfigDimension) {
            return isEqualToDimension((MPConfigDimension) thatObject);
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

    public String getPageGroup() {
        return _pageGroup;
    }

    /**
     * MPConfigPageParams.deepCopy calls this to carry the flag over from an equal old dimension.
     */
    public void setBeaconSent(boolean beaconSent) {
        _beaconSent = beaconSent;
    }

    public boolean getBeaconSent() {
        return _beaconSent;
    }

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
