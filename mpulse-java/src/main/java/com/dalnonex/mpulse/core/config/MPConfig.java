/*
 * Holds the process-wide collector settings and keeps them current by polling a config endpoint.
 * refresh fetches the JSON on a short-lived worker thread, applies it through initWithResponse,
 * then schedules its own next run on a single-thread scheduler, so runs form a chain spaced by the
 * current refresh interval. A valid response fills the beacon URL, intervals, page params, filters
 * and URL patterns, enables beacons and posts a notification carrying the session id. An empty,
 * unreadable or failed one disables beacons and drops the interval to 60 seconds. Query-string and
 * network-monitoring setters mark overrides that later responses respect.
 */
package com.dalnonex.mpulse.core.config;

import com.dalnonex.mpulse.core.BuildConfig;
import com.dalnonex.mpulse.core.MPLog;
import com.dalnonex.mpulse.core.MPNotificationCenter;
import com.dalnonex.mpulse.core.filter.MPFilterManager;
import com.dalnonex.mpulse.core.session.MPSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MPConfig
{
    private static final String LOG_TAG = "MPConfig";

    private static final int HTTP_TIMEOUT = 10000;   // Network connection timeout, in ms
    private static final int ASYNC_TASK_TIMEOUT = 30; // In seconds, time to wait before giving up on the task

    private volatile boolean _beaconsEnabled = false;                     // Beacons are enabled if a valid config version was received
    private boolean _userEnabledBeacons;                               // Default TRUE
    private double _beaconInterval;                                    // The time interval between sending beacons
    private URL _beaconURL;                                             // The URL to send beacons (rum) as HTTP requests to
    private URL _configURL;                                             // The URL to get config from
    private String _apiKey;                                             // The API key from the user
    private String _currentSignature;                                  // The 'h.cr' identifying the config, e.g. '0000-00000000-00000000-00000000':
    private URL _serverURL;                                             // The URL of the mPulse server
    private List<String> _urlPatterns;                                  // A set of url patterns for page match
    private double _sessionExpirationTime;                             // A double with the session expiration
    private boolean _stripQueryString  = false;                         // Indicate if query Strings are removed from the URLs.
    /**
     * Set once setStripQueryString is called; from then on strip_query_string in a config response
     * is ignored.
     */
    private boolean _stripQueryStringOverride = false;
    private MPConfigPageParams _config;                                   //The PageParams object (NULL if not valid config is present)
    private MPFilterManager _filterManager;
    /**
     * Checked at the start of every refresh; when true, that run neither fetches nor schedules
     * another, which ends the refresh chain.
     */
    private boolean _refreshDisabled;
    /**
     * Passed, with _filterOption, into each page params object built from a response, so a choice
     * made through the network-monitoring methods is carried into later configs.
     */
    private boolean _networkMonitoringOverride = false;
    private MPConfigPageParams.NetworkRequestFilterOptions _filterOption;


    /**
     * Runs the scheduled refresh tasks; each run schedules its successor here with the current
     * configRefreshInterval as delay.
     */
    private ScheduledExecutorService _executor;

    /**
     * Posted with no user info after every fetch attempt, successful or not, before the response
     * is applied.
     */
    public static final String CONFIG_GET_REQUEST_COMPLETE     = "ConfigGetRequestComplete";
    /**
     * Posted after a response has been applied and beacons enabled; its user info maps
     * SESSION_ID_KEY to the response's session_id.
     */
    public static final String BOOMERANG_CONFIG_REFRESHED      = "BoomerangConfigRefreshed";
    public static final String SESSION_ID_KEY                  = "SESSION_ID";
    public static final String STRIP_QUERY_STRING_KEY          = "strip_query_string";


    private String _libraryName;
    /**
     * Seconds between refreshes: 300 by default, replaced by a positive Cache-Control max-age, set
     * to CONFIG_NOT_READY_INTERVAL when beacons are disabled and put back to 300 from that value
     * on success.
     */
    private int configRefreshInterval = 300;
    
    /**
     * Created lazily under sharedLockObject; dispose sets it back to null.
     */
    private static MPConfig configInstance;
    private static final Object sharedLockObject = new Object();

    /**
     * Shorter retry delay in seconds while no valid config is present; markBeaconsEnabled
     * recognises an interval equal to it and restores 300.
     */
    private static final int CONFIG_NOT_READY_INTERVAL = 60;
    
    private static final int DEFAULT_BEACON_INTERVAL = 60;

    private static final String ENCODING_UTF_8 = "utf-8"; 

    /**
     * Matched case-insensitively against response header names in getRefreshIntervalFromHeaders.
     */
    private static final String HTTP_HEADER_CC_NAME = "Cache-Control";

    /**
     * Creates the instance on first call; if the constructor throws, nothing is stored and the
     * next call tries again.
     */
    public static MPConfig sharedInstance() throws Exception
    {
        synchronized (MPConfig.sharedLockObject)
        {
            if (configInstance == null)
            {
                configInstance = new MPConfig();
            }

            return configInstance;
        }
    }

    /**
     * Only drops the shared reference so the next sharedInstance builds a fresh object; the old
     * instance's executor keeps its scheduled refresh unless shutdown() is called on it.
     */
    public static void dispose()
    {
        
        synchronized (MPConfig.sharedLockObject)
        {
            configInstance = null;
            
        }
    }
    
    private MPConfig() throws Exception
    {
        // Created before initialize because refresh schedules onto it; with a null executor
        // enqueueRefreshTask would skip scheduling.
        _executor = Executors.newSingleThreadScheduledExecutor();
        initialize();
    }

    /**
     * Resets defaults, then fetches only when both a server URL and a non-empty API key are set;
     * otherwise beacons stay disabled and no refresh chain starts.
     */
    private void initialize() throws Exception
    {
        _userEnabledBeacons = true;
        _beaconInterval = DEFAULT_BEACON_INTERVAL;
        _libraryName = "java";
        _filterManager = new MPFilterManager();

        if (_serverURL == null || _apiKey == null || _apiKey.length() == 0)
        {
            // No mPulse URL or no API Key
            _beaconsEnabled = false;

            return;
        }

        // The config URL must exist before refresh, since the fetcher opens it.
        buildConfigRequestURL();

        refresh();
    }

    public void setRefreshDisabled(boolean value)
    {
        _refreshDisabled = value;
    }

    /**
     * Fetches synchronously, then schedules the next run, also when applying the response fails.
     * Each run schedules the one after it, so once refresh is disabled the chain ends. The interval
     * is read after the fetch, so a max-age or a disable from this fetch already applies to the
     * next delay.
     */
    public void refresh() throws Exception
    {
        if (this._refreshDisabled)
        {
            return;
        }
        
        try
        {
            initWithURL();
        }
        finally
        {
            // Runs even if initWithURL throws, so the chain continues; the exception still reaches
            // the caller, and for a scheduled run it ends up in that task's Future after the next
            // run is already queued.
            enqueueRefreshTask(configRefreshInterval);
        }
    }

    private void initWithURL() throws Exception
    {
        // With beacons turned off by the user there is no fetch and no notification, but refresh
        // still schedules the next run, so polling picks up again once the flag is back on.
        if (!_userEnabledBeacons)
        {
            return;
        }
        
        String responseContent = null;

        // A separate executor per fetch lets the blocking HTTP call be bounded by a timeout; the
        // refresh thread still waits here up to ASYNC_TASK_TIMEOUT seconds.
        ExecutorService es = Executors.newSingleThreadExecutor();
        ConfigFetcherCallable callable = new ConfigFetcherCallable(_configURL);
        Future<String> result = es.submit(callable);
        try
        {
            // A timeout, interruption or failure in the task leaves responseContent null, which
            // initWithResponse treats as an empty config.
            responseContent = result.get(ASYNC_TASK_TIMEOUT, TimeUnit.SECONDS);
        }
        catch (Exception e)
        {
            MPLog.warn(LOG_TAG, "Fetching config failed", e);
            responseContent = null;
        }
        
        // The one-off executor is shut down; if the fetch is still running after 10 more seconds,
        // shutdownNow interrupts it.
        es.shutdown();

        try
        {
            es.awaitTermination(10, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            MPLog.warn(LOG_TAG, "Waiting for executor termination interrupted.", e);
        }
        
        if (!es.isTerminated())
        {
            es.shutdownNow();
        }

        // Posted before the response is applied, for every attempt including timeouts.
        sendConfigRequestCompleteNotification();

        MPLog.debug(LOG_TAG, "Response received: " + responseContent);

        initWithResponse(responseContent);
    }
    /**
     * Called from the fetcher thread as well as from initWithResponse; besides clearing the flag
     * it shortens the refresh delay so a missing config is retried after 60 seconds instead of
     * 300.
     */
    private void markBeaconsDisabled()
    {
        _beaconsEnabled = false;
        this.setConfigInterval(CONFIG_NOT_READY_INTERVAL);
        
        MPLog.debug(LOG_TAG, "Beacons disabled");

    }

    private void markBeaconsEnabled()
    {
        _beaconsEnabled = true;
        // Only the not-ready value is reset, so an interval taken from max-age survives: 120 stays
        // 120, while 60 left by a failure becomes 300. A max-age of exactly 60 looks the same and
        // is also replaced.
        if (configRefreshInterval == CONFIG_NOT_READY_INTERVAL)
        {
            configRefreshInterval = 300;
        }
        MPLog.debug(LOG_TAG, "Beacons enabled");

    }
    
    /**
     * Public so a response string can be applied directly. Null or empty input disables beacons
     * and clears the page params; a string that is not JSON, or lacks beacon_url, disables beacons
     * but keeps the previous page params.
     */
    public void initWithResponse(String responseContent) throws Exception
    {
        // Ensures the filters below can be cleared and refilled even after setFilterManager(null).
        if (this.getFilterManager() == null)
        {
            this.setFilterManager(new MPFilterManager());
        }
         
        JSONObject response = null;

        if (responseContent != null && responseContent.length() > 0)
        {
            try
            {
                response = new JSONObject(responseContent);

                // org.json's get throws when beacon_url is absent, so that case lands in the catch
                // below together with unparseable text.
                if (response.get("beacon_url") == null)
                {
                    // Error has occurred
                    MPLog.error(LOG_TAG, "Invalid Config JSON received: " + responseContent);
                    markBeaconsDisabled();

                    return;
                }

            }
            catch (Exception e)
            {
                MPLog.warn(LOG_TAG, "Error parsing Config JSON: " + responseContent, e);
                markBeaconsDisabled();

                return;
            }
            
            // From here the reads are outside any catch: a missing h.cr, RT.session_exp,
            // PageParams or urlPatterns throws out before beacons are enabled, and a missing
            // session_id throws after, skipping the notification and URL rebuild.
            this._currentSignature = response.get("h.cr").toString();

            try
            {
                // A non-numeric beacon_interval makes getInt throw, handled below by falling back
                // to 60.
                _beaconInterval = response.has("beacon_interval") ? response.getInt("beacon_interval") : DEFAULT_BEACON_INTERVAL;
            }
            catch (Exception e)
            {
                MPLog.warn(LOG_TAG, "Error parsing Config beacon interval: " + responseContent, e);
                _beaconInterval = DEFAULT_BEACON_INTERVAL;
            }

            // Zero or negative intervals, e.g. 0 or -5, are replaced by the default 60.
            if (_beaconInterval < 1)
            {
                _beaconInterval = DEFAULT_BEACON_INTERVAL;
            }

            this._sessionExpirationTime = response.getJSONObject("RT").getDouble("session_exp");

            // The beacon URL is built once and then kept across refreshes; while the config URL is
            // null it stays null and is tried again on the next response.
            if (_beaconURL == null)
            {
            	// Build the _beaconURL from the config's protocol and the received beacon_url.
                String beaconURLString = response.get("beacon_url").toString();
                if(_configURL != null)
                {
                	int protocolIndex = this._configURL.toString().indexOf("//");
                    String protocol = this._configURL.toString().substring(0, protocolIndex);
                    _beaconURL = new URL(protocol + beaconURLString.replace("\"", "") + "batch");
                }
                
                MPLog.debug(LOG_TAG, "Beacon URL: " + _beaconURL);

            }
            
            
            // A value set through setStripQueryString wins over the config; with neither, the flag
            // stays false.
            if(!_stripQueryStringOverride)
            {
            	if(response.has(MPConfig.STRIP_QUERY_STRING_KEY))
            	{
            		_stripQueryString = response.getBoolean(MPConfig.STRIP_QUERY_STRING_KEY);
            	}
            	
            }
            

            JSONObject paramNode = response.getJSONObject("PageParams");
            // The page params are built with the network-monitoring override flag and filter
            // option held here, not only with the server's PageParams.
            this._config = new MPConfigPageParams(paramNode.toString(), this.getNetworkMonitoringOverride(), this._filterOption);
            // Both lists are emptied first so the filters reflect only the newest page params, not
            // an accumulation across refreshes.
            this.getFilterManager().clearBlackListFilters();
            this.getFilterManager().clearWhiteListFilters();
            this.getFilterManager().consumePageParams(_config);

            MPLog.debug(LOG_TAG, "Config: " + _config);

            // A new list each time; a list obtained earlier from getUrlPatterns keeps the old
            // patterns.
            _urlPatterns = new ArrayList<String>();
            JSONArray urlNode = paramNode.getJSONArray("urlPatterns");
            for (int i = 0; i < urlNode.length(); i++)
            {
                String url = urlNode.getString(i);

                _urlPatterns.add(url);
            }

            // Enabled only after page params, filters and URL patterns have been replaced.
            markBeaconsEnabled();

            String sessionID = response.get("session_id").toString();

            sendConfigRefreshNotification(sessionID);

            // Attach sessionID to config URL for next config call
            if (_configURL != null && !_configURL.toString().contains("&si="))
            {
                // Rebuilding adds &si= only if the session has started by now; once the URL
                // carries a session id it is not rebuilt here again.
                buildConfigRequestURL();
            }

        }
        else
        {
            MPLog.error(LOG_TAG, "Empty Config JSON received: " + responseContent);
            markBeaconsDisabled();
            this._config = null;
        }

    }

    /**
     * The user flag comes first: false from setUserEnabledBeacons hides a valid config, while true
     * defers to the config result.
     */
    public boolean beaconsEnabled()
    {
        if (!_userEnabledBeacons)
        {
            return false;
        }

        return _beaconsEnabled;
    }

    /**
     * Only affects config URLs built afterwards by buildConfigRequestURL.
     */
    public void setLibraryName(String libraryName)
    {
        this._libraryName = libraryName;
    }


    private void sendConfigRefreshNotification(String sessionID)
    {
        Map<String, String> userInfo = new HashMap<String, String>();
        userInfo.put(SESSION_ID_KEY, sessionID);

        MPNotificationCenter.defaultCenter().postNotificationName(BOOMERANG_CONFIG_REFRESHED, null, userInfo);
    }

    private void sendConfigRequestCompleteNotification()
    {
        MPNotificationCenter.defaultCenter().postNotificationName(CONFIG_GET_REQUEST_COMPLETE, null, null);
    }

    public void buildConfigRequestURL() throws MalformedURLException
    {
        StringBuilder urlString = new StringBuilder();

        urlString.append(_serverURL);

        String key = urlString.toString().contains("?delay=") ? "&key=" : "?key=";

        urlString.append(key);
        urlString.append(this._apiKey);

        urlString.append("&v=");
        urlString.append(BuildConfig.VERSION);

        urlString.append("&l=");
        urlString.append(this._libraryName);

        MPSession session = MPSession.sharedInstance();

        if (session.isStarted())
        {
            urlString.append("&si=");
            urlString.append(session.getID());
        }

        this._configURL = new URL(urlString.toString());

        MPLog.debug(LOG_TAG, "Config URL: " + urlString);
    }

    // Enqueues a refresh task with the appropriate start delay
    //  - Delay in seconds
    private void enqueueRefreshTask(int delaySeconds)
    {
        // Stops the chain after shutdown, since scheduling on a shut-down executor would be
        // rejected.
        if (_executor == null || _executor.isShutdown() || _executor.isTerminated())
        {
            return;
        }
        
        // The delay is fixed when scheduled; a later setConfigInterval only affects the run after
        // the pending one.
        _executor.schedule(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                refresh();
                return null;
            }
        }, delaySeconds, TimeUnit.SECONDS);
    }


    /**
     * Null until a valid response is applied, and null again after an empty one.
     */
    public MPConfigPageParams getConfig()
    {
        return _config;
    }

    public URL getConfigURL()
    {
        return _configURL;
    }

    /**
     * Null until a response is applied while a config URL exists.
     */
    public URL getBeaconURL()
    {
        return _beaconURL;
    }

    public double getBeaconInterval()
    {
        return _beaconInterval;
    }

    public double getSessionExpirationTime()
    {
        return _sessionExpirationTime;
    }

    public boolean isUserEnabledBeacons()
    {
        return _userEnabledBeacons;
    }

    public void setUserEnabledBeacons(boolean userEnabledBeacons)
    {
        _userEnabledBeacons = userEnabledBeacons;
    }

    public String getAPIKey()
    {
        return _apiKey;
    }

    public void setAPIKey(String apiKey)
    {
        _apiKey = apiKey;
    }
    
    public List<String> getUrlPatterns()
    {
        return _urlPatterns;
    }

    public String getCurrentSignature()
    {
        return _currentSignature;
    }

    public URL getMPulseServerURL()
    {
        return _serverURL;
    }

    public void setMPulseServerURL(URL serverURL)
    {
        this._serverURL = serverURL;
    }

    public boolean stripQueryString(){
        return _stripQueryString;
    }

    /**
     * Also marks the value as user-chosen, so strip_query_string from later responses is ignored.
     */
    public void setStripQueryString(boolean stripQueryString){
       this._stripQueryString = stripQueryString;
       this._stripQueryStringOverride = true;
    }
    
    /**
     * Takes effect when the next refresh is scheduled; the run already pending keeps its delay.
     */
    public void setConfigInterval(int interval)
    {
        this.configRefreshInterval = interval;
        
        MPLog.debug(LOG_TAG, "ConfigRefresh Interval: " + String.valueOf(configRefreshInterval));
    }
    
    public int getConfigInterval()
    {
        return this.configRefreshInterval;
    }

    /**
     * A null manager is replaced by a new one the next time a response is applied.
     */
    public void setFilterManager(MPFilterManager filterManager)
    {
        this._filterManager = filterManager;
    }

    public MPFilterManager getFilterManager()
    {
        return this._filterManager;
    }
    
    /**
     * Clears both filter lists, stores NONE and reapplies the current page params with it; the
     * override flag then makes later responses use this option. The next two methods do the same
     * with ALL and MATCH.
     */
    public void disableNetworkMonitoring() {
        this.getFilterManager().clearWhiteListFilters();
        this.getFilterManager().clearBlackListFilters();
        
        this._filterOption = MPConfigPageParams.NetworkRequestFilterOptions.NONE;

        if(this._config != null) {
            this._config.setNetworkRequestFilterOptions(this._filterOption);
            this.getFilterManager().consumePageParams(_config);
        }
        
        this._networkMonitoringOverride = true;
    }

    public void enableNetworkMonitoring() {
        this.getFilterManager().clearWhiteListFilters();
        this.getFilterManager().clearBlackListFilters();
        
        this._filterOption = MPConfigPageParams.NetworkRequestFilterOptions.ALL;

        if(this._config != null) {
            this._config.setNetworkRequestFilterOptions(this._filterOption);
            this.getFilterManager().consumePageParams(_config);
        }
        
        this._networkMonitoringOverride = true;
    }

    public void enableFilteredNetworkMonitoring() {        
        this.getFilterManager().clearWhiteListFilters();
        this.getFilterManager().clearBlackListFilters();
        
        this._filterOption = MPConfigPageParams.NetworkRequestFilterOptions.MATCH;

        if(this._config != null) {
            this._config.setNetworkRequestFilterOptions(this._filterOption);
            this.getFilterManager().consumePageParams(_config);
        }
        
        this._networkMonitoringOverride = true;
    }

    /**
     * Cancels the pending refresh and interrupts a running one; enqueueRefreshTask then schedules
     * nothing more, so the chain ends. The instance stays the shared one until dispose is called.
     */
    public void shutdown()
    {
        this._executor.shutdownNow();
    }
    
    // Inner classes
    private class ConfigFetcherCallable implements Callable<String> {
        /**
         * Captured at submission, so a rebuild of the outer config URL during a fetch does not
         * change this request.
         */
        private URL _configURL;

        public ConfigFetcherCallable(URL configURL) {
            _configURL = configURL;
        }

        /**
         * Runs on the one-off fetch executor. Any outcome other than a 2xx response returns null
         * and disables beacons from this thread; on 2xx a positive max-age updates the refresh
         * interval before the body is read.
         */
        @Override
        public String call() {

            MPLog.debug(LOG_TAG, "Sending request for config: " + _configURL);


            try {
                HttpURLConnection urlConnection = (HttpURLConnection) _configURL.openConnection();
                // Connect and read each time out after 10 seconds; initWithURL separately stops
                // waiting after 30.
                urlConnection.setConnectTimeout(MPConfig.HTTP_TIMEOUT);
                urlConnection.setReadTimeout(MPConfig.HTTP_TIMEOUT);
                urlConnection.setRequestMethod("GET");

                urlConnection.connect();

                int responseCode = urlConnection.getResponseCode();

                if (responseCode >= 200 && responseCode < 300)
                {
                    MPLog.debug(LOG_TAG, "Config request to url: \'" + _configURL.toString() + "\' was successful.");

                    // A zero result, meaning no max-age, leaves the current interval in place.
                    int refreshInterval = MPConfig.getRefreshIntervalFromHeaders(urlConnection.getHeaderFields());
                    if (refreshInterval > 0)
                    {
                        MPConfig.this.setConfigInterval(refreshInterval);
                    }

                    InputStream contentStream = (InputStream)urlConnection.getContent();
                    return parseResponse(contentStream);

                }
                else {
                    MPLog.warn(LOG_TAG, "Config request response was not a success! (" + String.valueOf(responseCode) + ")");
                    MPConfig.this.markBeaconsDisabled();
                }
            } catch (Exception e) {
                MPLog.error(LOG_TAG, "Unable to get Config from the server.", e);
                
                try
                {
                    MPConfig.this.markBeaconsDisabled();    
                }
                catch (Exception ex)
                {
                    MPLog.error(LOG_TAG, "Unable to disable beacons.", ex);
                }
                
            }

            return null;
        }

        /**
         * readLine drops line breaks, so the body is joined into one line, which JSON parsing
         * tolerates. A null stream returns null and a read failure returns an empty string;
         * initWithResponse treats both as an empty config.
         */
        private String parseResponse(InputStream stream)
        {
            if (stream == null)
            {
                return null;
            }

            try 
            {
                InputStreamReader contentInputStreamReader = new InputStreamReader(stream, MPConfig.ENCODING_UTF_8);
                BufferedReader bufferedReader = new BufferedReader(contentInputStreamReader);
                StringBuilder resultBuilder = new StringBuilder();
    
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                   resultBuilder.append(line);
                }
                
                if (bufferedReader != null)
                {
                    bufferedReader.close();
                }
                
                if (contentInputStreamReader != null)
                {
                    contentInputStreamReader.close();
                }
                
                return resultBuilder.toString();
            } catch (UnsupportedEncodingException unsupportedEncException) {
                MPLog.warn(LOG_TAG,"Failed to parse the collector response due an encoding issue", unsupportedEncException);
            } catch (IOException ioException) {
                MPLog.warn(LOG_TAG, "Failed to read response from stream:" + stream, ioException);
            } catch (Exception exception) {
                MPLog.warn(LOG_TAG, "An unknown exception occured when Config was requested", exception);
            }

            return "";
        }
        
    }    

    /**
     * Scans every header whose name equals Cache-Control ignoring case; the last such name in
     * iteration order wins. In each value, the first comma-separated part containing max-age is
     * split on '=': 'public, max-age=120' gives 120. Later values overwrite earlier ones, and 0
     * means none was found. A part like 'max-age=abc' throws NumberFormatException to the caller,
     * which in the fetcher disables beacons.
     */
    public static int getRefreshIntervalFromHeaders(Map<String, List<String>> headers)
    {
        int refreshInterval = 0;

        // Header names are case-insensitive, and the JDK keeps them as the server sent them.
        List<String> ccHeader = null;
        for (Map.Entry<String, List<String>> header : headers.entrySet())
        {
            if (HTTP_HEADER_CC_NAME.equalsIgnoreCase(header.getKey()))
            {
                ccHeader = header.getValue();
            }
        }
        if (ccHeader != null && ccHeader.size() > 0)
        {
            for (Iterator<String> it = ccHeader.listIterator(); it.hasNext();)
            {
                String headerItem = it.next();
                if (headerItem != null && headerItem.contains("max-age"))
                {
                    String[] headerEntries = headerItem.split(",");
                    for (String s : headerEntries)
                    {
                        if (s.contains("max-age"))
                        {
                            refreshInterval = Integer.parseInt(s.split("=")[1]);
                            MPLog.debug(LOG_TAG, "Found Max-Age flag: " + String.valueOf(refreshInterval));

                            break;
                        }    
                    }
                }
            }
        }

        return refreshInterval;
    }

    /**
     * Only sets the flag, which is used when the next response builds page params; the enable and
     * disable methods above also reapply the current ones.
     */
    public void setNetworkMonitoringOverride(boolean networkMonitoringOverride) {
        this._networkMonitoringOverride = networkMonitoringOverride;
    }

    public boolean getNetworkMonitoringOverride() {
        return this._networkMonitoringOverride;
    }

    /**
     * Null until one of the network-monitoring methods sets it.
     */
    public MPConfigPageParams.NetworkRequestFilterOptions getFilterOption() {
        return _filterOption;
    }
}
