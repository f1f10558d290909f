/*
 * Collects caller-chosen options for actions and monitoring: action timeout and collection
 * behavior, an action resource limit, action name, view group, A/B test, custom dimensions, the
 * network request filter option, blacklist and whitelist filter maps, and query-string stripping.
 * Every field starts null, so a null from a getter marks an option that was not set or was set to
 * null. Some setters apply rules: a null collection behavior becomes WAIT, and a zero timeout also
 * forces WAIT. The filter option uses the enum from MPConfigPageParams, and three shorthand
 * methods set it to ALL, MATCH or NONE.
 */
package com.dalnonex.mpulse.core.config;

import com.dalnonex.mpulse.core.config.MPConfigPageParams.NetworkRequestFilterOptions;
import com.dalnonex.mpulse.core.filter.MPFilter;

import java.util.HashMap;
import java.util.Map;

public class MPulseSettings {

	/**
	 * WAIT makes shouldWaitForStop return true, and TIMEOUT makes shouldTimeoutForStop return
	 * true.
	 */
	public enum ActionCollectionBehavior {
		WAIT,
		TIMEOUT;
	}

    private static String LOG_TAG = "MPulseSettings";

	/**
	 * Boxed types let null stand for "not set", which a primitive field could not express.
	 */
	private Long _actionTimeout;
	private ActionCollectionBehavior _actionCollectionBehavior;
	private MPConfigPageParams.NetworkRequestFilterOptions _filterOptions;
	private Map<String, String> _customDimensions;
	private HashMap<String, MPFilter> _blacklistFilters;
	private HashMap<String, MPFilter> _whitelistFilters;
	private Integer _maxActionResources;
	private String _actionName;
	private String _viewGroup;
	private String _abTest;
	private Boolean _stripQueryString;

	public MPulseSettings() {
		super();

		_actionTimeout = null;
		_actionCollectionBehavior = null;
		_filterOptions = null;
		_actionName = null;
		_customDimensions = null;
		_blacklistFilters = null;
		_whitelistFilters = null;
		_viewGroup = null;
		_abTest = null;
		_maxActionResources = null;
		_stripQueryString = null;
	}

    public ActionCollectionBehavior getActionCollectionBehavior() {
        return _actionCollectionBehavior;
    }

    public void setActionCollectionBehavior(ActionCollectionBehavior actionCollectionBehavior) {
        // Null is mapped to WAIT, so the behavior is null only until a behavior is first set.
        if (actionCollectionBehavior == null) {
        	_actionCollectionBehavior = ActionCollectionBehavior.WAIT;
        } else {
        	_actionCollectionBehavior = actionCollectionBehavior;
        }
    }

    public Long getActionTimeout() {
        return _actionTimeout;
    }

	public void setActionTimeout(long actionTimeout) {
		// A timeout of 0 switches the behavior to WAIT. For example, setTimeoutForStop followed by
		// setActionTimeout(0) leaves WAIT with timeout 0. Nonzero values, negatives included,
		// leave the behavior alone and are stored as given.
		if (actionTimeout == 0) {
			this.setActionCollectionBehavior(ActionCollectionBehavior.WAIT);
		}
		_actionTimeout = actionTimeout;
	}

    public void setActionName(String actionName) {
    	_actionName = actionName;
    }

	public String getActionName() {
        return _actionName;
    }

	public void setViewGroup(String viewGroup) {
    	_viewGroup = viewGroup;
    }

	public String getViewGroup() {
        return _viewGroup;
    }

	public void setABTest(String abTest) {
    	_abTest = abTest;
    }

	public String getABTest() {
        return _abTest;
    }

    public void setCustomDimension(String dimensionName, String dimensionValue) {
        // The map is created on first use, so getCustomDimensions returns null until a dimension
        // is set. A repeated name replaces the earlier value.
        if (_customDimensions == null) {
			_customDimensions = new HashMap<String, String>();
        }

        _customDimensions.put(dimensionName, dimensionValue);
    }

    /**
     * Returns the held map itself, not a copy.
     */
    public Map<String, String> getCustomDimensions() {
        return _customDimensions;
    }

