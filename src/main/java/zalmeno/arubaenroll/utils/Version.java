/*
 * Loads version.properties from this class's package once, on first use of the class, and returns
 * its "version" and "build" entries, or null for a missing key.
 */
package zalmeno.arubaenroll.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The version and build stamp of this build, filled in by Maven into version.properties.
 */
public class Version {

    private static final Properties BUILD_INFO = new Properties();

    static {
        try (InputStream is = Version.class.getResourceAsStream("version.properties")) {
            BUILD_INFO.load(is);
        } catch (IOException ex) {
            // Thrown from the static initializer, so the class fails to initialize and every later
            // use of Version fails as well.
            throw new IllegalStateException("version.properties cannot be read", ex);
        }
    }

    public static String getVersion() {
        return BUILD_INFO.getProperty("version");
    }

    public static String getBuild() {
        return BUILD_INFO.getProperty("build");
    }
}
