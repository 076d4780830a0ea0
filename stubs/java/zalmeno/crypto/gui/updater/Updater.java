// Stand-in for the updater library's Updater. The update server is not rebuilt: a location is a
// URL (file: or http:) holding update.properties, which offers "version", "type" (STANDARD,
// CRITICAL or FORCED) and "files.<bits>", a ';' list of files found under <location>/<bits>/.
package zalmeno.crypto.gui.updater;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.logging.LoggerConfig;
import it.actalis.ellips.capi.logging.LoggerLevel;
import it.arubapec.ca.update.conf.UpdateConf;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Updater {

    public enum Update {
        NO, STANDARD, CRITICAL, FORCED
    }

    private static final String DESCRIPTOR = "update.properties";

    private final String bits;
    private final String appsLocation;
    private final String baseFolder;
    private final EllipsLogger logger;
    private final List<String> downloaded = new ArrayList<>();
    private Path staging;

    public Updater(String bits, String appsLocation, String updaterLocation, String baseFolder, String lockFilePath) {
        this.bits = bits;
        this.appsLocation = appsLocation;
        this.baseFolder = baseFolder;
        this.logger = createLogger();
        logger.info("Updater for " + UpdateConf.getUpdateCallerName() + ": apps " + appsLocation + ", updater "
                + updaterLocation + ", lock " + lockFilePath);
    }

    private static EllipsLogger createLogger() {
        if (UpdateConf.getLogDirPath() == null) {
            return EllipsLoggerFactory.getLogger(Updater.class.getName());
        }
        File logDir = new File(UpdateConf.getLogDirPath());
        logDir.mkdirs();
        LoggerConfig config = new LoggerConfig();
        config.setFileAppender(new File(logDir, UpdateConf.getLogNamePrefix() + "_updater.log"));
        return EllipsLoggerFactory.createLogger("Updater", "%d [%t] [%p] %C{1}.%M(%F:%L) - %m%n", LoggerLevel.INFO, config);
    }

    /**
     * The offer of the apps location, or null when there is none or it is no URL; an unreachable
     * location throws.
     */
    private Properties readOffer() throws IOException, URISyntaxException {
        if (appsLocation == null || appsLocation.isEmpty()) {
            return null;
        }
        Properties offer = new Properties();
        try (InputStream is = new URI(appsLocation + "/" + DESCRIPTOR).toURL().openStream()) {
            offer.load(is);
            return offer;
        } catch (IllegalArgumentException ex) {
            logger.warn("No update offer at {}", appsLocation + ": " + ex);
            return null;
        }
    }

    public Update haveNewVersion(String currentVersion) throws IOException, URISyntaxException {
        Properties offer = readOffer();
        if (offer == null) {
            return Update.NO;
        }
        String version = offer.getProperty("version", "");
        logger.info("Offered version " + version + ", running version " + currentVersion);
        if (compareVersions(version, currentVersion) <= 0) {
            return Update.NO;
        }
        return Update.valueOf(offer.getProperty("type", Update.STANDARD.name()).trim());
    }

    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int diff = Integer.compare(number(pa, i), number(pb, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int index) {
        String digits = index < parts.length ? parts[index].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    public boolean canUpdate() {
        return Files.isWritable(Paths.get(baseFolder));
    }

    /**
     * Fetches the offered files into a staging folder; true when all of them came.
     */
    public boolean downloadUpdate(ProgressIndicator total, ProgressIndicator current, Component parent)
            throws HeadlessException, IOException, URISyntaxException {
        Properties offer = readOffer();
        if (offer == null) {
            return false;
        }
        List<String> files = new ArrayList<>();
        for (String name : offer.getProperty("files." + bits, "").split(";")) {
            if (!name.isBlank()) {
                files.add(name.trim());
            }
        }
        if (files.isEmpty()) {
            logger.warn("No files offered for {} bits", bits);
            return false;
        }
        staging = Files.createTempDirectory("update");
        downloaded.clear();
        total.setMinimum(0);
        total.setMaximum(files.size());
        total.setValue(0);
        for (String name : files) {
            URLConnection connection = new URI(appsLocation + "/" + bits + "/" + name).toURL().openConnection();
            double length = Math.max(connection.getContentLengthLong(), 1);
            current.setMinimum(0);
            current.setMaximum(length);
            current.setValue(0);
            Path target = staging.resolve(name);
            Files.createDirectories(target.getParent());
            try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(target)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    current.setValue(Math.min(done, length));
                }
            } catch (IOException ex) {
                logger.error("Download of " + name + " failed", ex);
                return false;
            }
            current.setValue(length);
            downloaded.add(name);
            total.setValue(downloaded.size());
            logger.info("Downloaded " + name);
        }
        return true;
    }

    /**
     * Puts the downloaded files into the base folder.
     */
    public void applyUpdate(Component parent) throws HeadlessException, IOException, URISyntaxException {
        for (String name : downloaded) {
            Path target = Paths.get(baseFolder, name);
            Files.createDirectories(target.getParent());
            Files.copy(staging.resolve(name), target, StandardCopyOption.REPLACE_EXISTING);
            logger.info("Updated " + target);
        }
    }
}
