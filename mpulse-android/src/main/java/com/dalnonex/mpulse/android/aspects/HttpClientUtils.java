/*
 * Helpers that read the request URL, status code and reason phrase from HttpClient arguments and
 * responses, returning null, 0 or an empty string when the input doesn't fit.
 */
package com.dalnonex.mpulse.android.aspects;

import com.dalnonex.mpulse.core.MPLog;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpClientUtils {
    private static final String LOG_TAG = "MPHttpClientUtils";

    /**
     * Handles two call shapes: a full HttpUriRequest first, or an HttpHost followed by an
     * HttpRequest whose request line carries only the path.
     */
    public static URL getUrlFromHttpClientExecuteArgs(Object[] args) {

        if (args == null || args.length <= 0) {
            return null;
        }

        if (args[0] instanceof HttpUriRequest) {
            try {
                return ((HttpUriRequest) args[0]).getURI().toURL();
            } catch (MalformedURLException e) {
                MPLog.debug(LOG_TAG, "Unable to extract the URL from HttpUriRequest", e);
            }
        } else if (args.length > 1 && args[0] instanceof HttpHost && args[1] instanceof HttpRequest) {
            HttpHost httpHost = (HttpHost) args[0];
            HttpRequest httpRequest = (HttpRequest) args[1];
            try {
                return new URL(httpHost.getSchemeName(), httpHost.getHostName(), httpHost.getPort(), httpRequest
                        .getRequestLine()
                        .getUri());
            } catch (MalformedURLException e) {
                MPLog.debug(LOG_TAG, "Unable to extract the URL from HttpHost/HttpRequest", e);
            }
        } else {
            MPLog.debug(LOG_TAG, "Unable to extract the URL, execute's arguments not recognized : " + args);
        }
        return null;
    }


    /**
     * A null or non-HttpResponse value, or a missing status line, gives 0 rather than an
     * exception.
     */
    public static int getResponseCode(Object response) {
        int responseCode = 0;
        if (response instanceof HttpResponse && ((HttpResponse) response).getStatusLine() != null) {
            return ((HttpResponse) response).getStatusLine()
                                            .getStatusCode();
        }
        return responseCode;
    }

    public static String getNetworkReasonErrorPhrase(Object response) {
        String reasonPhrase = "";
        if (response instanceof HttpResponse && ((HttpResponse) response).getStatusLine() != null) {
            return ((HttpResponse) response).getStatusLine()
                                            .getReasonPhrase();
        }
        return reasonPhrase;
    }
}
