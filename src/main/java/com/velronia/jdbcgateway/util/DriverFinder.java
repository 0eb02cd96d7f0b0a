package com.velronia.jdbcgateway.util;

import com.velronia.jdbcgateway.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

/**
 * Finds the JDBC drivers in a jar file: the concrete classes that implement java.sql.Driver and
 * have a public no-argument constructor, so that they can be created
 */
public class DriverFinder {

	/**
	 * Returns the names of the driver classes in the jar, checking its classes on several threads.
	 * An unreadable jar gives an empty list.
	 */
	public List<String> parseJarFileMT(File jar) {
		try (URLClassLoader loader = newLoader(jar)) {
			return driverClassNames(jar, loader);
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to read " + jar.getAbsolutePath() + ". " + e.getMessage());
			return new ArrayList<String>();
		}
	}

	/**
	 * Returns an instance of each driver in the jar. What went wrong is written into errors.
	 */
	public List<Driver> findDrivers(File jar, StringBuffer errors) {
		List<Driver> drivers = new ArrayList<Driver>();
		try {
			// The loader stays open: the drivers load their other classes from it later
			URLClassLoader loader = newLoader(jar);
			for (String className : driverClassNames(jar, loader)) {
				try {
					drivers.add((Driver) Class.forName(className, true, loader).getDeclaredConstructor().newInstance());
				} catch (Throwable t) {
					errors.append("Unable to create " + className + ": " + t + ". ");
				}
			}
		} catch (IOException e) {
			errors.append("Unable to read " + jar.getAbsolutePath() + ": " + e.getMessage());
		}
		return drivers;
	}

	private URLClassLoader newLoader(File jar) throws IOException {
		return new URLClassLoader(new URL[] { jar.toURI().toURL() }, DriverFinder.class.getClassLoader());
	}

	private List<String> driverClassNames(File jar, ClassLoader loader) throws IOException {
		List<String> classNames;
		try (JarFile jarFile = new JarFile(jar)) {
			classNames = jarFile.stream()
					.map(entry -> entry.getName())
					.filter(name -> name.endsWith(".class") && !name.startsWith("META-INF/") && !name.endsWith("module-info.class"))
					.map(name -> name.substring(0, name.length() - ".class".length()).replace('/', '.'))
					.collect(Collectors.toList());
		}
		return classNames.parallelStream()
				.filter(className -> isDriver(className, loader))
				.collect(Collectors.toList());
	}

	private static boolean isDriver(String className, ClassLoader loader) {
		try {
			Class<?> candidate = Class.forName(className, false, loader);
			return Driver.class.isAssignableFrom(candidate) && !candidate.isInterface()
					&& !Modifier.isAbstract(candidate.getModifiers()) && candidate.getConstructor() != null;
		} catch (Throwable t) {
			// Classes that need libraries missing from the jar, or have no public no-argument
			// constructor, cannot be drivers we can load
			return false;
		}
	}
}
