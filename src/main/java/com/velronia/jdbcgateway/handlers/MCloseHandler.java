/*
 * Closes one statement of a session on request. handle checks the session and the statement ID in
 * element 0, removes that statement from the session, and answers with an empty SUCCESS packet. It
 * times this work in runSpan, which getPacketName reports.
 */
package com.velronia.jdbcgateway.handlers;

import com.velronia.jdbcgateway.DataPacket;
import com.velronia.jdbcgateway.PacketHandlerFactory;
import com.velronia.jdbcgateway.ResponseStatus;
import com.velronia.jdbcgateway.util.ActiveSessions;
import com.velronia.jdbcgateway.util.SessionData;

import java.io.BufferedOutputStream;

public class MCloseHandler extends DataPacket {

	/**
	 * Milliseconds measured from the session lookup to the removal; it stays 0 when handle returns
	 * early on an error.
	 */
	long runSpan = 0L;
	
	public MCloseHandler() {
	    super(PacketHandlerFactory.M_CLOSE);
	}

    @Override
    public String getPacketName() {
        return "MCloseHandler - RunSpan: "+runSpan+"ms";
    }
    
    @Override
	public DataPacket handle() {

        if (elements.size() == 0) {
            return new UserErrorHandler("Statement ID not found.");
        }

        long startTime = System.currentTimeMillis();
        SessionData mySession = ActiveSessions.getInstance().getSession(sessionIDOrStatus);
		if (mySession == null) {
			return new UserErrorHandler("Session does not exist.");
		}			
		
		// Fetch the statement ID
		long statementID = getElementAsLong(0);
		// Long.MIN_VALUE is refused as an ID; the check runs before elements.clear(), so nothing
		// has been removed when this error is returned.
		if (statementID == Long.MIN_VALUE) {
            return new UserErrorHandler("Invalid statement ID.");		    
		}
		
	    // Clear all elements
	    elements.clear();
		
		// Close the statement
	    mySession.removeStatement(statementID);
		
		// Mark the request as successful
		sessionIDOrStatus = ResponseStatus.SUCCESS;
		
	    runSpan = (System.currentTimeMillis() - startTime);

		return this;
	}

	@Override
    public long handleResultset(BufferedOutputStream out) {
	    throw new UnsupportedOperationException("This method is not supported.");
	}
}
