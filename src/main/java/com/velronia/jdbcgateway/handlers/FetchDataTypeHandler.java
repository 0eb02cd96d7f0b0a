package com.velronia.jdbcgateway.handlers;

import com.velronia.jdbcgateway.DataPacket;
import com.velronia.jdbcgateway.PacketHandlerFactory;
import com.velronia.jdbcgateway.logging.LoggingFW;
import com.velronia.jdbcgateway.plugins.CustomPlugin;
import com.velronia.jdbcgateway.util.ActiveSessions;
import com.velronia.jdbcgateway.util.SessionData;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class is designed to handle the packet sent by the client to get the
 * data type information. 
 * 
 * <pre>
 * <b>Request: </b>
 * Required Parameter(s): none
 * Optional Parameter(s): none
 * </pre>
 * 
 */
public class FetchDataTypeHandler extends DataPacket {

    /**
     * Construct an instance of this class with 10 as packet ID. 
     */
    public FetchDataTypeHandler() {
        super(PacketHandlerFactory.FETCH_DATA_TYPES);
        largeDataIsReturned = true;
    }

    @Override
    public String getPacketName() {
        return("FetchDataTypeHandler");
    }

    /**
     * Throws exception because the handle() method is not needed by this class
     */
    @Override
    public DataPacket handle() {
        throw new UnsupportedOperationException("This method is not supported.");
    }

    @Override
    protected String cleanupData(int columnIndex, long rowIndex, String columnVal) {
        
        // Let the session's plugin, if any, customize the type information
        SessionData mySession = ActiveSessions.getInstance().getSession(sessionIDOrStatus);
        CustomPlugin aPlugin = null;
        if (mySession != null && (aPlugin = mySession.getPlugin()) != null) {
            
            // Modify the data types 
            if (columnIndex == 1) { // Data type
                aPlugin.customizeDataType(rowIndex, columnVal);
            }
            
            // Modify the create parameter
            if (columnIndex == 6) { // Create parameter
                String modifiedCreateParam = aPlugin.customizeCreateParam(rowIndex, columnVal);
                if(modifiedCreateParam == null) {
                    return "$ITS_A_NULL$";
                } else {
                    return modifiedCreateParam;    
                }
            }
        }
        
        // A null value is sent as the null marker
        if (columnVal == null) {
            return "$ITS_A_NULL$";
        }        
        return columnVal;
    }

    @Override
    public long handleResultset(BufferedOutputStream out) {
        // Clear the data previously stored
        elements.clear();

        // Get the session information
        SessionData mySession = ActiveSessions.getInstance().getSession(sessionIDOrStatus);
        if (mySession == null) {
            UserErrorHandler errorH = new UserErrorHandler("Session does not exist.");
            try {
                errorH.writeToStream(out);
            } catch (IOException e) {
                LoggingFW.log(LoggingFW.ERROR, this, "Unable to write to the stream when trying "
                        + "to send data types. " + e.getMessage());
            }
            return -1L;
        }

        // Obtain the type information resultset
        try {
            DatabaseMetaData dbMetaData = mySession.getDbConn().getMetaData();
            ResultSet rs = dbMetaData.getTypeInfo();

            // Dump the resultset using the handy routine in the base class
            return writeResultsetToStream(rs, out, false, 1, "");

        } catch (SQLException e) {
            SQLErrorHandler sqlError = new SQLErrorHandler(e);
            try {
                sqlError.writeToStream(out);
            } catch (IOException ex) {
                LoggingFW.log(LoggingFW.ERROR, this, "Unable to write to the stream when trying "
                        + "to send data types due to SQLException. " + ex.getMessage());
            }
            return -2L;
        } catch (IOException ioe) {
            UserErrorHandler errorH = new UserErrorHandler("IOException occurred while trying to send "
                    + "data types. " + ioe.getMessage());
            try {
                errorH.writeToStream(out);
            } catch (IOException e) {
                LoggingFW.log(LoggingFW.ERROR, this, "Unable to write to the stream when trying "
                        + "to send data types. " + e.getMessage());
            }
            return -1;
        }
    }
}// End of FetchDataTypeHandler
