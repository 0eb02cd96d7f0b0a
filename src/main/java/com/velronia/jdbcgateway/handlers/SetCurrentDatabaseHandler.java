package com.velronia.jdbcgateway.handlers;

import com.velronia.jdbcgateway.DataPacket;
import com.velronia.jdbcgateway.PacketHandlerFactory;
import com.velronia.jdbcgateway.ResponseStatus;
import com.velronia.jdbcgateway.util.ActiveSessions;
import com.velronia.jdbcgateway.util.SessionData;

import java.io.BufferedOutputStream;
import java.sql.SQLException;

/** Handles set current database request from WinSQL.*/
public class SetCurrentDatabaseHandler extends DataPacket {

	/** Default Constructor */
	public SetCurrentDatabaseHandler() {
		super(PacketHandlerFactory.SET_CURRENT_DB);
	}
	public String getPacketName() { return "SetCurrentDatabaseHandler"; }

	public DataPacket handle() {
		String dbName = getElementAsString(0);
		elements.clear();

		SessionData mySession = ActiveSessions.getInstance().getSession(this.sessionIDOrStatus);
		if ( mySession == null ) {
			return new UserErrorHandler("Session does not exist.");
		}
		
		try {
			// Set the new database name for this session...
			mySession.getDbConn().setCatalog(dbName);
			// Verify what the session considers its catalog to be by reading it back
			String modifiedDbName = mySession.getDbConn().getCatalog();
			addElement( modifiedDbName );
			this.sessionIDOrStatus = ResponseStatus.SUCCESS;
			return this;			
		} catch (SQLException e) {
			return new SQLErrorHandler(e); 
		} catch( Exception e) {
			return new UserErrorHandler(e.getMessage());
		}
	}


	public long handleResultset(BufferedOutputStream out) {
		throw new UnsupportedOperationException("This method is not supported.");
	}

}
