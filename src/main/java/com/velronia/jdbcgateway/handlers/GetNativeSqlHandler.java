/*
 * Answers a request carrying one SQL string with the session connection's native form of it, from
 * JDBC Connection.nativeSQL. handle reads the SQL from element 0 and empties the list. It then
 * either reuses this packet as the reply, holding just the translated string and a SUCCESS status,
 * or returns an error packet.
 */
package com.velronia.jdbcgateway.handlers;

import com.velronia.jdbcgateway.DataPacket;
import com.velronia.jdbcgateway.PacketHandlerFactory;
import com.velronia.jdbcgateway.ResponseStatus;
import com.velronia.jdbcgateway.util.ActiveSessions;
import com.velronia.jdbcgateway.util.SessionData;

import java.io.BufferedOutputStream;
import java.sql.SQLException;

public class GetNativeSqlHandler extends DataPacket {

    public GetNativeSqlHandler() {
	    super(PacketHandlerFactory.GET_NATIVE_SQL);
	}
	
    @Override
    public String getPacketName() {
        return "GetNativeSqlHandler";
    }    
	
	// @see com.velronia.jdbcgateway.DataPacket#handle()
    @Override
    public DataPacket handle() {
        
        // Get the parameters
        String originalSql = getElementAsString(0);

        // Remove all elements
        elements.clear();

        // The request element is already gone here, so an error reply carries no trace of the SQL.
        // sessionIDOrStatus still holds the session ID until the status overwrites it.
        SessionData mySession = ActiveSessions.getInstance().getSession(sessionIDOrStatus);
        if (mySession == null) {
            return new UserErrorHandler("Session does not exist.");
        }            

        try {
            String nativeSql = mySession.getDbConn().nativeSQL(originalSql);
            addElement(nativeSql);
            
            sessionIDOrStatus = ResponseStatus.SUCCESS;
            return this;
        } catch (SQLException e) {
            // Database errors keep their JDBC detail through SQLErrorHandler; any other failure is
            // reported by its message alone.
            return new SQLErrorHandler(e);
        } catch (Exception e) {
            return new UserErrorHandler(e.getMessage());
        }
    }

    // @see com.velronia.jdbcgateway.DataPacket#handleResultset(BufferedOutputStream)
    @Override
    public long handleResultset(BufferedOutputStream out) {
        throw new UnsupportedOperationException("This method is not supported.");
    }

}
