/*
 * Resolves configuration values from environment variables, Java system properties and a
 * properties file, caching each value found for the life of the process. The first lookup loads
 * the file once; every accessor goes through getRawProperty, which holds the map's lock, and then
 * parses the raw string or, where one exists, falls back to a default such as the root under the
 * user's home.
 */
package com.solmerix.hq;

import com.solmerix.hq.utils.FileUtil;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public final class InsightsProperties {

    public static final String PROP_ROOT_FOLDER = "com.solmerix.hq.root";
    public static final String PROP_PAUSE_DAEMON_UPDATES = "com.solmerix.hq.daemon.updates.pause";
    public static final String PROP_CUSTOM_PROPERTIES_FILE = "solmerix.hq.custom.properties.file";
    public static final String PROP_DAEMON_DEV = "solmerix.hq.daemon.dev.mode";
    public static final String PROP_DAEMON_UPDATE_INTERVAL = "solmerix.hq.daemon.dev.update.interval";
    public static final String PROP_BASE_URL = "solmerix.hq.backend.url";

    private static final String DEFAULT_PROPERTIES_FILE_NAME = "cthq.properties";
    /**
     * The default properties file always lives under this path, even when the root folder property
     * points elsewhere.
     */
    private static final String DEFAULT_ROOT_PATH = FileUtil.getUserHome().toPath().resolve(".solmerix").resolve("hq").toString();

    private static final Map<String, String> properties = new HashMap<>();
    private static final Properties propertiesFromFile = new Properties();
    /**
     * Guarded by the lock on properties, since loadProperties runs only inside the synchronized
     * block in getRawProperty.
     */
    private static boolean propertiesLoaded = false;


    private InsightsProperties() {
    }

    private static void loadProperties() {

        if (propertiesLoaded) {
            return;
        }

        try {
            // The file location comes from a system property first, then the environment, then the
            // default root; this order is the reverse of the key lookup in getRawProperty.
            String propertiesFileLocation = System.getProperty(PROP_CUSTOM_PROPERTIES_FILE);

            if (propertiesFileLocation == null) {
                propertiesFileLocation = System.getenv(PROP_CUSTOM_PROPERTIES_FILE);
            }

            if (propertiesFileLocation == null) {
                propertiesFileLocation = Paths.get(DEFAULT_ROOT_PATH).resolve(DEFAULT_PROPERTIES_FILE_NAME).toString();
            }

            // Recorded so getCustomPropertiesFile returns the resolved path, even if reading fails.
            properties.put(PROP_CUSTOM_PROPERTIES_FILE, propertiesFileLocation);

            if (Paths.get(propertiesFileLocation).toFile().exists()) {
                try (FileInputStream in = new FileInputStream(propertiesFileLocation)) {
                    propertiesFromFile.load(in);
                }
            }
        } catch (Exception e) {
        }

        // Set even after a failure, so a missing or unreadable file is never reread and its keys
        // simply resolve to null.
        propertiesLoaded = true;
    }


    private static String getRawProperty(String propertyKey) {

        synchronized (properties) {
            loadProperties();

            // Lookup order: environment, system properties, properties file
            String property = properties.computeIfAbsent(propertyKey,
                    k -> {
                        // A non-null result is cached, and later changes to the environment or
                        // system properties are ignored; computeIfAbsent stores nothing for null,
                        // so missing keys are searched again on every call.
                        String fromEnv = System.getenv(propertyKey);
                        if (fromEnv != null) {
                            return fromEnv;
                        } else {
                            String fromProps = System.getProperty(propertyKey);
                            if (fromProps != null) {
                                return fromProps;
                            } else {
                                return propertiesFromFile.getProperty(propertyKey);
                            }
                        }
                    });

            return property;
        }
    }

    /**
     * Gets the insights root.
     *
     * @return the insights root
     */
    public static Path getInsightsRoot() {
        return getRawProperty(PROP_ROOT_FOLDER) != null ? Paths.get(getRawProperty(PROP_ROOT_FOLDER)) :
                Paths.get(DEFAULT_ROOT_PATH);
    }


    /**
     * Gets the custom properties file.
     *
     * @return the custom properties file
     */
    public static Path getCustomPropertiesFile() {
        return Paths.get(getRawProperty(PROP_CUSTOM_PROPERTIES_FILE));
    }

    /**
     * Whether daemon updates are paused
     *
     * @return true if paused
     */
    public static boolean isPauseDaemonUpdates() {
        // Boolean.valueOf yields true only for "true" in any letter case; any other text, such as
        // "yes", gives false.
        return getRawProperty(PROP_PAUSE_DAEMON_UPDATES) != null ?
                Boolean.valueOf(getRawProperty(PROP_PAUSE_DAEMON_UPDATES)) : false;
    }


    /**
     * Daemon update interval in ms
     */
    public static int getDaemonUpdateInterval() {
        // The default is 5 minutes, that is 300000 ms; a non-numeric value makes Integer.valueOf
        // throw NumberFormatException.
        return getRawProperty(PROP_DAEMON_UPDATE_INTERVAL) != null ?
                Integer.valueOf(getRawProperty(PROP_DAEMON_UPDATE_INTERVAL)) : (int) TimeUnit.MINUTES.toMillis(5);
    }


    /**
     * Whether daemon dev mode is enabled
     */
    public static boolean isDaemonDevMode() {
        return getRawProperty(PROP_DAEMON_DEV) != null ?
                Boolean.valueOf(getRawProperty(PROP_DAEMON_DEV)) : false;
    }

    /**
     * Empty when no source defines the backend URL.
     */
    public static Optional<String> getBaseURL() {
        String baseURL = getRawProperty(PROP_BASE_URL);
        return Optional.ofNullable(baseURL);
    }
}
