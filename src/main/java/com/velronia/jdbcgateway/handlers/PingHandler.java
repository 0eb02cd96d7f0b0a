/*
 * Answers heartbeat requests without a session lookup. It sends JVM heap figures and gateway
 * connection counts as five name-value pairs, then records the ping time in the shared
 * GatewayStatus.
 */
package com.velronia.jdbcgateway.handlers;

import com.velronia.jdbcgateway.DataPacket;
import com.velronia.jdbcgateway.GatewayStatus;
import com.velronia.jdbcgateway.PacketHandlerFactory;
import com.velronia.jdbcgateway.ResponseStatus;
import com.velronia.jdbcgateway.elements.NameValuePair;

import java.io.BufferedOutputStream;

/** Heartbeat handler. This will signal WinSQL client that the connection
 * is still alive and a response to its ping request will be returned. 
 */
public class PingHandler extends DataPacket {
	

	public PingHandler() {
		super(PacketHandlerFactory.PING);
	}
	public String getPacketName() { return "PingHandler"; }

	public boolean logEntryExit() { return false; }

	public DataPacket handle() {
		this.sessionIDOrStatus = ResponseStatus.SUCCESS;
		this.elements.clear();
		
		addElement(new NameValuePair("TotalMemory", Runtime.getRuntime().totalMemory()+"").toBytes());
		// Used heap is total minus free, in bytes. For example, 268435456 total and 104857600 free
		// gives 163577856.
		addElement(new NameValuePair("UsedMemory", (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) +"").toBytes());
		addElement(new NameValuePair("MaxMemory", Runtime.getRuntime().maxMemory()+"").toBytes());
		
		addElement(new NameValuePair("ActiveConnections", GatewayStatus.getInstance().getConnectionCount()+"").toBytes());
		addElement(new NameValuePair("TotalConnections", GatewayStatus.getInstance().getTotalConnections()+"").toBytes());

		// The ping time is stamped only after the response has been built.
		GatewayStatus.getInstance().updatePingTime();
		
		return this;
	}
	
	public long handleResultset(BufferedOutputStream out) {
		throw new UnsupportedOperationException("This method is not supported.");
	}


}
