/*
 * Prepares a SQL call for a session and registers it under a new statement ID. handle reads the
 * SQL from element 0 and the parameter count from element 1, builds a CallableStatement with
 * prepareCall and stores it in the session. A call with no parameters runs at once, and any result
 * set is stored for later fetches. A call with parameters is only prepared, leaving execution to
 * the run request that looks it up by ID.
 */
package com.velronia.jdbcgateway.handlers;

import com.velronia.jdbcgateway.DataPacket;
import com.velronia.jdbcgateway.PacketHandlerFactory;
import com.velronia.jdbcgateway.ResponseStatus;
import com.velronia.jdbcgateway.logging.LoggingFW;
import com.velronia.jdbcgateway.util.ActiveSessions;
import com.velronia.jdbcgateway.util.DbQueryParam;
import com.velronia.jdbcgateway.util.SessionData;

import java.io.BufferedOutputStream;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;

public class MPrepareQueryHandler extends DataPacket {

	public MPrepareQueryHandler() {
	    super(PacketHandlerFactory.M_PREPARE_QUERY);
	    multiRequest = true;
	}

    @Override
    public String getPacketName() {
        return "MPrepareQueryHandler";
    }
    
    @Override
	public DataPacket handle() {
        if (elements.size() < 2) {
            return new UserErrorHandler("MPreparedQuery handle expects at least 3 elements, containing the SQL string and total number of parameters.");
        } 
        
        SessionData mySession = ActiveSessions.getInstance().getSession(sessionIDOrStatus);
		if (mySession == null) {
	        LoggingFW.log(LoggingFW.ERROR, this, "Session does not exist while trying to run MRunMoreResults.");
			return new UserErrorHandler("Session does not exist.");
		}			

		// Check if the sql query is null
		String sqlQuery = getElementAsString(0);
		if (sqlQuery == null) {
		    return new UserErrorHandler("No SQL Query found.");
		}
		
		// Get the # of parameters
		int totalParams = getElementAsInt(1);
		
		if (totalParams > 0) {
		    for (int index = 2; index < totalParams; index++) {
		        DbQueryParam param = new DbQueryParam(elements.get(index));		        
		        System.out.println(param.data);
		    }
		}
		
        // Run the SQL and get the result set, if any
        try {

            // Prepare the statement
            CallableStatement stmt = mySession.getDbConn().prepareCall(sqlQuery);

            // Add the statement to the session
            long statementID = mySession.addStatement(stmt, sqlQuery, -1);
            
            // Clear the previous elements 
            elements.clear();

            // Add the header with statement ID
            addElement(statementID);
            
            // Reply layout is statement ID, result-set flag, update count, warning. An UPDATE of 3
            // rows with no parameters gives ID, 0, 3, warning; a call with 2 parameters gives ID,
            // -1, -1, warning, since nothing has run yet.
            if (totalParams == 0) {
                boolean resultSetGenerated;
                
                // Try to execute the statement without parameter binding
                try {
                    resultSetGenerated = stmt.execute();
                } catch (SQLException e) {
                    // The statement was already stored, so it is removed on failure; otherwise the
                    // ID would still point at a statement whose run failed.
                    mySession.removeStatement(statementID);
                    return new SQLErrorHandler(e);
                }

                // Per JDBC, getUpdateCount is -1 when the result is a result set, so a query reply
                // carries flag 1 with count -1.
                long updateCount = stmt.getUpdateCount();
    
                if (resultSetGenerated) {
                    
                    // Get the new result set
                    mySession.addResultSet(statementID, stmt.getResultSet());
                    
                    // Write the fact that result set was generated
                    addElement(1);
                } else {
                    addElement(0);
                }
                
                // Add the update count
                addElement(updateCount);
            } else {
                addElement(-1);
                addElement(-1L);
            }
            
            // Warning 
            SQLWarning warnings = stmt.getWarnings();
            if (warnings == null) {
                // An empty string means no warning here, unlike the marker string used by the
                // more-results reply.
                addElement("");                
            } else {
                addElement(warnings.getMessage());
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
