package com.velronia.jdbcgateway.handlers;

import com.velronia.jdbcgateway.DataPacket;

import java.io.BufferedOutputStream;

public class ProgrammingErrorHandler extends DataPacket {

	public ProgrammingErrorHandler(String errorMessage) {
		super(7);
		this.sessionIDOrStatus = 10004L;
		addElement( errorMessage );
	}
	public String getPacketName() { return "ProgrammingErrorHandler"; }

	public DataPacket handle() {
		throw new RuntimeException("Incorrect request from WinSQL. Please check the request and try again.");
	}

	public long handleResultset(BufferedOutputStream out) {
		throw new UnsupportedOperationException("This method is not supported.");
	}


}
