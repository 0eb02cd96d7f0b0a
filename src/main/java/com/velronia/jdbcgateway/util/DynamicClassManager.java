package com.velronia.jdbcgateway.util;

import com.velronia.jdbcgateway.config.Configuration;
import com.velronia.jdbcgateway.logging.LoggingFW;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.util.HashSet;
import java.util.Set;

/**
 * Singleton that owns the class loader for JDBC driver jars in the JdbcDrivers folder under the
 * configured driver folder.
 */
public class DynamicClassManager {

	/**
	 * This subclass makes the addURL method public. The addURL is protected
	 * in the URLClassLoader, which means only the derived classes can see it
	 * 
	 */
	class WinSQLClassLoader extends URLClassLoader {

		public WinSQLClassLoader(URL[] urls, ClassLoader parent) {
			super(urls, parent);
		}

		/**
		 * Made public so addDriver can add jars after the loader is built.
		 */
		@Override
		public void addURL(URL url) {
			super.addURL(url);
		}
	}

	// =============================================================================

	private static DynamicClassManager singleton = null;

	private WinSQLClassLoader classLoader;

	/**
	 * Holds the names, not the paths, of jars already handed to a loader. A jar is skipped when
	 * its name is already here.
	 */
	private Set<String> existingJars = new HashSet<>();

	// =============================================================================

	private DynamicClassManager() {
		reset();
	}

	// =============================================================================

	public void reset() {
		// existingJars is never cleared, so a loader built by reset holds only jars added to the
		// folder since the last scan. Its parent is the loader before it, so the jars found or
		// added through addDriver earlier can still be loaded.
		classLoader = new WinSQLClassLoader(getDriverPaths(),
				classLoader != null ? classLoader : ClassLoader.getSystemClassLoader());
	}

	// =============================================================================

	public static synchronized DynamicClassManager getInstance() {
		if (singleton == null)
			singleton = new DynamicClassManager();
		return singleton;
	}

	// =============================================================================

	/**
	 * To add a jdbc driver path
	 * 
	 * @param path
	 *            - file path to the driver class like
	 *            C:\Projects\jars\mysql-connector-j-8.0.33.jar
	 */
	public void addDriver(String path) {
		if (classLoader != null) {
			try {
				// A relative path is resolved against the working directory.
				URL url = new File(path).toURI().toURL();
				classLoader.addURL(url);
			} catch (MalformedURLException e) {
				LoggingFW.log(LoggingFW.ERROR,
						this,
						"Error while converting the file path to URL: " + path);
			}
		}
	}

	// ==============================================================================

	/**
	 * Returns a list of all the jars that exist in the driver folder. If a new
	 * jar is added, it will be returned. It will of course not return a jar
	 * twice
	 * 
	 * @return URLs of the jars not returned before
	 */
	private URL[] getDriverPaths() {

		File driverFolder = new File(Configuration.getInstance()
				.getDriverFolder(), "JdbcDrivers");

		if (driverFolder.exists() && driverFolder.isDirectory()) {
			// Get all .jar files in the folder
			File[] files = driverFolder.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					// The suffix match is case-sensitive, so ".JAR" files are skipped.
					if (name.endsWith(".jar") && !existingJars.contains(name)) {
						return true;
					} else {
						return false;
					}
				}
			});

			if (files != null) {
				URL[] urls = new URL[files.length];
				for (int i = 0; i < files.length; i++) {
					try {
						urls[i] = files[i].toURI().toURL();
						existingJars.add(files[i].getName());
					} catch (MalformedURLException e) {
						LoggingFW.log(LoggingFW.ERROR, this,
								"Error while converting the file path to URL: "
										+ files[i].getAbsolutePath());
					}
				}
				return urls;
			}
		}

		// Reached only when the folder is missing, is not a directory or cannot be listed. A
		// folder with no new jars returns an empty array at the return above without logging.
		LoggingFW.log(LoggingFW.ERROR, this,
				"No drivers found in the " + driverFolder.getAbsolutePath()
						+ " folder.");
		return new URL[0];
	}

	// =============================================================================

	public ClassLoader getLoader() {
		// The chain of parents ends at the system class loader, so with URLClassLoader's
		// parent-first lookup, classes found there take precedence over the jars.
		return classLoader;
	}

	// =============================================================================

	public Class<Driver> loadClass(String driver) throws ClassNotFoundException {
		// true initializes the class, which runs the driver's static initializer.
		return (Class<Driver>) Class.forName(driver, true, classLoader);
	}
}
