/*
 * Error reply that carries an SQL failure to the client. The two filled constructors both produce
 * four elements in the same order: display text, message, SQLState and error code as a string. The
 * no-argument constructor leaves status and elements unset.
 */
package com.velronia.jdbcgateway.handlers;

import com.velronia.jdbcgateway.DataPacket;
import com.velronia.jdbcgateway.PacketHandlerFactory;
import com.velronia.jdbcgateway.ResponseStatus;
import com.velronia.jdbcgateway.config.Configuration;

import java.io.BufferedOutputStream;
import java.sql.SQLException;

public class SQLErrorHandler extends DataPacket {

	public SQLErrorHandler(SQLException e) {
		super(PacketHandlerFactory.SQL_ERROR);
		this.sessionIDOrStatus = ResponseStatus.SQL_ERROR;
		addElement( formatSQLException(e) );
		// The raw message of the first exception only, separate from the chained text in element
		// 0.
		addElement( e.getMessage() );
		addElement( e.getSQLState() );
		addElement( e.getErrorCode() + "" );
	}

	public SQLErrorHandler(String errorMessage, String sqlState, int errorCode) {
		super(PacketHandlerFactory.SQL_ERROR);
		this.sessionIDOrStatus = ResponseStatus.SQL_ERROR;
		addElement(errorMessage);
		// The message is added twice so that this layout matches the one built from an
		// SQLException.
		addElement(errorMessage);
		addElement(sqlState);
		addElement(errorCode + "" );
	}

	protected String formatSQLException(SQLException se) {
		
		// State and code are taken from the first exception before the loop replaces se with later
		// links in the chain.
		String sqlState = se.getSQLState();
		int errorCode = se.getErrorCode();
		
		StringBuffer sb = new StringBuffer();
		sb.append(se.getMessage());
		// Follows at most 10 chained exceptions, so the text holds at most 11 messages separated
		// by CRLF.
		for ( int i = 0; i < 10; i++ ) {
			se = se.getNextException();
			if ( se == null ) {
				break;
			}
			sb.append("\r\n").append(se.getMessage());
		}

		// The state and code suffix is added only when the display.sql.state.in.error setting is
		// true.
		if ( Configuration.getInstance().getPropertyAsBoolean("display.sql.state.in.error")) {
			return sb.toString() + " - SQL State: " + sqlState + " - Error code: " + errorCode;
		}else {
			return sb.toString();
		}

	}
	
	/** This constructor intentionally does not set anything... */
	public SQLErrorHandler() {
		super(PacketHandlerFactory.SQL_ERROR);
		
	}

	public String getPacketName() { return "SQLErrorHandler"; }
	
	public DataPacket handle() {
		// Returns null, since an error packet has nothing further to process.
		return null;
	}
	
	public long handleResultset(BufferedOutputStream out) {
		throw new UnsupportedOperationException("This method is not supported.");
	}


}
