/*
 * Error reply for internal failures. The constructor sets status PROGRAMMING_ERROR and stores the
 * message as the only element, so other handlers return an instance ready to send.
 */
package com.velronia.jdbcgateway.handlers;

import com.velronia.jdbcgateway.DataPacket;
import com.velronia.jdbcgateway.PacketHandlerFactory;
import com.velronia.jdbcgateway.ResponseStatus;

import java.io.BufferedOutputStream;

public class ProgrammingErrorHandler extends DataPacket {

	public ProgrammingErrorHandler(String errorMessage) {
		super(PacketHandlerFactory.PROGRAMMING_ERROR);
		this.sessionIDOrStatus = ResponseStatus.PROGRAMMING_ERROR;
		addElement( errorMessage );
	}
	public String getPacketName() { return "ProgrammingErrorHandler"; }

	/**
	 * Always throws, because this packet is only ever a reply and never processes a request.
	 */
	public DataPacket handle() {
		throw new RuntimeException("Incorrect request from WinSQL. Please check the request and try again.");
	}

	public long handleResultset(BufferedOutputStream out) {
		throw new UnsupportedOperationException("This method is not supported.");
	}


}
