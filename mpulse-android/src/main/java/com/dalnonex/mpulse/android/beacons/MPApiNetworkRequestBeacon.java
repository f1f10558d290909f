package com.dalnonex.mpulse.android.beacons;

import com.dalnonex.mpulse.core.MPLog;
import com.dalnonex.mpulse.core.beacons.MPBeacon;
import com.dalnonex.mpulse.core.beacons.collector.BeaconType;
import com.dalnonex.mpulse.core.collection.ClientBeaconBatch.ClientBeaconRecord;
import com.dalnonex.mpulse.core.collection.MPBeaconCollector;

import java.net.URL;
import java.util.Date;

/**
 * Beacon for network events related to MPulse APIs.
 * 
 */
public class MPApiNetworkRequestBeacon extends MPBeacon {
	private static final String LOG_TAG = "MPApiNetworkRequestBeacon";

	/** URL of request */
	private String _url;
	/** The error code returned from the server, if the request failed. */
	private int _networkErrorCode;
	/** The error message returned from the server, if the request failed. */
    private String _errorMessage;
	/** The data size of the response. */
    private long _contentSize;
    /** Duration of the whole cycle of the request (in milliseconds) */
    private int _duration;
    /** Time to the first byte of the response (in milliseconds) */
    private int _ttfb;
    /** The end time of the request */
    private Date _endTime;

    /** Do not overwrite the timestamp while batching up a beacon */
	private boolean _hasResetTimeStamp = false;

	/**
	 * Default constructor. Creates a beacon that can be reported to
	 * the beacon collector to build a beacon beacon.
	 * 
	 * @param url
	 */
	public MPApiNetworkRequestBeacon(URL url) {
		super();
		// The URL must be non-null. Its string form is stored so that serialize() and toString()
		// can use it directly.
		this._url = url.toExternalForm();
		this._networkErrorCode = 0;
		this._errorMessage = "";
		MPLog.debug(LOG_TAG, "Initialized network beacon: " + this);
	}
	
	/**
	 * Called if request completed successfully.
	 * 
	 * @param responseSize
	 */
	public void endRequestWithBytes(int responseSize) {
        _endTime = new Date();
		this._contentSize = responseSize;
        // The duration is measured from the beacon's timestamp, which is the request start. For
        // example, a timestamp of 1000 ms and an end of 1350 ms give 350.
        _duration = (int) (_endTime.getTime() - getTimestamp().getTime());
        MPLog.debug(LOG_TAG, "Adding \"success\" network beacon: " + this);
		// End time and duration are set before the beacon reaches the collector, so it sees the
		// final values.
		MPBeaconCollector.sharedInstance().addBeacon(this);
    }
	
	/**
	 * Called if network request fails.
	 * 
	 * @param errorCode
	 * @param message
	 */
	public void setNetworkError(int errorCode, String message) {
        _endTime = new Date();
		this._networkErrorCode = errorCode;
		this._errorMessage = message;
        // Same start-to-end measurement as the success path, taken at the moment of failure.
        _duration = (int) (_endTime.getTime() - getTimestamp().getTime());
        MPLog.debug(LOG_TAG, String.format("Adding \"failure\" network beacon: [URL=%s, contentSize=%d, duration=%d, ErrorCode=%d]", _url, _contentSize, _duration, _networkErrorCode));
		MPBeaconCollector.sharedInstance().addBeacon(this);
    }
	
  @Override
  public String toString() {
    StringBuilder s = new StringBuilder();

    s.append("[MPApiNetworkRequestBeacon: ");
    s.append("URL='" + _url + "'");
    s.append(", duration=" + String.valueOf(_duration));
    s.append(", timeStamp=" + String.valueOf(getTimestamp()));
    s.append(", errorCode=" + String.valueOf(_networkErrorCode));
    s.append(", errorMessage='" + String.valueOf(_errorMessage) + "'");
    s.append(", contentSize=" + String.valueOf(_contentSize));
    s.append("]");

    return s.toString();
  }
	
	@Override
	public void resetTimestamp() {
		// Only the first call resets the start time. Later calls during batching keep it, so the
		// duration still spans the whole request.
		if (!_hasResetTimeStamp) {
			super.resetTimestamp();
			_hasResetTimeStamp = true;
		}
	}
	  
  public String getUrl() {
    return _url;
  }
  
  public void setUrl(String url) {
    _url = url;
  }
  
  public int getNetworkErrorCode() {
    return _networkErrorCode;
  }
  
  public void setNetworkErrorCode(int networkErrorCode) {
    _networkErrorCode = networkErrorCode;
  }
  
  public String getErrorMessage() {
    return _errorMessage;
  }
  
  public void setErrorMessage(String errorMessage) {
    _errorMessage = errorMessage;
  }
  
  public double getDuration() {
    return _duration;
  }
  
  public void setDuration(int duration) {
    _duration = duration;
  }

  public void setContentSize(long contentSize) {
    _contentSize = contentSize;
  }

  public void setTtfb(int ttfb) {
    _ttfb = ttfb;
  }

  public BeaconType getBeaconType() {
    return BeaconType.API_NETWORK_REQUEST;
  }


  @Override
  public void serialize(ClientBeaconRecord.Builder record) {
    super.serialize(record);

    if (record == null) {
      return;
    }

    ClientBeaconRecord.ApiNetworkRequestData.Builder apiRequestBuilder =
      new ClientBeaconRecord.ApiNetworkRequestData.Builder();

    // Duration is always written, even as 0 when the request was never ended.
    apiRequestBuilder.duration = _duration;

    if (_url != null) {
      apiRequestBuilder.url = _url;
    }

    // A code of 0 means no error, so it is left out of the record.
    if (_networkErrorCode != 0) {
      apiRequestBuilder.network_error_code = _networkErrorCode;
    }

    if (_ttfb != 0) {
      apiRequestBuilder.ttfb = _ttfb;
    }

    record.api_network_request_data = apiRequestBuilder.build();
  }
}
