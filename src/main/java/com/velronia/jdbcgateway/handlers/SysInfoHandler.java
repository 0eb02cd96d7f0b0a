/*
 * Returns every JVM system property as a single text element and sets SUCCESS; no session is
 * needed.
 */
package com.velronia.jdbcgateway.handlers;

import com.velronia.jdbcgateway.DataPacket;
import com.velronia.jdbcgateway.PacketHandlerFactory;
import com.velronia.jdbcgateway.ResponseStatus;

import java.io.BufferedOutputStream;

/** This class allows WinSQL to extract JDBC Gateway's system properties remotely.
 */
public class SysInfoHandler extends DataPacket {

	public SysInfoHandler() {
		super(PacketHandlerFactory.SYS_INFO);
	}

	@Override
	public String getPacketName() {
		return "SysInfoHandler";
	}

	@Override
	public DataPacket handle() {
		elements.clear();
		
		StringBuffer sysInfoBuffer = new StringBuffer();
		// Writes one key=value line per property, each ending in CRLF, so the text ends with a
		// trailing CRLF. Order follows the Properties iteration and is not sorted.
		System.getProperties().forEach((key, value) -> sysInfoBuffer.append(key + "=" + value + "\r\n"));
		addElement(sysInfoBuffer.toString());
		
		this.sessionIDOrStatus = ResponseStatus.SUCCESS;

		return this;
	}

	@Override
	public long handleResultset(BufferedOutputStream out) {
		throw new UnsupportedOperationException("This method is not supported.");
	}
	
	

}
