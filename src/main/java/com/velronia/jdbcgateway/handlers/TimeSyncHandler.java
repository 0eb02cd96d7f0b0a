package com.velronia.jdbcgateway.handlers;

import com.velronia.jdbcgateway.DataPacket;
import com.velronia.jdbcgateway.PacketHandlerFactory;
import com.velronia.jdbcgateway.ResponseStatus;

import java.io.BufferedOutputStream;

/** This handler processes the time synchronization request from WinSQL. This is to keep up WinSQL's time with the JDBC Gateway */
public class TimeSyncHandler extends DataPacket {

	public TimeSyncHandler() {
		super(PacketHandlerFactory.TIME_SYNC);
	}
	public String getPacketName() { return "TimeSyncHandler"; }

	public DataPacket handle() {
		
		long timeInWinSQL = getElementAsLong(0);
		long currentTime = System.currentTimeMillis();
		long timeDiff = currentTime - timeInWinSQL;
		
		this.elements.clear();
		addElement(currentTime + "");
		addElement(timeDiff + "");
		
		this.sessionIDOrStatus = ResponseStatus.SUCCESS;
		
		return this;
	}
	
	public long handleResultset(BufferedOutputStream out) {
		throw new UnsupportedOperationException("This method is not supported.");
	}

}
