/*
 * Fallback reply that keeps the identifier it was built with, leaves the elements untouched and
 * answers with the INVALID_REQUEST status; it has no result set to stream.
 */
package com.velronia.jdbcgateway.handlers;

import com.velronia.jdbcgateway.DataPacket;
import com.velronia.jdbcgateway.ResponseStatus;

import java.io.BufferedOutputStream;

public class InvalidRequestHandler extends DataPacket {

	public InvalidRequestHandler(int uniqueIdentifier) {
        super(uniqueIdentifier);
	}

    @Override
    public String getPacketName() {
        return "InvalidRequestHandler";
    }
    
    @Override
	public DataPacket handle() {
	    sessionIDOrStatus = ResponseStatus.INVALID_REQUEST;
		return this;
	}

	@Override
    public long handleResultset(BufferedOutputStream out) {
	    throw new UnsupportedOperationException("This method is not supported.");
	}

}
