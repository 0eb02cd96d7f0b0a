/*
 * Applies transaction control to the session's connection from a single code letter. C commits, R
 * rolls back, A turns auto-commit on and M turns it off. A JDBC failure in any branch is returned
 * as an SQL error packet.
 */
package com.velronia.jdbcgateway.handlers;

import com.velronia.jdbcgateway.DataPacket;
import com.velronia.jdbcgateway.PacketHandlerFactory;
import com.velronia.jdbcgateway.ResponseStatus;
import com.velronia.jdbcgateway.util.ActiveSessions;
import com.velronia.jdbcgateway.util.SessionData;

import java.io.BufferedOutputStream;
import java.sql.SQLException;

public class TransactionHandler  extends DataPacket {
	
	public TransactionHandler() {
		super(PacketHandlerFactory.TRANSACTIONS);
	}
	public String getPacketName() { return "TransactionHandler"; }
	
	/** Commit, rollback or switch auto-commit mode based on the request */ 
	public DataPacket handle() {
		
		// The session is checked before the element count, so a missing session is reported even
		// for a malformed request.
		SessionData mySession = ActiveSessions.getInstance().getSession(this.sessionIDOrStatus);
		if ( mySession == null ) {
			return new UserErrorHandler("Session does not exist.");
		}		

		if (elements.size() != 1) {
			return new UserErrorHandler("Invalid request. Expected 1 element.");
		}
		
		// Any code other than C, R, A or M matches no branch and still returns SUCCESS with
		// nothing changed.
		String element = new String(elements.get(0));
		if ( element.equals("C")) {
			try {
				mySession.getDbConn().commit();
			} catch (SQLException e1) {
				return new SQLErrorHandler(e1);
			}					
		}else if ( element.equals("R")) {
			try {
				mySession.getDbConn().rollback();
			} catch (SQLException e1) {
				return new SQLErrorHandler(e1);
			}				
		} else if ( element.equals("A")) {
			try {
				mySession.getDbConn().setAutoCommit(true);
			} catch (SQLException e1) {
				return new SQLErrorHandler(e1);
			}					
		} else if ( element.equals("M")) {
			try {
				mySession.getDbConn().setAutoCommit(false);
			} catch (SQLException e1) {
				return new SQLErrorHandler(e1);
			}
		}
		
		// Elements are not cleared, so the response still carries the request's code letter.
		this.sessionIDOrStatus = ResponseStatus.SUCCESS;
		
		return this;
	}
	
	public long handleResultset(BufferedOutputStream out) {
		throw new UnsupportedOperationException("This method is not supported.");
	}

}
