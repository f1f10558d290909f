/*
 * Parses one page group from a JSON object string into a name, index, type and label. It also
 * carries two values the JSON never supplies: a responder-injected flag and a page group value
 * that is set from outside. Equality needs the same index and the same three strings, while the
 * hash uses only the strings. MPConfigPageParams.deepCopy moves both carried values onto an equal
 * replacement.
 */
package com.dalnonex.mpulse.android.config;

import com.dalnonex.mpulse.android.MPLog;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class MPConfigPageGroup {

    private String _name;
    private int _index;
    private String _type;
    private String _label;
    private String _pageGroupValue;

    private boolean _hasResponderInjected;

    private static final String LOG_TAG = "MPConfigPageGroup";

    public MPConfigPageGroup(String jsonDataString) {
        initWithJson(jsonDataString);
    }

    /**
     * Public, so it can run again on a live object. New JSON overwrites the four parsed fields and
     * resets the flag but keeps the page group value; a null string changes nothing.
     */
    public void initWithJson(String jsonDataString) {
        if (jsonDataString == null) {
            return;
        }
        // A parse error is logged. Keys read before the failing one are updated, and the rest keep
        // what they held.
        try {

            JSONObject jsonData = new JSONObject(jsonDataString);

            _name = (jsonData.has("name") ? jsonData.getString("name") : null);
            _index = (jsonData.has("index") ? jsonData.getInt("index") : 0);
            _type = (jsonData.has("type") ? jsonData.getString("type") : null);
            _label = (jsonData.has("label") ? jsonData.getString("label") : null);

        } catch (JSONException ex) {
            MPLog.warn(LOG_TAG, "JSONException from initWithJson", ex);
        }
        _hasResponderInjected = false;
    }

    @Override
    public String toString() {
        // Unlike the metric and dimension classes, this prints the responder-injected flag.
        String res = _hasResponderInjected ? "YES" : "NO";
        StringBuilder builder = new StringBuilder();
        builder.append("[MPConfigPageGroup: ");
        builder.append("hasResponderInjected=").append(res);
        builder.append(", pageGroupValue= ").append(_pageGroupValue);
        builder.append(", name= ").append(_name);
        builder.append(", index= ").append(_index);
        builder.append(", type= ").append(_type);
        builder.append(", label= ").append(_label);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public int hashCode() {
        // The index is left out, so page groups that differ only in index hash alike but stay
        // unequal.
        return Arrays.hashCode(new Object[] {
                _name, _type, _label
        });
    }

    public boolean isEqualToPageGroup(MPConfigPageGroup that) {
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

        return (haveEqualIndex && haveEqualNames && haveEqualTypes && haveEqualLabels);
    }

    @Override
    public boolean equals(Object thatObject) {
        // null and objects that are not page groups fall through to false.
        if (thatObject instanceof MPConfigPageGroup) {
            return isEqualToPageGroup((MPConfigPageGroup) thatObject);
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

    public String getPageGroupValue() {
        return _pageGroupValue;
    }

    /**
     * Nothing in this class sets the value itself; it stays null until this setter runs.
     */
    public void setPageGroupValue(String pageGroupValue) {
        _pageGroupValue = pageGroupValue;
    }

    public boolean hasResponderInjected() {
        return _hasResponderInjected;
    }

    public void setHasResponderInjected(boolean hasResponderInjected) {
        _hasResponderInjected = hasResponderInjected;
    }

}