    /**
     * ALL, MATCH and NONE here are the same values MPConfigPageParams reads from the xhr key.
     */
    public void enableNetworkMonitoring() {
    	_filterOptions = NetworkRequestFilterOptions.ALL;
    }

    public void enableFilteredNetworkMonitoring() {
    	_filterOptions = NetworkRequestFilterOptions.MATCH;
    }

    public void disableNetworkMonitoring() {
    	_filterOptions = NetworkRequestFilterOptions.NONE;
    }

    public void setNetworkRequestFilterOptions(NetworkRequestFilterOptions option) {
        _filterOptions = option;
    }

    public NetworkRequestFilterOptions getNetworkRequestFilterOptions() {
        return _filterOptions;
    }

	/**
	 * Stores the caller's map itself, so later changes made through that reference are seen here.
	 */
	public void setBlacklistFilters(HashMap<String, MPFilter> filters) {
        _blacklistFilters = filters;
    }

    public HashMap<String, MPFilter> getBlacklistFilters() {
        return _blacklistFilters;
    }

    public void setWhitelistFilters(HashMap<String, MPFilter> filters) {
        _whitelistFilters = filters;
    }

    public HashMap<String, MPFilter> getWhitelistFilters() {
        return _whitelistFilters;
    }

    public Integer getActionMaxResources() {
    	return _maxActionResources;
    }

    /**
     * The primitive parameter means this setter cannot return the value to null once it is set.
     */
    public void setActionMaxResources(int maxResources) {
    	_maxActionResources = maxResources;
	}

	/**
     *  Returns TRUE if Action should wait for the stop.
     */
    public boolean shouldWaitForStop() {
    	// False when no behavior is set; with a null behavior, both this and shouldTimeoutForStop
    	// return false.
    	return (_actionCollectionBehavior == ActionCollectionBehavior.WAIT);
    }

    /**
     *  Returns TRUE if Action should timeout for the stop.
     */
    public boolean shouldTimeoutForStop() {
    	return (_actionCollectionBehavior == ActionCollectionBehavior.TIMEOUT);
    }

    public void setWaitForStop() {
    	_actionCollectionBehavior = ActionCollectionBehavior.WAIT;
    }

    public void setTimeoutForStop() {
    	_actionCollectionBehavior = ActionCollectionBehavior.TIMEOUT;
    }

    public Boolean stripQueryString() {
    	return _stripQueryString;
    }

    /**
     * As with the resource limit, the primitive parameter means that once this is set it cannot go
     * back to null.
     */
    public void setStripQueryString(boolean stripQueryString) {
    	_stripQueryString = stripQueryString;
	}

	@Override
    public String toString() {

		// An unset behavior or filter option prints as an empty string, while the other unset
		// fields print as null.
		String behavior = "";
		String filterOption = "";

		if (_actionCollectionBehavior != null) {
			if (_actionCollectionBehavior == ActionCollectionBehavior.WAIT) {
				behavior = "waitForStop";
			} else if (_actionCollectionBehavior == ActionCollectionBehavior.TIMEOUT) {
				behavior = "timeoutForStop";
			}
		}

		if (_filterOptions != null) {
			if (_filterOptions == NetworkRequestFilterOptions.ALL) {
				filterOption = "all";
			} else if (_filterOptions == NetworkRequestFilterOptions.MATCH) {
				filterOption = "match";
			} else if (_filterOptions == NetworkRequestFilterOptions.NONE) {
				filterOption = "none";
			}
		}

		return ("[" +  LOG_TAG + ": "
				+ "Behavior=" + behavior
				+ ", Timeout=" + String.valueOf(_actionTimeout)
				+ ", MaxResources=" + String.valueOf(_maxActionResources)
				+ ", ActionName=" + _actionName
				+ ", ViewGroup=" + _viewGroup
				+ ", abTest" + _abTest
				+ ", CustomDimensions=" + _customDimensions
				+ ", NetworkRequestFilter=" + filterOption
				+ ", StripQueryString=" + String.valueOf(_stripQueryString)
				+ "]");
	}
}
