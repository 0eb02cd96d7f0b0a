package com.velronia.jdbcgateway.handlers;

import com.velronia.jdbcgateway.DataPacket;
import com.velronia.jdbcgateway.PacketHandlerFactory;
import com.velronia.jdbcgateway.ResponseStatus;
import com.velronia.jdbcgateway.util.DriverFinder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.sql.Driver;
import java.util.List;

/**
 * Returns the list of JDBC driver classes found in the JAR file given by the user,
 * one element per driver in the form "className|major.minor|jdbcCompliant".
 */
public class FetchDriverInfoHandler extends DataPacket{

	public FetchDriverInfoHandler() {
		super(PacketHandlerFactory.FETCH_DRIVER_INFO);
	}

	public String getPacketName() {
		return "FetchDriverInfoHandler";
	}
	
	public DataPacket handle() {
		if (elements.size() != 1)
			return new UserErrorHandler("FetchDriverInfoHandler handle expects 1 elements, containing the path for the JAR file.");

		String jarPath = getElementAsString(0); 
		File jarFile = new File(jarPath);
		if (!jarFile.exists())
			return new UserErrorHandler(jarPath + " does not exist.");
	
		// We don't need to send back this info.
		elements.clear();

		DriverFinder df = new DriverFinder();
		StringBuffer sb = new StringBuffer();
		List<Driver> drivers = df.findDrivers(jarFile, sb);

		if (sb.length() > 0)
			return new UserErrorHandler(sb.toString());

		// Create one element for every driver class found in the JAR file.
		for (Driver driver : drivers) {
			
			String majorVersion = "0";
			String minorVersion = "0";
			
			try {
				majorVersion = String.valueOf(driver.getMajorVersion());
				minorVersion = String.valueOf(driver.getMinorVersion());
			}
			catch (Throwable e) { }

			String driverInfo = driver.getClass().getName() + "|" + majorVersion + "." + minorVersion + "|" + driver.jdbcCompliant();
			addElement(driverInfo);
		}
		
		sessionIDOrStatus = ResponseStatus.SUCCESS;
		return this;
	}


	public long handleResultset(BufferedOutputStream out) {
		throw new UnsupportedOperationException("This method is not supported.");
	}
}
