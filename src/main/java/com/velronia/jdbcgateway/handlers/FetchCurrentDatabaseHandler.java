package com.velronia.jdbcgateway.handlers;

import com.velronia.jdbcgateway.DataPacket;
import com.velronia.jdbcgateway.PacketHandlerFactory;
import com.velronia.jdbcgateway.ResponseStatus;
import com.velronia.jdbcgateway.util.ActiveSessions;
import com.velronia.jdbcgateway.util.SessionData;

import java.io.BufferedOutputStream;
import java.sql.SQLException;

/**
 * This class is designed to handle the packet sent by the client to get the
 * name of the database to which it connected. 
 * 
 * <pre>
 * <b>Request: </b>
 * Required Parameter(s): none
 * Optional Parameter(s): none
 * </pre>
 * 
 */
public class FetchCurrentDatabaseHandler extends DataPacket {

    /**
     * Construct an instance of this class with 11 as packet ID. 
     */
    public FetchCurrentDatabaseHandler() {
        super(PacketHandlerFactory.FETCH_CURRENT_DATABASE);
    }

    @Override
    public String getPacketName() {
        return("FetchCurrentDatabaseHandler");
    }

    @Override
    public DataPacket handle() {

        // Clear the data previously stored else we end up adding the string
        // to an existing string / element
        elements.clear();
        
        // Get the connection from the list of active connections
        ActiveSessions activeSessions = ActiveSessions.getInstance();
        SessionData mySession = activeSessions.getSession(sessionIDOrStatus);
        if (mySession == null) {
            return(new UserErrorHandler("Session does not exist."));
        }

        try {

            // Retrieve and store the catalog name into the element
            addElement(mySession.getDbConn().getCatalog());
            sessionIDOrStatus = ResponseStatus.SUCCESS;
            return(this);
        } catch (SQLException e) {
            return(new SQLErrorHandler(e));
        } catch (Exception e) {
            return(new UserErrorHandler(e.getMessage()));
        }
    }

    @Override
    public long handleResultset(BufferedOutputStream out) {
        throw new UnsupportedOperationException("This method is not supported.");
    }
}// End of FetchCurrentDatabaseHandler
