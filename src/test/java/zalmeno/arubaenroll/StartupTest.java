/*
 * Checks ArubaEnroll startup in this JVM: the log banner and log level, and where
 * DriverIntegrityChecker restores the driver files. The restore location is steered by the
 * driver.folder, driver.restore and drivers.resourcepath system properties. Those properties and
 * user.home are global to the JVM, so restoreProperties resets them after every test. One test
 * runs the checker's main in its own JVM through Launch, to see its exit code and console output.
 */
package zalmeno.arubaenroll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.arubaenroll.utils.DriverIntegrityChecker;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupTest {

    private static final String DRIVER = "libbit4xpki.so";

    @TempDir
    Path dir;
    private final String userHome = System.getProperty("user.home");

    @AfterEach
    void restoreProperties() {
        System.setProperty("user.home", userHome);
        System.clearProperty("driver.folder");
        System.clearProperty("driver.restore");
        System.clearProperty("drivers.resourcepath");
    }

    /**
     * Points user.home at the scratch folder, runs the program with the given log level, and
     * returns its log from dir/.ArubaEnroll/log.
     */
    private String start(String level) throws Exception {
        System.setProperty("user.home", dir.toString());
        new ArubaEnroll(new String[] {"-bd", dir.resolve("base").toString(), "-ll", level});
        return Files.readString(dir.resolve(".ArubaEnroll/log/ArubaEnroll.log"));
    }

    @Test
    void logHoldsTheBannerAtTheChosenLevelAndTheDriversAreRestored() throws Exception {
        String log = start("info");
        // The INFO banner line names the class and the source line it was logged from.
        assertTrue(log.contains("[INFO] ArubaEnroll.<init>(ArubaEnroll.java:"), log);
        assertTrue(log.contains("Start ArubaEnroll") && log.contains("Application folder: " + dir.resolve("base")), log);
        assertFalse(log.contains("[DEBUG]"), log);
        // With no driver property set, the drivers go into the base folder.
        assertTrue(Files.exists(dir.resolve("base").resolve(DRIVER)));
        // At debug level, DEBUG lines appear as well.
        assertTrue(start("debug").contains("[DEBUG]"));
    }

    @Test
    void driverFolderPropertyChoosesTheFolderAndRestoreFalseSkipsIt() throws Exception {
        System.setProperty("driver.folder", dir.resolve("drivers").toString());
        start("info");
        assertTrue(Files.exists(dir.resolve("drivers").resolve(DRIVER)));
        assertFalse(Files.exists(dir.resolve("base").resolve(DRIVER)));
        System.setProperty("driver.restore", "false");
        System.setProperty("driver.folder", dir.resolve("skipped").toString());
        // With restore turned off, the status is logged and the driver.folder folder is never
        // created.
        assertTrue(start("info").contains("Restore driver status: false"));
        assertFalse(Files.exists(dir.resolve("skipped")));
    }

    @Test
    void restoreLeavesAnExistingDriverAlone() throws Exception {
        Launch.write(dir.resolve(DRIVER), "mine");
        // An existing driver keeps its content, while the other missing drivers, such as
        // libsmmulti.so.hid.so.svc, are still written.
        assertTrue(DriverIntegrityChecker.checkAndRestoreDrivers(dir.toString()));
        assertEquals("mine", Files.readString(dir.resolve(DRIVER)));
        assertTrue(Files.exists(dir.resolve("libsmmulti.so.hid.so.svc")));
    }

    @Test
    void driverResourcesUnderAPathWithASpaceAreRestored() throws Exception {
        Path classes = Path.of(StartupTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Copies the drivers into "drivers copy/lin-x64" under the test classes folder, so that a
        // resource path containing a space exists.
        DriverIntegrityChecker.checkAndRestoreDrivers(classes.resolve("drivers copy/lin-x64").toString());
        System.setProperty("drivers.resourcepath", "drivers copy");
        // Restoring from the resource path with a space still produces the driver.
        assertTrue(DriverIntegrityChecker.checkAndRestoreDrivers(dir.toString()));
        assertTrue(Files.exists(dir.resolve(DRIVER)));
    }

    @Test
    void checkerMainRestoresIntoDriverThenFindsAllPresent() throws Exception {
        // Launch runs in dir, so the checker restores into dir/driver.
        assertEquals(0, Launch.start(dir, DriverIntegrityChecker.class.getName()).exitCode());
        String console = Launch.console(dir);
        assertTrue(console.contains("Successfully restored all missing drivers.")
                && console.contains("Driver check completed successfully."), console);
        // All five driver files are restored.
        assertEquals(5, Files.list(dir.resolve("driver")).count());
        // A second run finds every driver present and also exits 0.
        assertEquals(0, Launch.start(dir, DriverIntegrityChecker.class.getName()).exitCode());
        assertTrue(Launch.console(dir).contains("All expected drivers are present."));
    }
}
