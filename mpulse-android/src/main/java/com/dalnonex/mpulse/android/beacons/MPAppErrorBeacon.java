/*
 * Holds the details of one app error and turns them into an error record for the beacon collector.
 * The static sendBeacon builds an instance, copies in only the arguments that carry a value, and
 * adds it to the shared collector. Later, serialize writes the base beacon fields first and then
 * an AppErrorData section that holds only the fields that are set, non-empty or not at their
 * default. Source and via default to APP and type to "Error".
 */
package com.dalnonex.mpulse.android.beacons;

import com.dalnonex.mpulse.core.MPLog;
import com.dalnonex.mpulse.core.beacons.MPBeacon;
import com.dalnonex.mpulse.core.beacons.collector.BeaconErrorFrame;
import com.dalnonex.mpulse.core.beacons.collector.BeaconErrorSource;
import com.dalnonex.mpulse.core.beacons.collector.BeaconErrorVia;
import com.dalnonex.mpulse.core.beacons.collector.BeaconEvent;
import com.dalnonex.mpulse.core.beacons.collector.BeaconType;
import com.dalnonex.mpulse.core.collection.ClientBeaconBatch.ClientBeaconRecord;
import com.dalnonex.mpulse.core.collection.MPBeaconCollector;

import java.util.List;

/**
 * This beacon is used to report errors that occur during the user's interactions
 * with the mobile app, and related data.
 * <ul>
 * <li>Important
 * <p>We recommend that you develop your own exceptions handler in the native app to
 * take advantage of this feature.  Methods are provided here to allow your app to
 * send beacons containing error information to mPulse.
 * <li>You also need to end the batch to send the beacon--calling sendBeacon() is
 * not sufficient.
 * </ul>
 * <p>
 *
 */
public class MPAppErrorBeacon extends MPBeacon {
  private static final String LOG_TAG = "MPAppErrorBeacon";

  private static final BeaconErrorSource DEFAULT_SOURCE = BeaconErrorSource.APP;
  private static final BeaconErrorVia DEFAULT_VIA = BeaconErrorVia.APP;
  private static final String DEFAULT_TYPE = "Error";

  /**
   * Starts at 1, and serialize writes the count only when it is above 1, so a count of 1, 0 or a
   * negative value all leave the record field unset.
   */
  private int _count = 1;
  /**
   * Boxed fields use null to mean "not set". Their setters take a plain int, so once a value is
   * set it cannot be cleared back to null through them.
   */
  private Integer _code;
  private String _message;
  private String _functionName;
  private String _fileName;
  private Integer _lineNumber;
  private Integer _columnNumber;
  private String _className;
  private String _stack;
  /**
   * Because of this default, the record carries type "Error" unless setType stores another
   * non-empty string. Storing null or an empty string drops the type from the record entirely.
   */
  private String _type = DEFAULT_TYPE;
  private String _extra;
  private BeaconErrorSource _source = DEFAULT_SOURCE;
  private BeaconErrorVia _via = DEFAULT_VIA;
  private List<BeaconEvent> _events;
  private List<BeaconErrorFrame> _frames;

  public MPAppErrorBeacon() {
    super();
  }
  
  public int getCount() {
    return _count;
  }
  
  public void setCount(int count) {
    _count = count;
  }
  
  public Integer getCode() {
    return _code;
  }
  
  public void setCode(int code) {
    _code = code;
  }
  
  public String getMessage() {
    return _message;
  }
  
  public void setMessage(String message) {
    _message = message;
  }
  
  public String getFunctionName() {
    return _functionName;
  }
  
  public void setFunctionName(String functionName) {
    _functionName = functionName;
  }
  
  public String getFileName() {
    return _fileName;
  }
  
  public void setFileName(String fileName) {
    _fileName = fileName;
  }
  
  public Integer getLineNumber() {
    return _lineNumber;
  }
  
  public void setLineNumber(int lineNumber) {
    _lineNumber = lineNumber;
  }
  
  public Integer getColumnNumber() {
    return _columnNumber;
  }
  
  public void setColumnNumber(int columnNumber) {
    _columnNumber = columnNumber;
  }
  
  public String getClassName() {
    return _className;
  }
  
  public void setClassName(String className) {
    _className = className;
  }
  
  public String getStack() {
    return _stack;
  }
  
  public void setStack(String stack) {
    _stack = stack;
  }
  
  public String getType() {
    return _type;
  }
  
  public void setType(String type) {
    _type = type;
  }
  
  public String getExtra() {
    return _extra;
  }
  
  public void setExtra(String extra) {
    _extra = extra;
  }
  
  public BeaconErrorSource getSource() {
    return _source;
  }
  
  public void setSource(BeaconErrorSource source) {
    _source = source;
  }
  
  public BeaconErrorVia getVia() {
    return _via;
  }
  
  public void setVia(BeaconErrorVia via) {
    _via = via;
  }
  
  public List<BeaconEvent> getEvents() {
    return _events;
  }
  
  public void setEvents(List<BeaconEvent> events) {
    _events = events;
  }
  
