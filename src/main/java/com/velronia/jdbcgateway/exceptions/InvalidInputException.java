/*
 * Checked exception carrying a message and, optionally, the cause that triggered it, passed to
 * Exception.
 */
package com.velronia.jdbcgateway.exceptions;

public class InvalidInputException extends Exception {

    public InvalidInputException(String message) {
        super(message);
    }

    public InvalidInputException(String message, Throwable cause) {
        super(message, cause);
    }
}
