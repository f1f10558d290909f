package com.dalnonex.mpulse.android.obfuscate;

import com.dalnonex.mpulse.android.beacons.MPApiNetworkRequestBeacon;
import com.dalnonex.mpulse.core.MPLog;
import com.dalnonex.mpulse.core.beacons.MPBeacon;
import com.dalnonex.mpulse.core.beacons.collector.BeaconType;
import com.dalnonex.mpulse.core.config.MPConfig;
import com.dalnonex.mpulse.core.obfuscate.MPBeaconObfuscator;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

/**
 * The URL Query String Obfuscator will remove the Query String from beacon's
 * that contain a URL.
 */
public class MPURLQueryStringObfuscator extends MPBeaconObfuscator {
    private static final String LOG_TAG = "MPURLQueryStringObfuscator";

    /**
     * Replaces the query string of the beacon's URL with a redaction marker
     *
     * @param beacon The beacon
     */
    @Override
    public void obfuscate(MPBeacon beacon) {
        // check the instance type to make sure we are dealing with the right
        // object
        if (!(beacon instanceof MPApiNetworkRequestBeacon)) {
            return;
        }

        try {
            // check if a query string should be stripped or not
            MPConfig config = MPConfig.sharedInstance();
            // Without a config, or with stripping disabled, the beacon URL is left unchanged.
            if (config == null || !config.stripQueryString()) {
                return;
            }

            MPApiNetworkRequestBeacon requestBeacon = (MPApiNetworkRequestBeacon) beacon;

            // remove the query string from requestBeacon.
            try {
                // Text that is not a valid URL throws here and the URL is kept as it was.
                URL url = new URL(requestBeacon.getUrl());
                URI uri = url.toURI();
                String str = new URI(uri.getScheme(), uri.getAuthority(),
                        uri.getPath(), "qs-redacted", "").toString();

                requestBeacon.setUrl(str);

            } catch (MalformedURLException e) {
                MPLog.debug(LOG_TAG,
                        "Obfuscation of the query string failed. A URL exception occurred. ",
                        e);

            } catch (Exception e) {
                MPLog.debug(LOG_TAG,
                        "An error occurred removing the query string from requestBeacon.",
                        e);
            }

        } catch (Exception e) {
            MPLog.debug(LOG_TAG,
                    "Failed to obfuscate beacon: " + e.getMessage(), e);
        }
    }

    /**
     * Indicates what beacon types are obfuscated by this obfuscator
     *
     * @param beaconType The beacon type
     * @return Whether the given beacon type is obfuscated
     */
    @Override
    public boolean obfuscatesBeaconType(BeaconType beaconType) {
        if (beaconType == BeaconType.API_NETWORK_REQUEST) {
            return true;
        }

        return false;
    }
}
