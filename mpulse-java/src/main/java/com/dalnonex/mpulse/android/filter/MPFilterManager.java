/*
 * Turns server page-group configuration and caller-supplied rules into beacon filters held in the
 * inherited black-list, white-list and page-group-name maps. consumePageParams uses the
 * network-request filter option to choose which maps receive filters, and addPageGroupFilter
 * builds one filter per supported page-group type through the private builders. Each filter built
 * here acts only on MPApiNetworkRequestBeacon instances and tests their URL. Other beacons get
 * back a result on which setMatched was never called. The static helpers escape regex
 * metacharacters in a glob-style string and turn each '*' into a lazy '.*?'.
 */
package com.dalnonex.mpulse.android.filter;

import com.dalnonex.mpulse.android.beacons.MPApiNetworkRequestBeacon;
import com.dalnonex.mpulse.core.MPLog;
import com.dalnonex.mpulse.core.beacons.MPBeacon;
import com.dalnonex.mpulse.core.config.MPConfigPageGroup;
import com.dalnonex.mpulse.core.config.MPConfigPageParams;
import com.dalnonex.mpulse.core.filter.MPFilter;
import com.dalnonex.mpulse.core.filter.MPFilterResult;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MPFilterManager extends com.dalnonex.mpulse.core.filter.MPFilterManager {

	// ########################  SUPER CLASS OVERRIDES  #############################

	private static final String LOG_TAG = "MPFilterManagerAndroid";

	// Constants
	
	// Static Data Elements
	private static final Pattern specialCharsPattern =  Pattern.compile("([.+?\\^=!:${}\\(\\)|\\[\\]\\\\/\\\\])");
	private static final Pattern globPattern = Pattern.compile("([*])");
	
	/**
	 * In the replacement, the doubled backslash yields one literal backslash before the captured
	 * character, so '.' becomes '\.'.
	 */
	private static final String specialCharReplace = "\\\\$1";
	private static final String globReplace = ".*?";
	/**
	 * Creates filters based on page group configuration parsed from server data
	 * 
	 * @param pageGroupParams parameters containing page groups
	 */
	@Override
	public void consumePageParams(MPConfigPageParams pageGroupParams) {

		MPLog.debug(LOG_TAG, "Consuming MPConfigPageParams: "+pageGroupParams);
		// extract groups
		List<MPConfigPageGroup> pageGroups = pageGroupParams.getPageGroups();
		
		// Each option fills different maps. An option other than ALL, MATCH or NONE adds no
		// filters.
		if(pageGroupParams.getNetworkRequestFilterOptions() == MPConfigPageParams.NetworkRequestFilterOptions.ALL){	

			for (MPConfigPageGroup pageGroup: pageGroups) {

				// Ignored groups go to the black list and are still added as name filters below,
				// so one group can sit in both maps under the same key.
				if(pageGroup.shouldIgnore()){
					addPageGroupFilter(pageGroup, _blackListFilters);	
				}
				
				// add page group name filters
				addPageGroupFilter(pageGroup, _pageGroupNameFilters);
			}
		} else if(pageGroupParams.getNetworkRequestFilterOptions() == MPConfigPageParams.NetworkRequestFilterOptions.MATCH){

			for (MPConfigPageGroup pageGroup: pageGroups) {
				addPageGroupFilter(pageGroup, _whiteListFilters);
			}
		} else if(pageGroupParams.getNetworkRequestFilterOptions() == MPConfigPageParams.NetworkRequestFilterOptions.NONE) {
			
			// add a black list filter matching every network request beacon
			CallableFilterMatcher genericMatcher = new CallableFilterMatcher() {

				@Override
				public MPFilterResult call(MPBeacon beacon, MPPatternFilterGeneric filter) {
					
					MPFilterResult filterResult = new MPFilterResult();
					
					// Any network request beacon is matched, so with NONE every such beacon hits
					// the black list. Other beacons get the result without setMatched.
					if(beacon != null && beacon instanceof MPApiNetworkRequestBeacon) 					{
						// single black list filter applied when NONE is set
						filterResult.setMatched(true);
						return filterResult;
					}
					

					return filterResult;
				}
			};
			
			// genericMatcher never reads the empty pattern or the null view group; it decides from
			// the beacon type alone.
			addBlackListFilter("No-MPApiNetworkRequestBeacon-Filter", new MPPatternFilterGeneric("No-MPApiNetworkRequestBeacon-Filter", "", null, genericMatcher), false);
							
					
				

		}
	}

	private void addPageGroupFilter(MPConfigPageGroup pageGroup, Map<String, MPFilter> targetList) {

		// For type Regexp, index 2 and name Checkout this gives the key 'Regexp_2-Checkout'. put
		// replaces any earlier filter stored under the same key.
		String pageGroupName = pageGroup.getType()+"_"+pageGroup.getIndex()+"-"+pageGroup.getName();

		Map<String, String> params = pageGroup.getPageGroupParameters();			

		// supports only page groups with parameter names parameter1 and parameter2
		if(pageGroup.getType().equals("Regexp") || pageGroup.getType().equals("URLPattern")) {

			// parameter1 is used unchanged as a full regex, and parameter2 as the view group
			// template.
			MPFilter urlPatternFilter = buildRegexFilter(params.get("parameter1"), params.get("parameter2"));
			targetList.put(pageGroupName, urlPatternFilter);

		}else if(pageGroup.getType().equals("URLSubstringEndOfText")) {
			
			// Only parameter1 is read. It is a glob prefix, and the rest of the URL becomes the
			// view group.
			MPPatternFilter patternFilter = buildSubstringRegexEndOfTextFilter(params.get("parameter1"));
			
			targetList.put(pageGroupName, patternFilter);
			
		}else if(pageGroup.getType().equals("URLSubstringTrailingText")) {
			
			// parameter1 is the glob prefix and parameter2 the glob suffix. The text between them
			// becomes the view group.
			MPPatternFilter patternFilter = buildSubstringRegexTrailingFilter(params.get("parameter1"), params.get("parameter2"));
					
			targetList.put(pageGroupName, patternFilter);

		}
	}

	public void addViewGroupFilter(String filterName, String regex, String targetViewName) {
		
		// This goes into the same map that page groups use, so a name equal to a page group key
		// replaces that filter.
		_pageGroupNameFilters.put(filterName, buildRegexFilter(regex, targetViewName));
	}

	public void addViewGroupFilter(String filterName, MPFilter filter) {
		
		_pageGroupNameFilters.put(filterName, filter);
	}


	// ########################  BLACK LIST FILTERS  #############################


	public void addBlackListURLFilter(String filterName, MPUrlFilter filter) {
		addUrlFilter(filterName, filter, _blackListFilters);
	}

	// ########################  WHITE LIST FILTERS  #############################


	public void addWhiteListURLFilter(String filterName, MPUrlFilter filter) {
		addUrlFilter(filterName, filter, _whiteListFilters);
	}

	/**
	 * Add URL Filter to impl
	 * 
	 * @param filterName name the filter is stored under
	 * @param filter URL filter to wrap
	 * @param targetList filter map to add the wrapped filter to
	 */
	private void addUrlFilter(String filterName, MPUrlFilter filter, Map<String, MPFilter> targetList) {

		// Adapts a URL-only MPUrlFilter to beacons. Only network request beacons have their URL
		// passed on.
		MPWrappingFilter wrapperFilter = new MPWrappingFilter() {

			MPUrlFilter _filter;
			String LOG_TAG = "MPUrlWrappingFilter";

			@Override
			public MPFilterResult match(MPBeacon beacon) {

				MPFilterResult result = new MPFilterResult();

				if(beacon != null && beacon instanceof MPApiNetworkRequestBeacon) {

					try{

						MPApiNetworkRequestBeacon networkBeacon = (MPApiNetworkRequestBeacon) beacon;
						String targetUrl = networkBeacon.getUrl();

						// Any exception from getUrl or the wrapped filter is logged, and the fresh
						// result created above is returned as is.
						result = this._filter.match(targetUrl);

					}catch(Exception e){

						MPLog.error(LOG_TAG, "Running wrapped filter failed, returning false for match...", e);
					}
				}


				return result;
			}

			// The array form is ignored. Only the single MPUrlFilter given to setFilter is used.
			@Override
			public void setFilters(MPFilter[] filters) {
				// not used by the URL wrapping filter
			}

			@Override
			public void setFilter(MPUrlFilter filter) {
				this._filter = filter;				
			}

		};

		// This must run before the wrapper is stored, since match dereferences _filter.
		wrapperFilter.setFilter(filter);

		targetList.put(filterName, wrapperFilter);
	}


	// ########################  PRIVATE HELPERS  #############################
	private MPPatternFilter buildSubstringRegexEndOfTextFilter(final String substringPattern) {

		CallableFilterMatcher genericMatcher = new CallableFilterMatcher() {

			@Override
			public MPFilterResult call(MPBeacon beacon, MPPatternFilterGeneric filter) {
				
				MPFilterResult filterResult = new MPFilterResult();
				
				if (beacon != null && beacon instanceof MPApiNetworkRequestBeacon) {
					try {
						
						MPApiNetworkRequestBeacon networkBeacon = (MPApiNetworkRequestBeacon) beacon;
						String url = networkBeacon.getUrl();

						// String.matches requires the whole URL to match. The pattern is then
						// compiled again to read capture group 1.
						if(url.matches(filter.getPattern())) { 

							filterResult.setMatched(true);

							Pattern pattern = Pattern.compile(filter.getPattern());
							Matcher matcher = pattern.matcher(url);

							// For a prefix of 'shop/' the pattern is '^shop\/(.*)$', so the URL
							// 'shop/cart/view' gives the view group 'cart/view'.
							if(matcher.groupCount() > 0 && matcher.find()) {
								filterResult.setViewGroup(matcher.group(1));
							}
						}
						
					}catch(Exception e){
						MPLog.error("SubstringRegexEndOfTextFilter", "An error occured during matching filter. - "+e.getMessage());
					}
				}
			
				return filterResult;
			}
		};
		
		// The helper escapes the prefix but does not anchor it, so '^' and '(.*)$' are added here
		// to capture everything after it.
		return new MPPatternFilterGeneric("SubstringRegexEndOfTextFilter", "^"+pattern2RegExSpecialCharsOnly(substringPattern)+"(.*)$", null, genericMatcher);
	}
	
	private MPPatternFilter buildSubstringRegexTrailingFilter(String substringPattern, String postfix) {
		
		// Example: prefix 'a/' and suffix '.json' give '^a\/(.*)\.json$'. For the URL
		// 'a/items.json', group 1, and thus the view group, is 'items'.
		String compositePattern = "^"+pattern2RegExSpecialCharsOnly(substringPattern)+"(.*)"+pattern2RegExSpecialCharsOnly(postfix)+"$";

		CallableFilterMatcher genericMatcher = new CallableFilterMatcher() {

			@Override
			public MPFilterResult call(MPBeacon beacon, MPPatternFilterGeneric filter) {
				
				MPFilterResult filterResult = new MPFilterResult();
				
				if (beacon != null && beacon instanceof MPApiNetworkRequestBeacon) {

					MPApiNetworkRequestBeacon networkBeacon = (MPApiNetworkRequestBeacon) beacon;
					
					String url = networkBeacon.getUrl();
					
					if(url.matches(filter.getPattern())) { 

						filterResult.setMatched(true);

						Pattern pattern = Pattern.compile(filter.getPattern());
						Matcher matcher = pattern.matcher(url);

						// Escaped parentheses in the globs add no groups, so the only group is the
						// '(.*)' of compositePattern.
						if(matcher.groupCount() > 0  && matcher.find()) {
							filterResult.setViewGroup(matcher.group(1));
						}
					}
	
				}
				
				return filterResult;
			}
		};
		
		return new MPPatternFilterGeneric("SubstringRegexTrailingFilter", compositePattern, null, genericMatcher);
	}
	
	private MPFilter buildRegexFilter(final String regEx, final String groupName) {

		CallableFilterMatcher matcher = new CallableFilterMatcher() {

			@Override
			public MPFilterResult call(MPBeacon beacon, MPPatternFilterGeneric filter) {

				MPFilterResult filterResult = new MPFilterResult();
				
				if (beacon != null && beacon instanceof MPApiNetworkRequestBeacon) {

					MPApiNetworkRequestBeacon networkBeacon = (MPApiNetworkRequestBeacon) beacon;
					String url = networkBeacon.getUrl();
				
					// regEx comes unchanged from configuration, so it must be a valid Java regex
					// that matches the whole URL.
					if(url.matches(filter.getPattern())) {
						
						filterResult.setMatched(true);

						Pattern pattern = Pattern.compile(filter.getPattern());
						Matcher matcher = pattern.matcher(url);
						int groupCount = matcher.groupCount();

						// replaceAll rewrites the URL with the view group as a template, filling
						// $n references from the groups. Regex '^/item/(\d+)$' with view group
						// 'Item $1' turns '/item/42' into 'Item 42'.
						if(groupCount > 0 || matcher.find()){
							filterResult.setViewGroup(matcher.replaceAll(filter.getViewGroup()));
						}else{
							filterResult.setViewGroup(filter.getViewGroup());
						}
					}
				}

				return filterResult;
			}
		};


		// groupName is stored as the filter's view group and read back through
		// filter.getViewGroup() at match time.
		return new MPPatternFilterGeneric("RegExFilter", regEx, groupName, matcher);
	}
	
	// ########################  STRING UTILS  #################################

	public static String pattern2RegEx(String pattern) {

		try {

			// Example: 'a.b/c*' becomes 'a\.b\/c*' here and 'a\.b\/c.*?' on the next line. '?' is
			// escaped, so only '*' acts as a wildcard.
			pattern = specialCharsPattern.matcher(pattern).replaceAll(specialCharReplace);
			pattern = globPattern.matcher(pattern).replaceAll(globReplace);

		} catch (Exception e) {

			// A null pattern makes matcher throw NullPointerException, and it is returned as is,
			// without anchors.
			MPLog.error(LOG_TAG, "Converting Pattern to a RegEx failed for pattern: "+pattern);
			return pattern;
		}

		// The anchors force a whole-string match, giving '^a\.b\/c.*?$' for the example above.
		pattern = "^" + pattern + "$";

		try {

			// The string is compiled only to log an invalid result; it is returned either way.
			Pattern.compile(pattern);

		} catch (Exception e) {

			MPLog.debug(LOG_TAG, "Failed to instantiate Regular Expression Instance based on pattern '" + pattern + "' passed in:" + e.getMessage());
		}

		return pattern;
	}


	/**
	 * Same escaping and glob expansion as pattern2RegEx, but without anchors, so the result can be
	 * embedded in the composite patterns built above.
	 */
	public static String pattern2RegExSpecialCharsOnly(String pattern) {

		try {

			pattern = specialCharsPattern.matcher(pattern).replaceAll(specialCharReplace);
			pattern = globPattern.matcher(pattern).replaceAll(globReplace);

		} catch (Exception e) {

			MPLog.error(LOG_TAG, "Converting Pattern to a RegEx failed for pattern: "+pattern);
			return pattern;
		}

		try {

			Pattern.compile(pattern);

		} catch (Exception e) {

			MPLog.debug(LOG_TAG, "Failed to instantiate Regular Expression Instance based on pattern '" + pattern + "' passed in:" + e.getMessage());
		}

		return pattern;
	}

}
