// Stand-in for the persistence framework: a database failure carrying the framework's error code.
package com.zoho.mickey.exception;

public class DataBaseException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public DataBaseException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public DataBaseException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
