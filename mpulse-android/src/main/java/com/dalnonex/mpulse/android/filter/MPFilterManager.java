package com.dalnonex.mpulse.android.filter;

import com.dalnonex.mpulse.android.beacons.MPApiNetworkRequestBeacon;
import com.dalnonex.mpulse.core.MPLog;
import com.dalnonex.mpulse.core.beacons.MPBeacon;
import com.dalnonex.mpulse.core.config.MPConfigPageGroup;
import com.dalnonex.mpulse.core.config.MPConfigPageParams;
import com.dalnonex.mpulse.core.filter.MPFilter;
import com.dalnonex.mpulse.core.filter.MPFilterResult;
import com.dalnonex.mpulse.core.filter.MPulseFilterInstance;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns page-group configuration into entries in the inherited _blackListFilters,
 * _whiteListFilters and _viewGroupNameFilters lists.
 */
public class MPFilterManager extends com.dalnonex.mpulse.core.filter.MPFilterManager {
    private static final String LOG_TAG = "MPFilterManagerAndroid";
    
    /**
     * Captures one regex metacharacter, including backslash and slash. '*' is left out because
     * globPattern handles it.
     */
    private static final Pattern specialCharsPattern = Pattern.compile("([.+?\\^=!:${}\\(\\)|\\[\\]\\\\/\\\\])");
    private static final Pattern globPattern = Pattern.compile("([*])");
    /**
     * In replacement syntax this is a literal backslash followed by group 1. Example: "a.b"
     * becomes "a\.b".
     */
    private static final String specialCharReplace = "\\\\$1"; // prefix with backslash, escape others if necessary
    /**
     * Example: "a*b" becomes "a.*?b".
     */
    private static final String globReplace = ".*?"; // reluctant match
    
    public void consumePageParams(MPConfigPageParams page) {        
        MPLog.debug(LOG_TAG, "Consuming MPConfigPageParams: " + page);
        List<MPConfigPageGroup> viewPageGroups = page.getPageGroups();
        // ALL names view groups from every page group and also blacklists ignored ones. MATCH
        // whitelists every page group. NONE blacklists all network request beacons. Any other
        // option adds nothing.
        if (page.getNetworkRequestFilterOptions() == MPConfigPageParams.NetworkRequestFilterOptions.ALL) { 
            for (MPConfigPageGroup pageGroup : viewPageGroups) { 
                if (pageGroup.shouldIgnore()) {
                    // Not an else branch, so an ignored group is also used for view-group naming.
                    addPageGroupFilter(pageGroup, _blackListFilters);
                }
                addPageGroupFilter(pageGroup, _viewGroupNameFilters);
            } 
        }
        else if (page.getNetworkRequestFilterOptions() == MPConfigPageParams.NetworkRequestFilterOptions.MATCH) {
            for (MPConfigPageGroup pageGroup : viewPageGroups) {
                addPageGroupFilter(pageGroup, _whiteListFilters); 
            } 
        }
        else if (page.getNetworkRequestFilterOptions() == MPConfigPageParams.NetworkRequestFilterOptions.NONE) {
            // add a No-Filter with CallableFilterMatcher that grabs the
            // MPApiNetworkRequestBeacon
            CallableFilterMatcher genericMatcher = new CallableFilterMatcher() {
                @Override
                public MPFilterResult call(MPBeacon beacon, MPPatternFilterGeneric patternFilterGeneric) {
                    MPFilterResult filterResult = new MPFilterResult();

                    if (beacon != null && beacon instanceof MPApiNetworkRequestBeacon) {
                        filterResult.setMatched(true); // ALL Black-Listed Network Requests
                    }

                    return filterResult;
                }
            };
            // create filter which filters all Network Requests
            addBlackListFilter("No-MPApiNetworkRequestBeacon-Filter", new MPPatternFilterGeneric("No-MPApiNetworkRequestBeacon-Filter", "", null, genericMatcher), false);
        }
    }
    
