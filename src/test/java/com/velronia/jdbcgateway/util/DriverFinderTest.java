/*
 * Runs DriverFinder against driver jars in a TestData folder under the working directory. getInfo
 * prints the drivers each jar yields, with version and JDBC compliance. The test asserts only that
 * parseJarFileMT lists exactly three driver names for the MySQL jar. getInfo prints and returns on
 * errors instead of failing, so a missing or unreadable jar in those calls does not fail the test.
 */
package com.velronia.jdbcgateway.util;

import java.io.File;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DriverFinderTest {

	@Before
	public void setUp() throws Exception {}

	@After
	public void tearDown() throws Exception {}

	@Test
	public void testParseJarFileMT() {
		
		// With printProperties false the URL is never used, so its text has no effect on these
		// calls.
		getInfo("TestData/sqlite-jdbc-3.49.1.0.jar", "jdcb:mysql://localhost", false);
		getInfo("TestData/ojdbc17.jar", "jdcb:mysql://localhost", false);
		getInfo("TestData/ojdbc8.jar", "jdcb:mysql://localhost", false);
		getInfo("TestData/db2jcc4.jar", "jdcb:mysql://localhost", false);
		getInfo("TestData/mysql.jar", "jdcb:mysql://localhost", false);
		getInfo("TestData/sqlserver.jar", "jdbc:sqlserver://localhost", false);
		
		DriverFinder df = new DriverFinder();
		System.out.println("Driver names");
		List<String> drivers = df.parseJarFileMT(new File("TestData/mysql.jar"));
		Assert.assertEquals(3, drivers.size());
		for (String oneDriver: drivers) {
			System.out.println(oneDriver);
		}
		
	}
	
	private void getInfo(String fileName, String connUrl, boolean printProperties) {
		System.out.println("");
		System.out.println("------ " + fileName + " ------");
		DriverFinder df = new DriverFinder();
		StringBuffer errorBuffer = new StringBuffer();
		List<Driver> jdbcDrivers = df.findDrivers(new File(fileName), errorBuffer);
		// Any text in the buffer is treated as an error, and none of that jar's drivers are
		// printed.
		if (errorBuffer.length() > 0) {
			System.out.println("Error: " + errorBuffer.toString());
			return;
		}
		for (Driver oneDriver : jdbcDrivers) {
			String majorVersion = "0";
			String minorVersion = "0";
			// The catch takes any Throwable, so a driver whose version calls throw, even with an
			// Error, is still printed, as 0.0.
			try {
				majorVersion = String.valueOf(oneDriver.getMajorVersion()); 
				minorVersion = String.valueOf(oneDriver.getMinorVersion());
			} catch (Throwable t) {}
			System.out.println(oneDriver.getClass().getName() + ", version: " + majorVersion + "." + minorVersion + ", compliant: " + oneDriver.jdbcCompliant());
			if (!printProperties)
				continue;
			try {
				Properties props = new Properties();
				// An empty Properties object is passed, so each entry shows what the driver
				// reports for the URL alone.
				DriverPropertyInfo[] answer = oneDriver.getPropertyInfo(connUrl, props);
				for (DriverPropertyInfo oneProp : answer) {
					System.out.println("Property: " + oneProp.name + ", value: " + oneProp.value + ", description: " + oneProp.description);
				}
			} catch (Throwable t) {
				System.out.println("Unable to fetch properties for " + oneDriver.getClass().getName() + ". Error: " +  t.getMessage());
			}
		}
		
	}

}
