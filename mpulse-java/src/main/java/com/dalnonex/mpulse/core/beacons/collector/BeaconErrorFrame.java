/*
 * Holds the details of one error stack frame: function, file, class, source, and line and column
 * position. The fields are public and the setters private, so code outside the class reads through
 * the getters but can only change a frame by writing the fields directly.
 */
package com.dalnonex.mpulse.core.beacons.collector;

public class BeaconErrorFrame {

    public String _functionName;
    public String _fileName;
    /**
     * Line and column are boxed Integers that start as null, so an unset position reads back as
     * null rather than zero.
     */
    public Integer _lineNumber;
    public Integer _columnNumber;
    public String _source;
    public String _className;

    public BeaconErrorFrame() {}

    /**
     * A single frame of an error's stack.
     *
     * Default getters and setters, however the setters are private.
     */

    public String getFunctionName() {
        return this._functionName;
    }

    private void setFunctionName(String functionName) {
        this._functionName = functionName;
    }

    public String getFileName() {
        return this._fileName;
    }

    private void setFileName(String fileName) {
        this._fileName = fileName;
    }

    public Integer getLineNumber() {
        return this._lineNumber;
    }

    /**
     * Takes a primitive int that is boxed on assignment, so this setter can never put the field
     * back to null.
     */
    private void setLineNumber(int lineNumber) {
        this._lineNumber = lineNumber;
    }

    public Integer getColumnNumber() {
        return this._columnNumber;
    }

    private void setColumnNumber(int columnNumber) {
        this._columnNumber = columnNumber;
    }

    public String getSource() {
        return this._source;
    }

    private void setSource(String source) {
        this._source = source;
    }

    public String getClassName() {
        return this._className;
    }

    private void setClassName(String className) {
        this._className = className;
    }
}
