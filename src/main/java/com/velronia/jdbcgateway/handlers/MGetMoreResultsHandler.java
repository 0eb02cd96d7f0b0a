/*
 * Moves a session's statement on to its next result. handle closes the result set the session
 * holds for that statement and calls Statement.getMoreResults. It stores any new result set under
 * the same statement ID so later fetches read it. The reply is a flag, 1 for a new result set or 0
 * otherwise, then the statement's warning text or the marker $ITS_A_NULL$ when there is none.
 */
package com.velronia.jdbcgateway.handlers;

import com.velronia.jdbcgateway.DataPacket;
import com.velronia.jdbcgateway.PacketHandlerFactory;
import com.velronia.jdbcgateway.ResponseStatus;
import com.velronia.jdbcgateway.logging.LoggingFW;
import com.velronia.jdbcgateway.util.ActiveSessions;
import com.velronia.jdbcgateway.util.SessionData;

import java.io.BufferedOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

public class MGetMoreResultsHandler extends DataPacket {

	public MGetMoreResultsHandler() {
	    super(PacketHandlerFactory.M_GET_MORE_RESULTS);
	    multiRequest = true;
	}

    @Override
    public String getPacketName() {
        return "MGetMoreResultsHandler";
    }
    
    @Override
	public DataPacket handle() {
        // The one element must be the statement ID; any other count, including an empty request,
        // is refused before the session is looked up.
        if (elements.size() != 1) {
            return new UserErrorHandler("GetMoreResults handle expects 1 element, containing the statement ID");
        } 
        
        SessionData mySession = ActiveSessions.getInstance().getSession(sessionIDOrStatus);
		if (mySession == null) {
	        LoggingFW.log(LoggingFW.ERROR, this, "Session does not exist while trying to run MRunMoreResults.");
			return new UserErrorHandler("Session does not exist.");
		}			

		// Fetch the statement
        long statementID = getElementAsLong(0);		
        Statement stmt = mySession.getStatement(statementID);
        if (stmt == null) {
            LoggingFW.log(LoggingFW.ERROR, this, "Statement is null while trying to run MRunMoreResults.");
            return new UserErrorHandler("Statement is null. Try running it again.");
        } 
        
        // Move to the next result, if any
        try {

            // Close the previous result set
            ResultSet previousResultSet = mySession.getResultSet(statementID);
            // Guarded because the session may hold no result set for this statement.
            if (previousResultSet != null) {
                previousResultSet.close();
            }
        
            // Get the next result set from the statement
            boolean moreResultsAvailable = stmt.getMoreResults();

            // Clear the previous elements 
            elements.clear();
            
            // Per JDBC, getMoreResults is false both for an update count and for the end of
            // results, so 0 covers both; the stored result set is replaced only when it is true.
            if (moreResultsAvailable) {
                
                // Get the new result set
                mySession.addResultSet(statementID, stmt.getResultSet());
                
                // Write the header
                addElement(1);
            } else {
                addElement(0);
            }
            
            SQLWarning warning = stmt.getWarnings();
            if (warning != null) {
                addElement(warning.getMessage());
            } else {
                // Warnings come from the statement, not the result set; this marker, not an empty
                // string, signals that there are none.
                addElement("$ITS_A_NULL$");
            }
            
            // Mark the request as successful
            sessionIDOrStatus = ResponseStatus.SUCCESS;
            return this;
        } catch (SQLException e) {
            return new SQLErrorHandler(e);
        }
	}

	@Override
    public long handleResultset(BufferedOutputStream out) {
	    throw new UnsupportedOperationException("This method is not supported.");
	}

}
