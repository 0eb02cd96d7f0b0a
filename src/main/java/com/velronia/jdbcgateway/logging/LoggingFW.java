/*
 * Sends the gateway's logging calls to java.util.logging, with the root logger set up lazily on
 * the first log call. Setup writes to one file, logs/jdbc.log, under the configured data folder,
 * and replaces every existing root handler. The level is FINE when a jdbc-debug.txt file exists in
 * the data folder and INFO otherwise. log turns the five integer levels into JUL levels and names
 * the logger after the simple class name of the category object.
 */
package com.velronia.jdbcgateway.logging;

import com.velronia.jdbcgateway.config.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LoggingFW {
	/**
	 * Set only at the end of configureLogging. log reads it without locking, and the synchronized
	 * configureLogging checks it again, so concurrent first calls configure once.
	 */
	static boolean configured = false;

	// <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

	public static final int FATAL = 1, ERROR = 2, WARN = 3, INFO = 4, DEBUG = 5; // Constants for different levels of logging

	// ===============================================================================================

	private static synchronized void configureLogging() {
		if (configured)
			return;
		try {
			// Setup Format for SimpleFormatter
			System.setProperty("java.util.logging.SimpleFormatter.format",
					"[%1$tc] %4$s: %5$s %n");
			// In this pattern, argument 1 is the timestamp, 3 the logger name, 4 the level, 5
			// the message and 6 the thrown exception with its stack trace, if any.
			System.setProperty("java.util.logging.SimpleFormatter.format",
					"%1$tm/%1$td/%1$tY %1$tH:%1$tM:%1$tS {%4$s} %3$s - %5$s %6$s%n");

			// File Handler
			Handler fh = new FileHandler(getLogFileName(), 5 * 1024 * 1024, 1,
					true);
			// The limit of 5*1024*1024 = 5,242,880 bytes with a count of 1 keeps a single file,
			// and append mode keeps earlier content across restarts.
			fh.setFormatter(new SimpleFormatter());
			// Removing every root handler, the default console handler included, sends records
			// only to the file from here on.
			for (Handler h : Logger.getLogger("").getHandlers())
				Logger.getLogger("").removeHandler(h);
			Logger.getLogger("").addHandler(fh);
		} catch (SecurityException | IOException e) {
			// If the file cannot be opened, the old root handlers stay. The level is still set and
			// configured still becomes true, so setup is not retried.
			System.out.println("Unable to setup logging. Error: "
					+ e.getMessage());
		}
		// The marker file is checked once, so creating or deleting it later has no effect for the
		// life of the process.
		if (isDebuggingEnabled())
			Logger.getLogger("").setLevel(Level.FINE);
		else
			Logger.getLogger("").setLevel(Level.INFO);
		configured = true;
	}

	// ===============================================================================================

	private static boolean isDebuggingEnabled() {
		File debugFile = new File(Configuration.getInstance().getDataFolder(),
				"jdbc-debug.txt");
		return debugFile.exists();
	}

	// ===============================================================================================

	private static String getLogFileName() {

		String dataFolder = Configuration.getInstance().getDataFolder();
		File theFolder = new File(dataFolder + "/logs");

		if (!theFolder.exists())
			theFolder.mkdirs();

		File logFileName = new File(theFolder, "jdbc.log");

		return logFileName.getAbsolutePath();
	}

	// ===============================================================================================

	public static void log(int level, Object category, String message) {
		log(level, category, message, null);
	}

	// ===============================================================================================

	public static void log(int level, Object category, String message,
			Throwable t) {

		if (!configured)
			configureLogging();

		// The name comes from the runtime class of category, not from its value. An ActiveSessions
		// instance gives the logger ActiveSessions, and a String gives String.
		String cName = category.getClass().getName();
		int lastDot = cName.lastIndexOf('.');
		if (lastDot != -1)
			cName = cName.substring(lastDot + 1);

		// FATAL and ERROR both become SEVERE. DEBUG becomes FINE, which passes only when the
		// marker file existed. Any other number matches no branch and is dropped.
		if (level == FATAL || level == ERROR)
			Logger.getLogger(cName).log(Level.SEVERE, message, t);
		else if (level == WARN)
			Logger.getLogger(cName).log(Level.WARNING, message, t);
		else if (level == INFO)
			Logger.getLogger(cName).log(Level.INFO, message, t);
		else if (level == DEBUG)
			Logger.getLogger(cName).log(Level.FINE, message, t);
	}

}
