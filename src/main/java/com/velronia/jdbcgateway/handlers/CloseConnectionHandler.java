package com.velronia.jdbcgateway.handlers;

import com.velronia.jdbcgateway.DataPacket;
import com.velronia.jdbcgateway.PacketHandlerFactory;
import com.velronia.jdbcgateway.ResponseStatus;
import com.velronia.jdbcgateway.util.ActiveSessions;

import java.io.BufferedOutputStream;

/**
 * This class is designed to handle the packet sent by the client to close
 * the connection. 
 * 
 * <pre>
 * <b>Request: </b>
 * Required Parameter(s): none
 * Optional Parameter(s): none
 * </pre>
 * 
 */
public class CloseConnectionHandler extends DataPacket {

    /**
     * Construct an instance of this class with 4 as packet ID. 
     */    
    public CloseConnectionHandler() {
        super(PacketHandlerFactory.CLOSE_CONNECTION);
    }

    @Override
    public String getPacketName() {
        return("CloseConnectionHandler");
    }

    @Override
    public DataPacket handle() {
        ActiveSessions activeSessions = ActiveSessions.getInstance();

        // Remove the connection from the list of active connections
        if (activeSessions.removeSession(sessionIDOrStatus)) {
            sessionIDOrStatus = ResponseStatus.SUCCESS;
            return(this);
        }
        
        return(new UserErrorHandler("Unable to close connection identified " +
                                    "by sessionID: " + sessionIDOrStatus + ". " +
                                    "Connection does not exist."));        
    }

    @Override
    public long handleResultset(BufferedOutputStream out) {
        throw new UnsupportedOperationException("This method is not supported.");
    }
}// End of CloseConnectionHandler
