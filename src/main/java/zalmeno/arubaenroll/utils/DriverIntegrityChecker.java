package zalmeno.arubaenroll.utils;

import com.sun.jna.Platform;

import it.actalis.ellips.capi.core.Util;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.util.TmpFileUtils;
import it.actalis.vol.utils.Constants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Compares the driver files packaged as resources for the current platform with those in the
 * driver folder, and copies back only those whose names are absent. Presence is decided by file
 * name alone; an existing file is never compared with its resource.
 */
public class DriverIntegrityChecker {

    private static final String RESOURCE_BASE_PATH = "drivers";

    /**
     * Keys must match the strings built by getPlatformString. Values list plain file names
     * separated by ';', each looked up as <resource path>/<key>/<name> and matched against bare
     * names in the driver folder, so they must not contain subfolders. There is no mac-x86 entry
     * because the Mac platform always maps to x64.
     */
    private static final Map<String, String> DRIVERS_MAP = new HashMap<String, String>() {{
        put("win-x64", "bit4extplg.dll;bit4xpki.dll;bit4xpki.dll.conf;sc-multi.dll;sc-multi.dll.hid.dll;sc-multi.dll.hid.dll.exe;sc-multi.dll.hid.dll.exe.hid.dll");
        put("lin-x64", "libbit4xpki.so;libbit4xpki.so.conf;libsmmulti.so;libsmmulti.so.hid.so;libsmmulti.so.hid.so.svc");
        put("mac-x64", "libbit4xpki.dylib;libbit4xpki.dylib.conf;libsmmulti.dylib;libsmmulti.dylib.hid.dylib;libsmmulti.dylib.hid.dylib.svc");
        put("win-x86", "bit4extplg.dll;bit4xpki.dll;bit4xpki.dll.conf;sc-multi.dll;sc-multi.dll.hid.dll;sc-multi.dll.hid.dll.exe;sc-multi.dll.hid.dll.exe.hid.dll");
        put("lin-x86", "libbit4xpki.so;libbit4xpki.so.conf;libsmmulti.so;libsmmulti.so.hid.so;libsmmulti.so.hid.so.svc");
    }};

    private static EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * Checks for missing drivers based on the current platform and restores them from
     * resources if they are absent.
     * The process is error-tolerant: it continues even if individual file restorations fail
     * and returns the overall success status at the end.
     *
     * @return true if all drivers are present or successfully restored, false otherwise.
     */
    public static boolean checkAndRestoreDrivers() {
        return checkAndRestoreDrivers(null);
    }

