package com.akamai.android.impulse;

import android.content.Context;

import java.net.URL;
import java.util.Date;

/**
 * Stand-in for the interface through which the host SDK, which can't be had here, loads this
 * library's adapter (AkaMpulseImpl). Only the members that the adapter implements.
 */
public interface IAkaMpulse {
    IAkaMpulse initializeWithAPIKey(String apiKey, URL serverUrl, Context context);

    void sendBeacon(MapUrlBeaconInfo beaconInfo);

    void setViewGroup(String viewGroup);

    String getViewGroup();

    void resetViewGroup();

    void shutdown();

    void sendCustomTimer(String timerName, long timerValue);

    void sendCustomMetric(String metricName, Integer metricValue, Date timeStamp);
}
