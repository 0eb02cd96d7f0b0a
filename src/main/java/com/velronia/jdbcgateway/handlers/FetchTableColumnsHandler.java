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

/**
 * id=29: Fetch Table Columns
 * Elements of the request packet:
 * 		(String) Catalog Name (NULL: use the connection's current catalog)
 * 		(String) Schema Pattern
 * 		(String) Table Pattern
 * 		(String) Column Name
 * 
 * The tabular data is written directly to the stream by
 * {@link #handleResultset(BufferedOutputStream)}.
 */
public class FetchTableColumnsHandler extends DataPacket{

	public FetchTableColumnsHandler() {
		super(PacketHandlerFactory.FETCH_TABLE_COLUMNS);
		largeDataIsReturned = true;
	}

	public String getPacketName() {
		return "FetchTableColumnsHandler";
	}

	public DataPacket handle() {
		throw new UnsupportedOperationException("This method is not supported.");
	}

	public long handleResultset(BufferedOutputStream out) {
	
		if (elements.size() < 4){
			UserErrorHandler errorH = new UserErrorHandler("Not enough elements to fetch table columns.");
			try {
				errorH.writeToStream(out);
			}
			catch (IOException e) {
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to write to the stream when trying to table column. " + e.getMessage());
			}
			return -1;			
		}
		String catalog= getElementAsString(0); 
		String schemaPattern = getElementAsString(1); 
		String tableNamePattern = getElementAsString(2); 
		String columnName = getElementAsString(3); 

		// The request elements are not sent back to the client.
		elements.clear();

		// 1. Fetch the session info from the active sessions store.
		// 2. Access the java.sql.connection object.		
		SessionData mySession = ActiveSessions.getInstance().getSession(sessionIDOrStatus);
		if (mySession == null) {
			UserErrorHandler errorH = new UserErrorHandler("Session does not exist.");
			try {
				errorH.writeToStream(out);
			}
			catch (IOException e) {
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to write to the stream when trying to send data types. " + e.getMessage());
			}
			return -1;			
		}

		if (catalog == null) {
			try {catalog = mySession.getDbConn().getCatalog();}
			catch (SQLException e){LoggingFW.log(LoggingFW.ERROR, this, "Unable to set current catalog while trying to fetch tables. "  + e.getMessage());}
		}
		
		try {
			ResultSet rs = mySession.getDbConn().getMetaData().getColumns(catalog, schemaPattern, tableNamePattern, columnName);
			
			// Write the result set directly back to the client.
			return this.writeResultsetToStream(rs, out, false, 1, "");
		}
		catch (SQLException e){
			SQLErrorHandler sqlError = new SQLErrorHandler(e);
			try {
				sqlError.writeToStream(out);
			}
			catch (IOException ex) {
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to write to the stream when trying to send data types due to SQLException. " + ex.getMessage());
			}
			return -2;
		}
		catch (IOException ioe) {
			UserErrorHandler errorH = new UserErrorHandler("IOException occurred while trying to send data types. " + ioe.getMessage());				
			try {
				errorH.writeToStream(out);
			}
			catch (IOException e) {
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to write to the stream when trying to send data types. " + e.getMessage());
			}
			return -1;
		}
	}
}