  public List<BeaconErrorFrame> getFrames() {
    return _frames;
  }
  
  public void setFrames(List<BeaconErrorFrame> frames) {
    _frames = frames;
  }
  
  public BeaconType getBeaconType() {
    return BeaconType.APP_ERROR;
  }

  @Override
  public void serialize(ClientBeaconRecord.Builder record) {
    super.serialize(record);

    if (record == null) {
      return;
    }

    ClientBeaconRecord.AppErrorData.Builder errorBuilder =
      new ClientBeaconRecord.AppErrorData.Builder();

    if (_count > 1) {
      errorBuilder.count = _count;
    }

    // Written on every record, as milliseconds since the epoch taken from the base beacon's
    // timestamp, which must therefore be non-null.
    errorBuilder.timestamp = this.getTimestamp().getTime();

    // Only a positive code is sent. For example, a code of 0 or -5 stored through setCode is left
    // out of the record.
    if (_code != null && _code > 0) {
      errorBuilder.code = _code;
    }

    if (_message != null && _message.length() > 0) {
      errorBuilder.message = _message;
    }

    if (_functionName != null && _functionName.length() > 0) {
      errorBuilder.functionName = _functionName;
    }

    if (_fileName != null && _fileName.length() > 0) {
      errorBuilder.fileName = _fileName;
    }

    // Unlike code, line and column are written whenever they are set, including 0 or negatives
    // stored through the setters. sendBeacon only stores positive values.
    if (_lineNumber != null) {
      errorBuilder.lineNumber = _lineNumber;
    }

    if (_columnNumber != null) {
      errorBuilder.columnNumber = _columnNumber;
    }

    if (_className != null && _className.length() > 0) {
      errorBuilder.className = _className;
    }

    if (_stack != null && _stack.length() > 0) {
      errorBuilder.stack = _stack;
    }

    if (_type != null && _type.length() > 0) {
      errorBuilder.type = _type;
    }

    if (_extra != null && _extra.length() > 0) {
      errorBuilder.extra = _extra;
    }

    // The generated enums start at value 1, so index n stands at position n - 1; UNKNOWN (0) has
    // no counterpart there and is left unset. Source and via must be non-null here.
    if (_source.getIndex() > 0) {
      // For example, a source with index 2 maps to values()[1], the second generated constant.
      errorBuilder.source = ClientBeaconRecord.AppErrorSourceType.values()[_source.getIndex() - 1];
    }
    if (_via.getIndex() > 0) {
      errorBuilder.via = ClientBeaconRecord.AppErrorViaType.values()[_via.getIndex() - 1];
    }

    // Assigning here replaces any app_error_data the record already held.
    record.app_error_data = errorBuilder.build();
  }

  /**
   * Sends an instance of MPAppErrorBeacon.
   * 
   * @param count
   * @param code
   * @param message
   * @param fileName
   * @param functionName
   * @param lineNumber
   * @param columnNumber
   * @param className
   * @param type
   * @param extra
   * @param source
   * @param via
   */
  public static void sendBeacon(
    int count,
    int code,
    String message,
    String functionName,
    String fileName,
    int lineNumber,
    int columnNumber,
    String className,
    String stack,
    String type,
    String extra,
    BeaconErrorSource source,
    BeaconErrorVia via
  ) {
    // Any exception from building or adding the beacon is logged and swallowed, so the caller gets
    // no sign that the beacon was not queued.
    try {
      MPAppErrorBeacon beacon = new MPAppErrorBeacon();
      // The count is stored unchanged. A value of 1 or less is then omitted at serialize time.
      beacon.setCount(count);

      // In this API, non-positive numbers and null or empty strings mean "absent", so the matching
      // field keeps its default, null or "Error".
      if (code > 0) {
        beacon.setCode(code);
      }

      if (message != null && message.length() > 0) {
        beacon.setMessage(message);
      }

      if (functionName != null && functionName.length() > 0) {
        beacon.setFunctionName(functionName);
      }

      if (fileName != null && fileName.length() > 0) {
        beacon.setFileName(fileName);
      }

      if (lineNumber > 0) {
        beacon.setLineNumber(lineNumber);
      }

      if (columnNumber > 0) {
        beacon.setColumnNumber(columnNumber);
      }

      if (className != null && className.length() > 0) {
        beacon.setClassName(className);
      }

      if (stack != null && stack.length() > 0) {
        beacon.setStack(stack);
      }

      if (type != null && type.length() > 0) {
        beacon.setType(type);
      }

      if (extra != null && extra.length() > 0) {
        beacon.setExtra(extra);
      }

      // A null source or via keeps the APP default.
      if (source != null) {
        beacon.setSource(source);
      }

      if (via != null) {
        beacon.setVia(via);
      }

      // Adding the beacon to the collector only queues it. It goes out when the collector sends
      // its batch.
      MPBeaconCollector.sharedInstance().addBeacon(beacon);
    }
    catch (Exception e) {
      MPLog.warn(LOG_TAG, "Unable to send error beacon", e);
    }
  }
}
