/*
 * Holds one dimension definition read from a JSON string, plus beacon-sent and responder-injected
 * flags that start false. Missing keys leave name, type, label, data type and page group null and
 * index 0. Equality compares index and all five string fields with null-safe checks but ignores
 * the flags; hashCode uses the string fields only, so equal objects always hash alike.
 */
package com.dalnonex.mpulse.core.config;

import com.dalnonex.mpulse.core.MPLog;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class MPConfigDimension
{
    private String _name;
    private int _index;
    private String _type;
    private String _label;
    private String _dataType;
    private String _pageGroup;
    
    private boolean _hasResponderInjected;                                        // Defaults to false
    private boolean _beaconSent;                                                    // Defaults to false
    
    public final static int MAX = 10;
    
    private static final String LOG_TAG = "MPConfigDimension";

    public MPConfigDimension(String jsonDataString)
    {
        initWithJson(jsonDataString);
    }
    
    /**
     * A null string returns at once, leaving every field at its default. On a JSON error, fields
     * read before the failing key keep their values: {"name":"a","index":"x"} makes getInt throw,
     * leaving name 'a', index 0 and the rest null.
     */
    private void initWithJson(String jsonDataString)
    {
        if (jsonDataString == null)
        {
            return;
        }
        
        try
        {
            JSONObject jsonData = new JSONObject(jsonDataString);
            _name = jsonData.has("name")? jsonData.getString("name"): null;
            _index = jsonData.has("index")? jsonData.getInt("index"): 0;
            _type = jsonData.has("type")? jsonData.getString("type"): null;
            _label = jsonData.has("label")? jsonData.getString("label"): null;
            _dataType = jsonData.has("dataType")? jsonData.getString("dataType"): null;
            // Unlike the other keys, it is only assigned when present; on a new object the outcome
            // is the same null.
            if(jsonData.has("pageGroup"))
            {
                 _pageGroup = jsonData.getString("pageGroup");
            }

        }
        catch (JSONException e)
        {
            MPLog.warn(LOG_TAG, "JSONException from initWithJson", e);
        }
        
        _hasResponderInjected = false;
        _beaconSent = false;
    }
    
    /**
     * Includes the beacon-sent flag, which equality ignores, so two equal dimensions can print
     * differently.
     */
    public String toString()
    {
        String beaconStatus = this._beaconSent ? "YES" : "NO";
        
        String dimensionString = "[MPConfigDimension: beacon sent " + beaconStatus + ", pageGroup= " + _pageGroup + ", name= " + _name + ", index= " + _index + ", type= " + _type + ", label= " + _label + ", dataType= " + _dataType + "]";
        
        return dimensionString;
    }
    
    /**
     * Leaves out index: equal dimensions still hash alike, and ones that differ only in index
     * share a bucket.
     */
    public int hashCode()
    {
        return Arrays.hashCode(new Object[]{_name, _type, _label, _dataType, _pageGroup});
    }
    
    /**
     * A null argument gives false; two null strings count as equal, a null and a non-null do not.
     */
    public boolean isEqualToDimension(MPConfigDimension dimension)
    {
        if (dimension == null)
        {
            return false;
        }
        
        final boolean haveEqualIndex = _index == dimension.getIndex();
        final boolean haveEqualNames = (_name == null && dimension.getName() == null || _name != null && _name.equals(dimension.getName()));
        final boolean haveEqualTypes = (_type == null && dimension.getType() == null || _type != null && _type.equals(dimension.getType()));
        final boolean haveEqualLabels = (_label == null && dimension.getLabel() == null || _label != null && _label.equals(dimension.getLabel()));
        final boolean haveEqualDataTypes = (_dataType == null && dimension.getDataType() == null || _dataType != null && _dataType.equals(dimension.getDataType()));
        final boolean haveEqualPageGroups = (_pageGroup == null && dimension.getPageGroup() == null || _pageGroup != null && _pageGroup.equals(dimension.getPageGroup()));
        
        return haveEqualIndex && haveEqualNames && haveEqualTypes && haveEqualLabels && haveEqualDataTypes && haveEqualPageGroups;
    }
    
    @Override
    public boolean equals(Object object)
    {
        if (object instanceof MPConfigDimension)
        {
            return isEqualToDimension((MPConfigDimension) object);
        }
        
        return false;
    }
    
    public String getName()
    {
        return _name;
    }
    
    public int getIndex()
    {
        return _index;
    }
    
    public String getType()
    {
        return _type;
    }
    
    public String getLabel()
    {
        return _label;
    }
    
    public String getPageGroup()
    {
        return _pageGroup;
    }
    
    /**
     * Not part of equality or hashCode, so it can change while the object sits in a hash set.
     */
    public void setBeaconSent(boolean sent)
    {
        _beaconSent = sent;
    }
    
    public boolean getBeaconSent()
    {
        return _beaconSent;
    }
    
    public boolean hasResponderInjected()
    {
        return _hasResponderInjected;
    }

    public void setHasResponderInjected(boolean hasResponderInjected) {
        this._hasResponderInjected = hasResponderInjected;
    }

    public String getDataType(){
        return this._dataType;
    }
}
