package com.velronia.jdbcgateway;

/**
 * <pre>
 * Constant response status codes sent back to the client.
 * </pre>
 *
 */
public interface ResponseStatus {
    
    int STARTING_INDEX = 10000; // Instead of starting at zero
    
    // Invalid request
    int INVALID_REQUEST = -1;
    
    // General purpose response status 
    int SUCCESS		= STARTING_INDEX + 1;
    /**
     * Status codes run from 10001 to 10004, so they never equal a packet identifier from 1 to 50.
     */
    int SQL_ERROR 	= STARTING_INDEX + 2;
    int USER_ERROR 	= STARTING_INDEX + 3;
    int PROGRAMMING_ERROR = STARTING_INDEX + 4;
           
}
