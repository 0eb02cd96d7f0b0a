/*
 * Runs one SQL statement on the session's JDBC connection and replies with an ID for the
 * registered statement, a result-set flag, the update count and the first warning text. handle()
 * checks the request, finds the session through sessionIDOrStatus and checks that the connection
 * is still valid. It then executes the statement and registers it, plus any result set, with the
 * session. The request's elements list is cleared and refilled as the response.
 */
package com.velronia.jdbcgateway.handlers;

import com.velronia.jdbcgateway.DataPacket;
import com.velronia.jdbcgateway.PacketHandlerFactory;
import com.velronia.jdbcgateway.ResponseStatus;
import com.velronia.jdbcgateway.logging.LoggingFW;
import com.velronia.jdbcgateway.util.ActiveSessions;
import com.velronia.jdbcgateway.util.SessionData;

import java.io.BufferedOutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.List;

public class MRunQueryHandler extends DataPacket {

	/** Single query is executed in this packet */

	public MRunQueryHandler() {
		super(PacketHandlerFactory.M_RUN_QUERY);
		this.multiRequest = true;
	}
	public String getPacketName() { return "MRunQueryHandler"; }

	public DataPacket handle() {

		// Element 0: SQL Query
		// Element 1: Max Rows being returned...optional
		
		if ( elements.size() == 0 ) {
			return new UserErrorHandler("SQL Query not found");
		}

		SessionData mySession = ActiveSessions.getInstance().getSession(this.sessionIDOrStatus);

		if ( mySession == null ) {
			return new UserErrorHandler("Session does not exist.");
		}

		String sqlQuery = getElementAsString(0);
		if ( sqlQuery == null ) {
			return new UserErrorHandler("No SQL Query found.");
 		}

		// Read before the clear below, because the same elements list is reused for the response.
		int maxRowsRequested = getElementAsInt(1);

		// Create the response packet
		this.elements.clear();
		
		Connection dbConn = mySession.getDbConn();
		
		// Log when a new query arrives while earlier statements are still active.
		if ( mySession.getActiveStatementCount() > 0 ) {
			// Only logs; the new query still runs. Previous queries are joined with CRLF and no
			// trailing separator, so ["a","b"] gives "a\r\nb".
			StringBuffer buffer = new StringBuffer();
			List<String> lastQueries = mySession.getLastQueries();
			for ( int i = 0; i < lastQueries.size(); i++ ) {
				buffer.append(lastQueries.get(i));
				if ( i < lastQueries.size() - 1 ) {
					buffer.append("\r\n");
				}
			}
			LoggingFW.log(LoggingFW.WARN, this, "There are active statements in the session. Trying to run a new query. Last queries: " + buffer.toString()); 
		}
		
		try {
			
			// isValid waits up to 5 seconds; a dead connection is reported as an SQL error with
			// state 08S01 and code 0.
			if (!dbConn.isValid(5)) {
				return new SQLErrorHandler(
						"Connection is not valid and is closed. Try reconnecting.", 
						"08S01", 
						0);
			}
			
			Statement stmt = dbConn.createStatement();
			
			boolean resultSetGenerated;
			
			try {
				
				resultSetGenerated = stmt.execute(sqlQuery);
				
			}catch (SQLException e) {
				
				// The statement is closed here because it has not yet been registered with the
				// session and nothing else holds it.
				LoggingFW.log(LoggingFW.ERROR, this, "Query: " + sqlQuery + " failed with error: " + e.getMessage() + ".");
				
				//Close the statement
				stmt.close();
				
				return new SQLErrorHandler(e);
				
			}

			// Registration happens only after a successful execute. maxRowsRequested is stored
			// with the statement for later use.
			long stmtID = mySession.addStatement(stmt, sqlQuery, maxRowsRequested);		
			
			// By JDBC rules this is -1 when the first result is a result set, so a plain query
			// reports -1.
			long updateCount = stmt.getUpdateCount();
			
			if ( resultSetGenerated ) {
				// Register the resultset under this statement's ID
				
				mySession.addResultSet(stmtID, stmt.getResultSet());				
			}
			
			// Response layout: statement ID, 1 or 0 for result set, update count, then warning
			// text. Only the first warning's message is sent; an empty string means no warning.
			addElement(stmtID);
			addElement(resultSetGenerated ? 1 : 0);
			addElement(updateCount);
			
			SQLWarning warnings = stmt.getWarnings();
			if ( warnings != null ) {
				addElement(warnings.getMessage());
			} else {
				addElement("");
			}
			
			this.sessionIDOrStatus = ResponseStatus.SUCCESS;

			return this;

		} catch (SQLException e) {
			// Catches failures from isValid, createStatement and the calls made after execute.
			return new SQLErrorHandler(e);
		}

	}
	
	public long handleResultset(BufferedOutputStream out) {
		throw new UnsupportedOperationException("This method is not supported.");
	}

}
