/*
 * Parses one page-group entry from a JSON object string into name, index, type, label, an ignore
 * flag and up to two parameters, and carries a mutable flag for whether a responder has been
 * injected for it. The constructor delegates to initWithJson, which clears that flag after each
 * non-null parse. Equality, through equals and isEqualToPageGroup, compares only index, name, type
 * and label. A freshly parsed entry can therefore be matched against an older one and inherit its
 * injection flag.
 */
package com.dalnonex.mpulse.core.config;

import com.dalnonex.mpulse.core.MPLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MPConfigPageGroup {

    private String _name;
    private int    _index;
    private String _type;
    private String _label;
    /**
     * Holds only those of the keys parameter1 and parameter2 that are present. It stays null when
     * the input was null or when parsing failed before the map was created.
     */
    private Map<String, String> _pageGroupParameters;
    private boolean _hasResponderInjected;
    private boolean _shouldIgnore;

    private static final String LOG_TAG = "MPConfigPageGroup";

    public MPConfigPageGroup(String jsonDataString) {
        this.initWithJson(jsonDataString);
    }

    public void initWithJson(String jsonDataString) {

        // A null string leaves every field untouched, including the injection flag, so a new
        // instance keeps the Java defaults: null strings, index 0 and both flags false.
        if (jsonDataString == null) {
            return;
        }

        // A JSONException stops the remaining reads but keeps the fields already assigned. For
        // example, a non-numeric index after a valid name leaves the name set, while type, label
        // and ignore keep their earlier values.
        try {

            JSONObject jsonData = new JSONObject(jsonDataString);

            // Missing keys fall back to null, 0 or false rather than throwing; only a present
            // value that cannot be read as the requested type raises JSONException.
            _name = jsonData.has("name") ? jsonData.getString("name") : null;
            _index = jsonData.has("index") ? jsonData.getInt("index") : 0;
            _type = jsonData.has("type") ? jsonData.getString("type") : null;
            _label = jsonData.has("label") ? jsonData.getString("label") : null;
            _shouldIgnore = jsonData.has("ignore") ? jsonData.getBoolean("ignore") : false;

            _pageGroupParameters = new HashMap<String, String>();
            if (jsonData.has("parameter1")) {
                _pageGroupParameters.put("parameter1", jsonData.getString("parameter1"));
            }

            if (jsonData.has("parameter2")) {
                _pageGroupParameters.put("parameter2", jsonData.getString("parameter2"));
            }

        } catch (JSONException e) {
            MPLog.warn(LOG_TAG, "JSONException from initWithJson", e);
        }

        // Runs even after a caught parse error, so any non-null re-initialisation clears the
        // injection flag.
        _hasResponderInjected = false;
    }

    @Override
    public String toString() {
        String responderInjected = (_hasResponderInjected) ? "YES" : "NO";

        String pageGroupString = "[MPConfigPageGroup: "
                + "hasResponderInjected=" + responderInjected
                + ", name= " + _name
                + ", index= " + _index
                + ", type= " + _type
                + ", label= " + _label
                + "]";

        return pageGroupString;
    }

    @Override
    public int hashCode() {
        // Hashes name, type and label but not index. Objects equal under equals also share these
        // three fields, so equal objects still get equal hashes.
        return Arrays.hashCode(new Object[]{_name, _type, _label });
    }

    /**
     * Ignore differences in _shouldIgnore and _hasResponderInjected
     */
    public boolean isEqualToPageGroup(MPConfigPageGroup pageGroup) {
        if (pageGroup == null) {
            return false;
        }

        // Each string field matches when both sides are null or both are equal by String.equals.
        // For example, a null name against "home" is unequal.
        boolean haveEqualIndex = (_index == pageGroup.getIndex());
        boolean haveEqualNames = (
            (_name == null && pageGroup.getName() == null) ||
            (_name != null && _name.equals(pageGroup.getName()))
        );
        boolean haveEqualTypes = (
            (_type == null && pageGroup.getType() == null) ||
            (_type != null && _type.equals(pageGroup.getType()))
        );
        boolean haveEqualLabels = (
            (_label == null && pageGroup.getLabel() == null) ||
            (_label != null && _label.equals(pageGroup.getLabel()))
        );

        return (haveEqualIndex && haveEqualNames && haveEqualTypes && haveEqualLabels);
    }

    /**
     * Delegates so that collection lookups such as List.contains match on the same four fields.
     */
    @Override public boolean equals(Object o) {
        if (o instanceof MPConfigPageGroup) {
            return this.isEqualToPageGroup((MPConfigPageGroup)o);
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
     * Returns the held map itself, so changes made by the caller show up here.
     */
    public Map<String, String> getPageGroupParameters() {
        return _pageGroupParameters;
    }

    public boolean shouldIgnore() {
        return _shouldIgnore;
    }

    public void setPageGroupParameters(Map<String, String> pageGroupParameters) {
    	_pageGroupParameters = pageGroupParameters;
  	}

    public boolean hasResponderInjected() {
        return _hasResponderInjected;
    }

    /**
     * Set by callers once injection is done; deepCopy in MPConfigPageParams carries it over to a
     * matching reloaded entry.
     */
    public void setHasResponderInjected(boolean hasResponderInjected) {
        _hasResponderInjected = hasResponderInjected;
    }
}
