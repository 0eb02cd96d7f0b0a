/*
 * Streams the next batch of rows from a result set a session already holds. The request carries a
 * statement ID and a row count. handleResultset finds the session and that statement's result set,
 * then writes up to the requested rows straight to the output stream, starting after the rows sent
 * earlier. It stores the new total in the session so the next fetch carries on from there. handle
 * is unsupported because the reply is the stream itself.
 */
package com.velronia.jdbcgateway.handlers;

import com.velronia.jdbcgateway.DataPacket;
import com.velronia.jdbcgateway.PacketHandlerFactory;
import com.velronia.jdbcgateway.logging.LoggingFW;
import com.velronia.jdbcgateway.util.ActiveSessions;
import com.velronia.jdbcgateway.util.SessionData;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MFetchHandler extends DataPacket {

	public MFetchHandler() {
        super(PacketHandlerFactory.M_FETCH);
        multiRequest = true;
        largeDataIsReturned = true;
	}

    @Override
    public String getPacketName() {

        // Determine batchSize
        int batchSize = 0;
        // Element 1 holds the batch size; with fewer than two elements, or when parsing fails and
        // is only logged, the name reports 0.
        if (elements.size() >= 2) {
            try {
                batchSize = getElementAsInt(1);
            } catch (NumberFormatException e) {
                LoggingFW.log(LoggingFW.ERROR, this, "Unable to parse batch size. Error: "+e.getMessage());
            }
        }

        return "MFetchHandler - BatchSize: " + batchSize;
    }


	@Override
	public DataPacket handle() {
	    throw new UnsupportedOperationException("This method is not supported.");
	}

	@Override
	public long handleResultset(BufferedOutputStream out) {
	    // Exactly two elements are needed: statement ID at 0 and requested row count at 1. Every
	    // early exit returns -1, following the rule given at the end of this method.
	    if (elements.size() != 2) {
	        LoggingFW.log(LoggingFW.ERROR, this, "The MFetchHandler requires exactly 2 elements. Actual size: "+elements.size());
	        return -1L;
	    }
	    
	    SessionData mySession = ActiveSessions.getInstance().getSession(sessionIDOrStatus);
	    if (mySession == null) {
            LoggingFW.log(LoggingFW.ERROR, this, "Session does not exist while trying to run MFetchHandler.");
	        return -1L;
	    }
	    
        // Fetch the statement ID and the number of rows requested
	    long statementID = getElementAsLong(0);
	    int requestedRecordCount = getElementAsInt(1);

        // Clear the frame elements
        // Prepare to stream the result set back
        elements.clear();
        
        // Fetch the ResultSet
        ResultSet rs = mySession.getResultSet(statementID);
        if (rs == null) {
            LoggingFW.log(LoggingFW.ERROR, this, "ResultSet does not exist while trying to run MFetchHandler.");
            return -1L;
        }

        // Write the resultset
        try {
            String warning = rs.getWarnings() == null ? ""  : rs.getWarnings().getMessage(); 

            // get the number of records already sent
            long rowsWrittenSoFar = mySession.getRowsSentSoFar(statementID);
            
            // write the resultset
            long newCount = writeResultsetToStream(rs, out, false, 1, warning, requestedRecordCount, rowsWrittenSoFar);
            
            // Running total per statement: if 100 rows were sent before and this call writes 50,
            // the session now stores 150 and the next fetch starts after row 150.
            mySession.setRowsSentSoFar(statementID, (rowsWrittenSoFar + newCount));
            return newCount;
        } catch (SQLException e) {
            LoggingFW.log(LoggingFW.ERROR, this, "Error while trying to write resultset to stream due to SQLException. "+e.getMessage());            
        } catch (IOException e) {
            LoggingFW.log(LoggingFW.ERROR, this, "Error while trying to write resultset to stream due to IOException. "+e.getMessage());                        
        }
        // The rows could not all be written: end the connection, so the client does not wait for the rest
        return -1L;
	}
}
