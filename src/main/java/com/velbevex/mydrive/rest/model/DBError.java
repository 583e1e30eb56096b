/*
 * Describes a failure by its message, stack traces, source, exception type and status. It is
 * either deserialized by Gson from the server's error object or built locally. The copy
 * constructor and Assign copy it field by field, while the exception constructor and
 * ParseException fill it from a Java exception. getErrorString flattens every field into one
 * log-ready line.
 */
package com.velbevex.mydrive.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class DBError {

    /**
     * Status value for success; new instances start with it.
     */
    public static int ERR_SUCCESS = 0;

    @SerializedName("StackTrace")
    private String mStackTrace = null;

    @SerializedName("InnerStackTrace")
    private String mInnerStackTrace = null;

    @SerializedName("Message")
    private String mMessage = null;

    @SerializedName("Source")
    private String mSource = null;

    @SerializedName("ExceptionType")
    private String mExceptionType = null;

    @SerializedName("Status")
    private int mStatus = ERR_SUCCESS;

    public DBError() {

    }

    public DBError(Exception ex) {
        this();
        ParseException(ex);
    }

    public DBError(DBError err) {
        this();
        Assign(err);
    }

    /**
     * Shallow copy: all six fields are overwritten from the source, which must be non-null.
     */
    public void Assign(DBError error) {
        setStackTrace(error.getStackTrace());
        setInnerStackTrace(error.getInnerStackTrace());
        setMessage(error.getMessage());
        setSource(error.getSource());
        setExceptionType(error.getExceptionType());
        setStatus(error.getStatus());
    }

    public void ParseException(Exception ex) {
        // Arrays.toString renders the frames as one bracketed, comma-separated string.
        setStackTrace(Arrays.toString(ex.getStackTrace()));
        // Inner trace and source are cleared rather than derived, so values from an earlier
        // assignment don't linger; mStatus is left as it was.
        setInnerStackTrace(null);
        setMessage(ex.getMessage());
        setSource(null);
        // Class.toString yields for example "class java.io.IOException", with the "class " prefix
        // included.
        setExceptionType(ex.getClass().toString());
    }

    public String getStackTrace() {
        return mStackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.mStackTrace = stackTrace;
    }

    public String getInnerStackTrace() {
        return mInnerStackTrace;
    }

    public void setInnerStackTrace(String innerStackTrace) {
        this.mInnerStackTrace = innerStackTrace;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    public String getSource() {
        return mSource;
    }

    public void setSource(String source) {
        this.mSource = source;
    }

    public String getExceptionType() {
        return mExceptionType;
    }

    public void setExceptionType(String exceptionType) {
        this.mExceptionType = exceptionType;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    public String getErrorString() {
        return "Status:" + mStatus + " Message: " + mMessage+
                " InnerStackTrace: " + mInnerStackTrace + " ExceptionType: " + mExceptionType +
                " Source: " + mSource + " StackTrace: " + mStackTrace;
    }
}
