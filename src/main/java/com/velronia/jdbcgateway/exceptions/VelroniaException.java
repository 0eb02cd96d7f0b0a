package com.velronia.jdbcgateway.exceptions;

/**
 * The class is designed to provide consistent approach for processing
 * exceptions. It is expected that all "application specific" or "checked"
 * exceptions should use this class. 
 *
 */
public class VelroniaException extends Exception {
    
    private int errorCode;

    public VelroniaException(String message) {
        super(message);
    }
    
    public VelroniaException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }    
    
    public VelroniaException(String message, int errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }        

    public VelroniaException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
