package com.velronia.jdbcgateway.config;

import com.velronia.jdbcgateway.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class Configuration {

    public static final String JDBC_PROPERTIES_FILE = "jdbc.properties";

    public static final String PROP_SHOW_SQL_STATE_AND_CODE = "display.sql.state.in.error";

    private String dataFolder;

    private String driverFolder;

    private Properties jdbcProperties =  new Properties();

    private static Configuration singleton = null;

    private Configuration() {
        // Properties are read once, here, from the data folder as it stands at construction.
        // Calling setDataFolder afterwards does not reload jdbc.properties.
        loadProperties();
    }

    /**
     * Returns an instance of this singleton class
     */
    public static Configuration getInstance() {
        if (singleton == null) {
            singleton = new Configuration();
        }
        return singleton;
    }

    private void loadProperties() {
        File jdbcPropertiesFile = new File(getDataFolder(), JDBC_PROPERTIES_FILE);
        // The default "false" is stored only when the file is absent. If the file exists but lacks
        // the key, getPropertyAsBoolean still yields false.
        if (jdbcPropertiesFile.exists()) {
            try (FileInputStream in = new FileInputStream(jdbcPropertiesFile)) {
                jdbcProperties.load(in);
            } catch (IOException e) {
                LoggingFW.log(LoggingFW.ERROR, this, "Unable to load data from jdbc.properties - " + e.getMessage());
            };
        } else {
            // No properties file; fall back to defaults
            jdbcProperties.put(PROP_SHOW_SQL_STATE_AND_CODE, "false");
        }
    }

    public boolean getPropertyAsBoolean(String propName) {
        String propValue = jdbcProperties.getProperty(propName);
        if (propValue != null) {
            // Only "true", in any letter case, gives true. Any other text gives false.
            return Boolean.parseBoolean(propValue);
        } else {
            return false;
        }
    }
    /**
     * Returns null when the property is not set.
     */
    public String getPropertyAsString(String propName) {
        String propValue = jdbcProperties.getProperty(propName);
        if (propValue != null) {
            return propValue;
        } else {
            return null;
        }
    }


    public String getDataFolder() {
        // The default is recomputed on every call and never stored in dataFolder.
        if (dataFolder == null) {
            // determine the default data folder for this OS
            String os = System.getProperty("os.name").toUpperCase();
            String appdataRoot;
            if (os.contains("WIN")) {
                // On windows we expect the value of APPDATA to be available. 
                appdataRoot = System.getenv("APPDATA");
            } else if (os.contains("MAC")) {
                appdataRoot = System.getProperty("user.home") + "/Library/Application Support";
            } else {
                // on Linux we store our data in user's home folder 
                appdataRoot = System.getProperty("user.home");
            }
            // On Linux, a user.home of "/home/u" gives "/home/u/WinSQL". The forward slash is also
            // used on Windows.
            appdataRoot += "/WinSQL";
            return appdataRoot;
        } else {
            return this.dataFolder;
        }
    }

    /**
     * Creates the logs folder on demand, so callers may write into it directly.
     */
    public String getLogsFolder() {
        File dir = new File(getDataFolder(), "logs");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
    
    public String getDriverFolder() {
        if (driverFolder == null) {
            // determine the default driver folder for this OS
            String os = System.getProperty("os.name").toUpperCase();
            String appdataRoot;
            // Drivers use the machine-wide ALLUSERSPROFILE on Windows, while data uses the
            // per-user APPDATA. Other systems resolve both to the same folder.
            if (os.contains("WIN")) {
                // On windows we expect the value of ALLUSERSPROFILE to be available. 
                appdataRoot = System.getenv("ALLUSERSPROFILE");
            } else if (os.contains("MAC")) {
                appdataRoot = System.getProperty("user.home") + "/Library/Application Support";
            } else {
                // on Linux we store our data in user's home folder 
                appdataRoot = System.getProperty("user.home");
            }
            appdataRoot += "/WinSQL";
            return appdataRoot;
        } else {
            return this.driverFolder;
        }
    }


    /**
     * Overrides the default location of the data folder.
     */
    public void setDataFolder(String dataFolder) {
        this.dataFolder = dataFolder;
    }
}