    /**
     * Builds filter for pageGroup and add to filters
     * 
     * @param pageGroup
     * @param filters
     */
    private void addPageGroupFilter(MPConfigPageGroup pageGroup, List<MPulseFilterInstance> filters) {
        // Example: type "Regexp", index 3, name "Home" gives "Regexp_3-Home".
        String filterName = pageGroup.getType()+ "_" + pageGroup.getIndex() + "-" + pageGroup.getName(); 
        Map<String, String> pageGroupParameters = pageGroup.getPageGroupParameters();
        // parameter1 is used as a regex verbatim and parameter2 as the view-group replacement.
        // Unknown types add no filter.
        if (pageGroup.getType().equals("Regexp") || pageGroup.getType().equals("URLPattern")) {
            MPFilter filter = buildRegexFilter(pageGroupParameters.get("parameter1"), pageGroupParameters.get("parameter2"));
            MPulseFilterInstance filterObject = new MPulseFilterInstance(filterName, filter);
            // add filter instance to passed in filters list
            filters.add(filterObject);
        }
        else if (pageGroup.getType().equals("URLSubstringEndOfText")) {
            // parameter1 is a literal URL prefix, where '*' acts as a glob.
            MPPatternFilter filter = buildSubstringRegexEndOfTextFilter(pageGroupParameters.get("parameter1")); 
            MPulseFilterInstance filterObject = new MPulseFilterInstance(filterName, filter);
            // add filter instance to passed in filters list
            filters.add(filterObject);
        }
        else if (pageGroup.getType().equals("URLSubstringTrailingText")) {
            // parameter1 is the prefix and parameter2 the suffix, both escaped the same way.
            MPPatternFilter filter = buildSubstringRegexTrailingFilter(pageGroupParameters.get("parameter1"), pageGroupParameters.get("parameter2"));
            MPulseFilterInstance filterObject = new MPulseFilterInstance(filterName, filter);
            // add filter instance to passed in filters list
            filters.add(filterObject);
        }
    }

    /**
     * Adds a view group filter built from a regular expression and a view group name.
     * 
     * @param filterName
     * @param pattern
     * @param group
     */
    public void addViewGroupFilter(String filterName, String pattern, String group) {
        // pattern is used unescaped. group may refer to capture groups such as $1.
        addViewGroupFilter(filterName, buildRegexFilter(pattern, group));
    }
    
    /**
     * Adds an existing filter, including anonymous or external filter code,
     * as a view group filter.
     * 
     * @param filterName
     * @param filter
     */
    public void addViewGroupFilter(String filterName, MPFilter filter) {
        MPulseFilterInstance filterObject = new MPulseFilterInstance(filterName, filter);
        // add filter to _viewGroupNameFilters
        _viewGroupNameFilters.add(filterObject);
    }
    
    public void addBlackListURLFilter(String filterName, MPUrlFilter urlFilter) {
        addUrlFilter(filterName, urlFilter, _blackListFilters);
    }
    
    public void addWhiteListURLFilter(String filterName, MPUrlFilter urlFilter) {
        addUrlFilter(filterName, urlFilter, _whiteListFilters);
    }
    
    /**
     * Wrapper allows defining high-level filters which operate against URL 
     * corresponding to MPApiNetworkRequestBeacon, regardless of the filter 
     * implementation
     * 
     * @param filterName
     * @param urlFilter
     * @param filters
     */
    private void addUrlFilter(String filterName, MPUrlFilter urlFilter,List<MPulseFilterInstance> filters) {
                
        // build MPUrlWrappingFilter
        MPWrappingFilter urlWrappingFilter = new MPWrappingFilter() {
            MPUrlFilter _filter;
            String LOG_TAG = "MPUrlWrappingFilter";
            
            // Only MPApiNetworkRequestBeacon URLs reach the wrapped filter. Other beacons and any
            // exception give the default unmatched result.
            public MPFilterResult match(MPBeacon beacon) {
                MPFilterResult urlFilterResult = new MPFilterResult();
                try {
                    if (beacon != null && beacon instanceof MPApiNetworkRequestBeacon) {
                        MPApiNetworkRequestBeacon networkRequest = (MPApiNetworkRequestBeacon)beacon;
                        return _filter.match(networkRequest.getUrl());
                    }
                } catch (Exception e) {
                    MPLog.error(LOG_TAG, "Running wrapped filter failed, returning false for match...", e);
                }  
                return urlFilterResult;
            }

            @Override
            public void setFilter(MPUrlFilter filter_) {
                _filter = filter_;
            }

            @Override
            public void setFilters(MPFilter[] filters) { }
            
        };
        // match dereferences _filter, so it is set before the instance is registered.
        urlWrappingFilter.setFilter(urlFilter);
        
        MPulseFilterInstance filterObject = new MPulseFilterInstance(filterName, urlWrappingFilter);                   
        // add filter instance to passed in filters list
        filters.add(filterObject);
    }
    
