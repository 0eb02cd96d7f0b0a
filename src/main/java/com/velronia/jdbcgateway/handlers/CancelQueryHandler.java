package com.velronia.jdbcgateway.handlers;

import com.velronia.jdbcgateway.DataPacket;
import com.velronia.jdbcgateway.PacketHandlerFactory;
import com.velronia.jdbcgateway.ResponseStatus;
import com.velronia.jdbcgateway.logging.LoggingFW;
import com.velronia.jdbcgateway.util.ActiveSessions;
import com.velronia.jdbcgateway.util.SessionData;

import java.io.BufferedOutputStream;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class is designed to handle the packet sent by the client to cancel
 * a statement. 
 * 
 * <pre>
 * <b>Request: </b>
 * Required Parameter(s): stmtID
 * Optional Parameter(s): none
 * </pre>
 * 
 */
public class CancelQueryHandler extends DataPacket {

    /**
     * Construct an instance of this class with 34 as packet ID.
     */
    public CancelQueryHandler() {
        super(PacketHandlerFactory.CANCEL_QUERY);
        multiRequest = true;
    }

    @Override
    public String getPacketName() {
        return("CancelQueryHandler");
    }

    /**
     * Handle the incoming packet and generate the output packet
     */
    @Override
    public DataPacket handle() {
        if (elements.size() != 1) {
            return(new UserErrorHandler("GetMoreResults handle expects 1 element," +
                                        " containing the statement ID"));
        }

        // Get a handle to the active sessions
        ActiveSessions activeSessions = ActiveSessions.getInstance();
        SessionData mySession = activeSessions.getSession(sessionIDOrStatus);
        if (mySession == null) {
            LoggingFW.log(LoggingFW.ERROR, this,
                          "Session does not exist while trying to run MRunMoreResults.");
            return(new UserErrorHandler("Session does not exist."));
        }

        // Obtain the statement from the session
        long statementID = getElementAsLong(0);        
        Statement stmt = mySession.getStatement(statementID);
        if (stmt == null) {
            LoggingFW.log(LoggingFW.ERROR, this,
                          "Statement is null while trying to run MRunMoreResults.");
            return new UserErrorHandler("Statement is null. Try running it again.");
        }

        try {
            if (stmt.isClosed() == false) stmt.cancel();
            elements.clear();
            sessionIDOrStatus = ResponseStatus.SUCCESS;
            return(this);
        } catch (SQLException e) {
            return(new SQLErrorHandler(e));
        }
    }

    @Override
    public long handleResultset(BufferedOutputStream out) {
        throw new UnsupportedOperationException("This method is not supported.");
    }
}// End of CancelQueryHandler
