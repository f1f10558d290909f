/*
 * Holds one stack frame of an error beacon: function, file, class, source text, and line and
 * column position. Every field is public and starts as null, and each getter returns the field
 * exactly as stored.
 */
package com.dalnonex.mpulse.android.beacons.collector;

public class BeaconErrorFrame {

    public String _functionName;
    public String _fileName;
    public Integer _lineNumber;
    public Integer _columnNumber;
    public String _source;
    public String _className;

    public String getFunctionName() {
        return _functionName;
    }
    /**
     * The setters are private and take int, so line and column numbers are boxed into the Integer
     * fields. Code outside this class can change values only through the public fields.
     */
    private void setFunctionName(String value) {
        _functionName = value;
    }

    public String getFileName() {
        return _fileName;
    }
    private void setFileName(String value) {
        _fileName = value;
    }

    public Integer getLineNumber() {
        return _lineNumber;
    }
    private void setLineNumber(int value) {
        _lineNumber = value;
    }

    public Integer getColumnNumber() {
        return _columnNumber;
    }
    private void setColumnNumber(int value) {
        _columnNumber = value;
    }

    public String getSource() {
        return _source;
    }
    private void setSource(String value) {
        _source = value;
    }

    public String getClassName() {
        return _className;
    }
    private void setClassName(String value) {
        _className = value;
    }

}