    /**
     * Matching URLPatterns to page names, it handles the special cases where users define
     * patterns via URLSubstring (Rename Page dialog). The URL must start with the pattern;
     * the text following it becomes the view group.
     *  
     * @param pattern
     * @return MPPatternFilter
     */
    private MPPatternFilter buildSubstringRegexEndOfTextFilter(String pattern) {
        // URL must start with the escaped pattern, capture the remainder (.*)
        final String endOfURLRegex = "^" + MPFilterManager.pattern2RegExSpecialCharsOnly(pattern) + "(.*)$";
        
        // Example: prefix "api/v1/" gives "^api\/v1\/(.*)$". For URL "api/v1/users" the view group
        // is "users".
        CallableFilterMatcher genericMatcher = new CallableFilterMatcher() {
            @Override
            public MPFilterResult call(MPBeacon beacon, MPPatternFilterGeneric patternFilterGeneric) {

                MPFilterResult filterResult = new MPFilterResult();
                if (beacon != null && beacon instanceof MPApiNetworkRequestBeacon) {
                    MPApiNetworkRequestBeacon networkRequestBeacon = (MPApiNetworkRequestBeacon) beacon;
                    try {
                        String url = networkRequestBeacon.getUrl();
                        // String.matches requires the whole URL to match.
                        if (!url.matches(patternFilterGeneric.getPattern()))
                            return filterResult;
                        // Set before extraction, so a later failure still reports a match without
                        // a view group.
                        filterResult.setMatched(true);
                        // pattern is already a full regular expression
                        // so use it here to locate view group
                        Pattern regEx = Pattern.compile(patternFilterGeneric.getPattern());
                        Matcher urlMatcher = regEx.matcher(url);
                        int groups = urlMatcher.groupCount();
                        // find succeeds whenever matches did, since the same pattern is used.
                        // Group 1 is the text after the prefix.
                        if (groups > 0 && urlMatcher.find()) {
                            // extract match from url
                            String vg = urlMatcher.group(1);
                            filterResult.setViewGroup(vg);
                        }

                    } catch (Exception e) {
                        MPLog.error("SubstringRegexEndOfTextFilter", "An error occured during matching filter. - " + e.getMessage());
                    }
                }

                return filterResult;
            }
        };
        
        return new MPPatternFilterGeneric("SubstringRegexEndOfTextFilter", endOfURLRegex, null, genericMatcher);
    }
    
    /**
     * Matching URLPatterns to page names, it handles the special cases where users define
     * patterns via URLSubstringTrailingText (Rename Page dialog).
     * Examples:
     *  Prefix: foo/bar/baz/
     *  Suffix: .jsp
     *  
     * @param prefix
     * @param suffix
     * @return MPFilter
     */
    private MPPatternFilter buildSubstringRegexTrailingFilter(String prefix, String suffix) {
        // match any url starting with prefix and ending with suffix, capture the text in between
        final String trailingTextRegex = "^" + pattern2RegExSpecialCharsOnly(prefix) + "(.*)" + pattern2RegExSpecialCharsOnly(suffix) + "$"; 
        
        // Example: prefix "foo/bar/baz/" and suffix ".jsp" give "^foo\/bar\/baz\/(.*)\.jsp$".
        // "foo/bar/baz/login.jsp" yields view group "login". No exception is caught here.
        CallableFilterMatcher genericMatcher = new CallableFilterMatcher() {
            @Override
            public MPFilterResult call(MPBeacon beacon, MPPatternFilterGeneric patternFilterGeneric) {

                MPFilterResult filterResult = new MPFilterResult();
                if (beacon != null && beacon instanceof MPApiNetworkRequestBeacon) {
                    MPApiNetworkRequestBeacon networkRequestBeacon = (MPApiNetworkRequestBeacon) beacon;
                    
                    String url = networkRequestBeacon.getUrl();
                    if (!url.matches(patternFilterGeneric.getPattern()))
                        return filterResult;
                    filterResult.setMatched(true);
                    // pattern is already a full regular expression
                    // so use it here to locate view group
                    Pattern regEx = Pattern.compile(patternFilterGeneric.getPattern());
                    Matcher urlMatcher = regEx.matcher(url);
                    int groups = urlMatcher.groupCount();
                    if (groups > 0 && urlMatcher.find()) {
                        // extract match from url
                        String vg = urlMatcher.group(1);
                        filterResult.setViewGroup(vg);
                    }
                }

                return filterResult;
            }
        };
        
        return new MPPatternFilterGeneric("SubstringRegexTrailingFilter", trailingTextRegex, null, genericMatcher);
    }
    
