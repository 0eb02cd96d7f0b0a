package com.velronia.jdbcgateway.handlers;

import com.velronia.jdbcgateway.DataPacket;
import com.velronia.jdbcgateway.PacketHandlerFactory;
import com.velronia.jdbcgateway.ResponseStatus;
import com.velronia.jdbcgateway.logging.LoggingFW;
import com.velronia.jdbcgateway.util.ActiveSessions;
import com.velronia.jdbcgateway.util.DriverWrapper;
import com.velronia.jdbcgateway.util.DynamicClassManager;
import com.velronia.jdbcgateway.util.SessionData;

import java.io.BufferedOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * This class is designed to handle the packet sent by the client to establish
 * the connection. 
 * 
 * <pre>
 * <b>Request: </b>
 * Required Parameter(s): JAR file path, class name, connection URL
 * Optional Parameter(s): user ID and password
 * </pre>
 * 
 */
public class ConnectHandler extends DataPacket {

    /** 
     * Construct an instance of this class with 3 as packet ID. 
     */
    public ConnectHandler() {
        super(PacketHandlerFactory.ESTABLISH_CONNECTION);
    }

    /**
     * This method is called when class name is for OEM drivers. If the 
     * connection is an embedded extension connection, it is unlocked with
     * the branding key. Failures are only logged.
     * @param c Connection object for which branding is to be applied
     * @param className Class that is to be instantiated for JDBC calls
     */
    private void applyBranding(Connection c, String className) {
        if(!className.startsWith("com.velronia.oemdrivers")) {
            return; 
        }
        Class<?> clazz;
        try {
            clazz = Class.forName("com.ddtek.jdbc.extensions.ExtEmbeddedConnection", 
                                  true, DynamicClassManager.getInstance().getLoader());
            if(clazz.isAssignableFrom(c.getClass())){ // Make sure c is an ExtEmbeddedConnection connection
                clazz.getMethod("unlock", new Class<?>[]{String.class}).invoke(c, getBrandingKey());
            }
        } catch (Throwable e) {
            LoggingFW.log(LoggingFW.ERROR, this, "Unable to set application name for OEM driver. Error: "+ e.getMessage(), e);
        } 
    }    

    /**
     * This method XOR-decodes the encoded branding key. 
     * @return The decoded branding key
     */
    private String getBrandingKey(){
        
        byte[] encoded = {10,22,27,25,31,18,21,22,30,31,8};
        byte xorKey = 90;
        char[] chars = new char[encoded.length];
        
        for(int i=0; i<encoded.length; i++){
            chars[i] = (char) (encoded[i] ^ xorKey);
        }
        return new String(chars);
    }

    @Override
    public String getPacketName() {
        return("ConnectHandler");
    }

    @Override
    public DataPacket handle() {
        if (elements == null || elements.size() < 3) {
            return(new ProgrammingErrorHandler(
                   "Total number of parameters for connection cannot be less " +
                   "than 3. Please check the request and try again."));                   
        }

        // Extract all the data needed to make connection. Get the JAR file
        // full path, class name, connection url, user ID and password
        String jarFilePath = new String(elements.get(0), StandardCharsets.UTF_8);
        String className = new String(elements.get(1), StandardCharsets.UTF_8);
        String connectionURL = new String(elements.get(2), StandardCharsets.UTF_8);
        String uid = null;
        String pwd =null;
        if (elements.size() > 3) {
            uid = new String(elements.get(3), StandardCharsets.UTF_8);
            pwd = elements.size() > 4 ? new String(elements.get(4), StandardCharsets.UTF_8) : null;
        }

        // Make the connection to the database and cache the SessionData 
        DriverWrapper driverWrapper = null;
        try {
            // Register the driver using DriverWrapper
            DynamicClassManager.getInstance().addDriver(jarFilePath);
            Class<?> jdbcDriverClass = DynamicClassManager.getInstance().loadClass(className);
            Driver driver = (Driver) jdbcDriverClass.getDeclaredConstructor().newInstance();
            driverWrapper = new DriverWrapper(driver);
            DriverManager.registerDriver(driverWrapper);
            
            // Establish the connection
            Connection dbConn = null;
            if (uid == null || uid.isEmpty()) {
                dbConn = DriverManager.getConnection(connectionURL);
            } else {
                dbConn = DriverManager.getConnection(connectionURL, uid, pwd);
            }
            applyBranding(dbConn, className); // Optional action 

            // Add connection to list of active connections
            ActiveSessions activeSessions = ActiveSessions.getInstance();
            activeSessions.addSession(sessionIDOrStatus, new SessionData(dbConn));

            // Clear the elements in the packet and return the packet to the caller
            elements.clear();
            sessionIDOrStatus = ResponseStatus.SUCCESS;
            return(this);
        } catch (InstantiationException ex2) {
            LoggingFW.log(LoggingFW.ERROR, this, ex2.getMessage(), ex2);
            return(new UserErrorHandler("InstantiationException - " + ex2.getMessage()));            
        } catch (IllegalAccessException ex2) {
            LoggingFW.log(LoggingFW.ERROR, this, ex2.getMessage(), ex2);
            return(new UserErrorHandler("IllegalAccessException - " + ex2.getMessage()));            
        } catch (NoSuchMethodException ex2) {
            LoggingFW.log(LoggingFW.ERROR, this, ex2.getMessage(), ex2);
            return(new UserErrorHandler("NoSuchMethodException - " + ex2.getMessage()));            
        } catch (InvocationTargetException ex2) {
            LoggingFW.log(LoggingFW.ERROR, this, ex2.getMessage(), ex2);
            return(new UserErrorHandler("InvocationTargetException - " + ex2.getMessage()));            
        } catch (SQLException se) {
            LoggingFW.log(LoggingFW.ERROR, this, se.getMessage(), se);
            return(new SQLErrorHandler(se));
        } catch (ClassNotFoundException ce) {
            LoggingFW.log(LoggingFW.INFO, this, ce.getMessage());
            return(new UserErrorHandler("JDBC class not found. " + ce.getMessage()));
        } finally {
            // The wrapper is needed only while the connection is opened
            try {
                if (driverWrapper != null) DriverManager.deregisterDriver(driverWrapper);
            } catch (SQLException se) {
                LoggingFW.log(LoggingFW.ERROR, this, se.getMessage(), se);
            }
        }
    }

    @Override
    public long handleResultset(BufferedOutputStream out) {
        throw new UnsupportedOperationException("This method is not supported.");
    }
}// End of ConnectHandler
