/*
 * Streams the foreign keys of one table to the client over a session that is already open.
 * handleResultset reads catalog, schema, table name and a direction flag from the request, finds
 * the session keyed by sessionIDOrStatus, and passes the DatabaseMetaData result set straight to
 * writeResultsetToStream. Each failure is answered with an error packet on the same stream in
 * place of data, and with a negative return value.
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

public class FetchForeignKeysHandler extends DataPacket{

	public FetchForeignKeysHandler(){
		super(PacketHandlerFactory.FETCH_FOREIGN_KEYS);
		// Paired with handle() throwing below, so this packet's output comes only from
		// handleResultset.
		largeDataIsReturned = true;
	}

	public String getPacketName() {
		return "FetchForeignKeysHandler";
	}

	public DataPacket handle() {
		throw new UnsupportedOperationException("This method is not supported.");
	}

	public long handleResultset(BufferedOutputStream out) {
	
		// All four elements are needed; with fewer, an error packet is written and -1 returned
		// before the session is looked up.
		if (elements.size() < 4){
			UserErrorHandler errorH = new UserErrorHandler("Not enough elements to fetch table index.");
			try {
				errorH.writeToStream(out);
			}
			catch (IOException e) {
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to write to the stream when trying to send table index. " + e.getMessage());
			}
			return -1;			
		}
		String catalog= getElementAsString(0);
		String schema = getElementAsString(1);
		String tableName = getElementAsString(2);
		// Only a case-insensitive "true" selects imported keys; "TRUE" does, while "yes" or "1"
		// falls through to exported keys.
		boolean parent = getElementAsString(3).equalsIgnoreCase("true"); 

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

		// A null catalog is replaced by the connection's current one; if that lookup fails it is
		// only logged and null is passed on, which JDBC treats as no catalog filter.
		if (catalog == null) {
			try {catalog = mySession.getDbConn().getCatalog();}
			catch (SQLException e){LoggingFW.log(LoggingFW.ERROR, this, "Unable to set current catalog while trying to fetch tables. "  + e.getMessage());}
		}
		
		try {
			ResultSet rs;
			// Imported keys are the keys this table's foreign keys point to; exported keys are
			// foreign keys in other tables that point at this table.
			if (parent)
				rs = mySession.getDbConn().getMetaData().getImportedKeys(catalog, schema, tableName);
			else
				rs = mySession.getDbConn().getMetaData().getExportedKeys(catalog, schema, tableName);
			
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
			// A database error returns -2, apart from the -1 used for request, session and stream
			// errors, even if the error packet itself could not be written.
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