    /**
     * Filters for generating the regex from the "Rename Page" regexp,
     * it handles asterisk along with other special regex characters
     * 
     * @param regEx
     * @param viewGroupName
     * @return
     */
    private MPFilter buildRegexFilter(final String regEx, String viewGroupName) {
        
        // compose callable filter
        CallableFilterMatcher genericMatcher = new CallableFilterMatcher() {
            @Override
            public MPFilterResult call(MPBeacon beacon, MPPatternFilterGeneric patternFilterGeneric) {

                MPFilterResult filterResult = new MPFilterResult();
                if (beacon != null && beacon instanceof MPApiNetworkRequestBeacon) {
                    MPApiNetworkRequestBeacon networkRequestBeacon = (MPApiNetworkRequestBeacon) beacon;
                   
                    String url = networkRequestBeacon.getUrl();
                    // The configured regex must match the whole URL.
                    if (!url.matches(patternFilterGeneric.getPattern()))
                        return filterResult;
                    filterResult.setMatched(true);
                    // pattern is already a full regular expression
                    // so use it here to locate view group
                    Pattern regEx = Pattern.compile(patternFilterGeneric.getPattern());
                    Matcher urlMatcher = regEx.matcher(url);
                    int groups = urlMatcher.groupCount();
                    // replaceAll expands $n references in the view-group template. Example: regex
                    // "^/item/(\d+)$", view group "Item $1" and URL "/item/42" give "Item 42".
                    if (groups > 0) {
                        // extract match(es) from url
                        String vg = urlMatcher.replaceAll(patternFilterGeneric.getViewGroup());
                        filterResult.setViewGroup(vg);
                    } else { // use the configured view group name
                        filterResult.setViewGroup(patternFilterGeneric.getViewGroup());
                    }
                }

                return filterResult;
            }
        };
        
        // regEx is used verbatim. Unlike the substring filters, it is not escaped.
        return new MPPatternFilterGeneric("RegExFilter", regEx, viewGroupName, genericMatcher);
    }
    
    /**
     * Convert a pattern to a Perl matching pattern replacing * with .*?, escaping special chars
     * 
     * @param pattern, glob pattern string
     * @return String, Java.Perl matching pattern
     */
    public static String pattern2RegEx(String pattern) {
        // escape characters and replace * with .*?
        try {
            // Escaping runs before glob replacement. The reverse order would escape the '.' and
            // '?' of the inserted ".*?". Example: "*.jsp" ends as "^.*?\.jsp$".
            pattern = specialCharsPattern.matcher(pattern).replaceAll(specialCharReplace);
            pattern = globPattern.matcher(pattern).replaceAll(globReplace);
        } catch (Exception e) {
            MPLog.error(LOG_TAG, "Converting Pattern to a RegEx failed for pattern: " + pattern);
            // On failure the pattern is returned as it stood, without anchors.
            return pattern;
        }
        pattern = "^" + pattern + "$"; // expect to match entire thing
        
        try { // verify regEx
            // Validation only logs. An invalid pattern is still returned.
            Pattern.compile(pattern);
        } catch (Exception e) {
            MPLog.debug(LOG_TAG, "Failed to instantiate Regular Expression Instance based on pattern '" + pattern + "' passed in:" + e.getMessage());

        }
        
        return pattern;
    }
    
    /**
     * Special Chars Escaping Only and Glob (*) Replaced, does not add open/close anchors
     * 
     */
    public static String pattern2RegExSpecialCharsOnly(String pattern) {
        // escape characters and replace * with .*?
        try {
            // Same order as in pattern2RegEx. The result is unanchored so callers can embed it in
            // a larger expression.
            pattern = specialCharsPattern.matcher(pattern).replaceAll(specialCharReplace);
            pattern = globPattern.matcher(pattern).replaceAll(globReplace);
        } catch (Exception e) {
            MPLog.error(LOG_TAG, "Converting Pattern to a RegEx failed for pattern: " + pattern);
            return pattern;
        }
         
        try { // verify regEx
            // Validation only logs. An invalid pattern is still returned.
            Pattern.compile(pattern);
        } catch (Exception e) {
            MPLog.debug(LOG_TAG, "Failed to instantiate Regular Expression Instance based on pattern '" + pattern + "' passed in:" + e.getMessage());
        }
          
        return pattern;
    }
    
}
