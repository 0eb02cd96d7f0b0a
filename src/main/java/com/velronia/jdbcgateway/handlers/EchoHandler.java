package com.velronia.jdbcgateway.handlers;

import com.velronia.jdbcgateway.DataPacket;
import com.velronia.jdbcgateway.PacketHandlerFactory;
import com.velronia.jdbcgateway.ResponseStatus;

import java.io.BufferedOutputStream;

/**
 * This class is designed to handle the packet sent by the client to check if
 * the gateway server is running. The 
 * handler sends back the same values as it received. 
 * 
 * <pre>
 * <b>Request: </b>
 * Required Parameter(s): none
 * Optional Parameter(s): none
 * </pre>
 * 
 */
public class EchoHandler extends DataPacket {

    /** 
     * Constructs an instance of this class with 1 as packet ID. 
     */    
    public EchoHandler() {
        super(PacketHandlerFactory.ECHO);
    }

    @Override
    public String getPacketName() {
        return("EchoHandler");
    }

    @Override
    public DataPacket handle() {
        sessionIDOrStatus = ResponseStatus.SUCCESS;
        return(this);
    }

    @Override
    public long handleResultset(BufferedOutputStream out) {
        throw new UnsupportedOperationException("This method is not supported.");
    }    
}// End of EchoHandler
