/*
 * Reads tfa.properties from the home directory once, when the class loads, and serves its values
 * through static fields and lookups. Static fields initialise from top to bottom, so tfaHome is
 * set before load reads the file, and settings exists before any later field calls get or path. An
 * unreadable file is reported on standard error and leaves every value at its default.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The settings of this node, read from tfa.properties in the daemon's home. The home is given by
 * -Dtfa.home or TFA_HOME.
 */
public class Properties {

    /**
     * The home falls back from the tfa.home system property to TFA_HOME and then to the working
     * directory.
     */
    public static final String tfaHome = System.getProperty("tfa.home", System.getenv("TFA_HOME") == null ? "." : System.getenv("TFA_HOME"));

    private static final java.util.Properties settings = load();

    public static final String tfaVersion = get("tfa.version", "");

    /**
     * Defaults to tfaVersion, which is already set only because it is declared above.
     */
    public static final String buildVersion = get("build.version", tfaVersion);

    public static final String buildId = get("build.id", "");

    public static final String keyStore = path("keystore");

    public static final String keyStorePassword = get("keystore.password", "");

    public static final String trustStore = path("truststore");

    public static final String trustStorePassword = get("truststore.password", "");

    private static final Properties instance = new Properties();

    private static java.util.Properties load() {
        java.util.Properties p = new java.util.Properties();
        try (InputStream in = new FileInputStream(new File(tfaHome, "tfa.properties"))) {
            p.load(in);
        } catch (IOException e) {
            System.err.println("Cannot read the settings " + new File(tfaHome, "tfa.properties") + ": " + e.getMessage());
        }
        return p;
    }

    public static Properties getInstance() {
        return instance;
    }

    /**
     * A setting, or the default when it is not set.
     */
    public static String get(String key, String def) {
        return settings.getProperty(key, def).trim();
    }

    public static int getInt(String key, int def) {
        // A non-numeric setting throws NumberFormatException here rather than falling back to def.
        return Integer.parseInt(get(key, String.valueOf(def)));
    }

    /**
     * A path setting, made absolute; a relative path is taken from the home.
     */
    public static String path(String key) {
        String value = get(key, "");
        // With home /opt/tfa, keystore=conf/ks.p12 yields /opt/tfa/conf/ks.p12, while an unset key
        // stays empty rather than becoming the home.
        return value.isEmpty() || new File(value).isAbsolute() ? value : new File(tfaHome, value).getAbsolutePath();
    }

    public static String getTFABuildID() {
        return buildId;
    }

    public String getCRSHome() {
        return path("crs.home");
    }

    public String getClusterName() {
        return get("cluster.name", "");
    }
}
