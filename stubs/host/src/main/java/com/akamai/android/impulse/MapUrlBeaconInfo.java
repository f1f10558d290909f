package com.akamai.android.impulse;

import java.net.URL;
import java.util.Date;

/**
 * Stand-in for the host SDK's record of one network request, which the host hands to
 * IAkaMpulse.sendBeacon. Only the fields that AkaMpulseImpl reads.
 */
public class MapUrlBeaconInfo {
    public URL mUrl;
    public int mDuration;
    public long mContentSize;
    public int mTtfb;
    public Date mTimeStamp;
    public int mResponseCode;
    public String mReasonPhrase;
    /** The HttpResponse or HttpURLConnection of the request. */
    public Object mConnection;
}