    /**
     * A null or empty folder falls back to the driver.folder system property, which must then be
     * set. Returns false when the platform has no mapping, a resource cannot be located or opened,
     * the folder cannot be created, or any copy fails.
     */
    public static boolean checkAndRestoreDrivers(String driversFolder) {
        logger.info("Starting driver integrity check...");

        String platform = getPlatformString();
        if (platform == null) {
            logger.error("Could not determine current OS/Arch platform.");
            return false;
        }
        logger.info("Detected platform: " + platform);

        // Used only in log messages; listResources builds the same path on its own, so both must
        // read the same property and base.
        String resourcePlatformPath = System.getProperty("drivers.resourcepath", RESOURCE_BASE_PATH) + "/" + platform;
        // Resolved outside the try, so Paths.get on an unset driver.folder property throws
        // NullPointerException to the caller rather than returning false.
        Path driverDirPath = getDriverDirectoryPath(driversFolder);

        try {
            // Step 1: Get the list of expected driver files from resources.
            Map<String, File> expectedFiles = listResources(platform);
            if (expectedFiles == null || expectedFiles.isEmpty()) {
                logger.error("No driver resources found or could not list resources for path: " + resourcePlatformPath);
                return false;
            }
            logger.info("Expected drivers (" + expectedFiles.size() + "): " + expectedFiles);

            // Step 2: Get the list of actual files in the driver directory.
            Map<String, File> actualFiles = listActualFiles(driverDirPath);

            // Step 3: Compare expected and actual files to find what's missing.
            Map<String, File> missingFiles = new HashMap<>(expectedFiles);
            // Names are compared exactly as strings; a file under another name or case, or a
            // subdirectory with the driver's name, counts as missing.
            missingFiles.keySet().removeAll(actualFiles.keySet());

            if (missingFiles.isEmpty()) {
                logger.info("All expected drivers are present.");
                return true;
            }

            // Step 4: If files are missing, attempt to restore them.
            logger.warn("Missing drivers found: " + missingFiles.keySet());
            logger.info("Attempting to restore missing drivers...");
            try {
                // Only reached when something is missing; if the folder did not exist,
                // listActualFiles returned an empty map and every expected file is restored here.
                Files.createDirectories(driverDirPath);
            } catch (IOException e) {
                logger.error("Failed to find or create driver directory: " + driverDirPath, e);
                return false;
            }

            boolean allRestored = true;
            for (String missingFileKey : missingFiles.keySet()) {
                String targetPath = String.format("%s%s%s", driverDirPath, File.separator, missingFileKey);
                File origin = missingFiles.get(missingFileKey);
                File target = new File(targetPath);
                // Each copy fails on its own; the loop carries on and the result becomes false.
                // Jar resources are copied from the temporary file made by getFileFromRes.
                try {
                	Files.copy(origin.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    logger.error("Failed to restore driver file: " + missingFileKey);
                    allRestored = false;
                }
            }

            if (allRestored) {
                logger.info("Successfully restored all missing drivers.");
            } else {
                logger.error("Failed to restore one or more drivers.");
            }
            return allRestored;

        } catch (IOException | URISyntaxException e) {
            logger.error("An error occurred during driver integrity check.", e);
            return false;
        }
    }

    /**
     * Determines the platform string (e.g., "win-x64", "lin-x86", "mac-x64")
     * based on the OS and architecture.
     *
     * @return The platform string; the OS part is empty if the OS is not supported.
     */
    private static String getPlatformString() {
        // Any other OS yields "-x64" or "-x86", which has no DRIVERS_MAP entry, so the check then
        // ends with false; this method itself never returns null.
        String platformOs = Platform.isWindows() ? "win" : Platform.isLinux() ? "lin" : Platform.isMac() ? "mac" : "";
        String platformArch = platformOs.equals("mac") ? "x64" : (Platform.is64Bit() ? "x64" : "x86");
        return platformOs + "-" + platformArch;
    }

    private static Path getDriverDirectoryPath(String driversFolder) {
        return (driversFolder == null || driversFolder.isEmpty()) ?
                // Path on the local system where drivers should reside,
                // taken from the "driver.folder" system property.
                Paths.get(System.getProperty("driver.folder")) :
                Paths.get(driversFolder);
    }

    /**
     * Returns a File for a classpath resource. Resources inside a jar or behind a sqllite: URL are
     * copied to a new temporary file on every call, so the caller gets a copy; file: URLs return
     * the file in place. Any other scheme or an unknown path throws FileNotFoundException.
     */
    public static File getFileFromRes(String resPath) throws IOException {
    	URL resUrl = DriverIntegrityChecker.class.getClassLoader().getResource(resPath);
		if (resUrl == null) {
			// Fallback lookup through the class: without a leading '/', the path resolves relative
			// to this class's package.
			resUrl = DriverIntegrityChecker.class.getResource(resPath);
			if (resUrl == null) {
				throw new FileNotFoundException("not found " + resPath);
			}
		}
		String urlStr = resUrl.toString();
		InputStream is = null;
		File tmp = null;
		try {
			if (urlStr.startsWith("jar:") || urlStr.startsWith("sqllite:")) {
				// Packed resources are copied to a temporary file
				URLConnection connection = resUrl.openConnection();
				is = connection.getInputStream();
				
				tmp = TmpFileUtils.createTempFile("debug", ".tmp");
				Files.copy(is, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
				return tmp;
			} else if (urlStr.startsWith("file:")) {
				return new File(URI.create(urlStr));
			}
		} finally {
			Util.closeQuietly(is);
		}
		throw new FileNotFoundException("not found " + resPath);
    }

    /**
     * Lists files included in the app's resources for a specific platform.
     * This method supports both running from a JAR file and from the file system.
     *
     * @param platform The target platform string (e.g., "win-x64").
     * @return A map of driver file names to their files, or null if no drivers are mapped for the platform.
     * @throws IOException
     * @throws URISyntaxException
     */
    private static Map<String, File> listResources(String platform) throws IOException, URISyntaxException {
    	Map<String,File> mapFileNameAndFilePath = new HashMap<>();
        String resourcePlatformPath = System.getProperty("drivers.resourcepath", RESOURCE_BASE_PATH) + "/" + platform;
        String drivers = DRIVERS_MAP.get(platform);

        if (drivers == null || drivers.isEmpty()) {
        	logger.error("No mapped drivers to restore found for Platform: " + platform);
        	return null;
        }

        String[] driversList = drivers.split(";");

        if (driversList == null || driversList.length == 0) {
        	logger.error("No driver list found for platform: " + platform);
        }

        for (String driver : driversList) {
        	String nestedPath = resourcePlatformPath + "/" + driver;

        	logger.debug("Looking for driver file with path: " + nestedPath);

        	// A resource that cannot be found throws here and aborts the whole listing; only a
        	// file: URL whose file is gone reaches the warning branch and is left out of the
        	// expected set.
        	File driverFile = getFileFromRes(nestedPath);
        	if (driverFile != null && driverFile.exists()) {
        		// put in the map {fileName, file}
        		mapFileNameAndFilePath.put(driver, driverFile);
        	} else {
        		logger.warn("Ignoring driver not found: " + nestedPath);
        	}
        }
        return mapFileNameAndFilePath;
}

    /**
     * Lists all regular files in a given directory on the local filesystem.
     *
     * @param dirPath The path to the directory.
     * @return A map of file names to files. Returns an empty map if the directory doesn't exist.
     */
    private static Map<String, File> listActualFiles(Path dirPath) {
        // A missing folder, or one that cannot be listed, gives an empty map, so every expected
        // driver is then treated as missing and copied.
        if (!Files.exists(dirPath) || !Files.isDirectory(dirPath)) {
            return Collections.emptyMap();
        }

        try (Stream<Path> paths = Files.list(dirPath)) {
            return paths.filter(Files::isRegularFile)
                    .collect(Collectors.toMap(path -> path.getFileName().toString(), Path::toFile));
        } catch (IOException e) {
            logger.error("Failed to list files in directory: " + dirPath, e);
            return Collections.emptyMap();
        }
    }

    /**
     * Main method for testing purposes. It performs the check and restoration process
     * and exits with code 1 on failure.
     *
     * @param args Command-line arguments (not used).
     */
    public static void main(String[] args) {
        // Relative to the working directory.
        boolean success = checkAndRestoreDrivers("./driver");
        if (success) {
            System.out.println("Driver check completed successfully.");
        } else {
            System.err.println("Driver check failed. Application might not function correctly.");
            System.exit(1);
        }
    }

}
