/*
 * Serves an update from a local folder through a file: URL in update.conf. Each test runs
 * ArubaEnroll or ArubaEnrollSogei in its own JVM and checks one behaviour: applying a newer
 * version, skipping the running version, carrying on when the source is missing, or no longer
 * checking after repeated unfinished starts. After each run the updateCount file in
 * home/.ArubaEnroll must be gone. The newer-version test drives the alert window with xdotool.
 */
package zalmeno.arubaenroll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.arubaenroll.utils.Version;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The update server is a folder holding update.properties and the files under 64/.
 */
class UpdateTest {

    @TempDir
    Path dir;

    private Path offer(String version) throws Exception {
        Path offer = dir.resolve("offer");
        // A CRITICAL offer listing app.bin and lib/new.jar under files.64. app.bin is 200000
        // bytes, so the size check below shows the file was copied in full.
        Launch.write(offer.resolve("update.properties"), "version=" + version + "\ntype=CRITICAL\nfiles.64=app.bin;lib/new.jar\n");
        Launch.write(offer.resolve("64/app.bin"), "x".repeat(200000));
        Launch.write(offer.resolve("64/lib/new.jar"), "jar");
        Launch.write(dir.resolve("base/update.conf"), "file:" + offer + "\n\n");
        return dir.resolve("home/.ArubaEnroll/updateCount");
    }

    @ParameterizedTest
    @ValueSource(classes = {ArubaEnroll.class, ArubaEnrollSogei.class})
    void newerVersionIsDownloadedAndApplied(Class<?> program) throws Exception {
        Path updateCount = offer("99.0");
        Launch launch = Launch.start(dir, program.getName(), "-ll", "debug");
        launch.waitForLog("Offered version 99.0");
        // the alert is drawn once the page has loaded
        launch.waitForLog("Page of the window \"\" loaded");
        String window = Launch.window();
        int[] size = Launch.geometry(window);
        // The alert window is 692 pixels wide.
        assertEquals(692, size[2]);
        // Clicks 60 pixels in from the alert's right edge and 35 pixels up from its bottom.
        Launch.click(window, size[2] - 60, size[3] - 35);
        // The process exits 0 once the update is applied, and the files copied under base keep
        // their subfolders.
        assertEquals(0, launch.exitCode());
        assertEquals("jar", Files.readString(launch.base.resolve("lib/new.jar")));
        assertEquals(200000, Files.size(launch.base.resolve("app.bin")));
        assertFalse(Files.exists(updateCount));
    }

    @Test
    void runningVersionOfferedOpensTheMainWindow() throws Exception {
        // The running version is offered, so no update is needed.
        Path updateCount = offer(Version.getVersion());
        Launch launch = Launch.start(dir, ArubaEnroll.class.getName());
        launch.waitForLog("Window Gestione smart card loaded");
        launch.process.destroy();
        assertTrue(launch.log().contains("No update needed delete updateCount file"));
        assertFalse(Files.exists(updateCount));
    }

    @Test
    void unreachableUpdateSourceStillOpensTheMainWindow() throws Exception {
        Launch.write(dir.resolve("base/update.conf"), "file:" + dir.resolve("missing") + "\n\n");
        Launch launch = Launch.start(dir, ArubaEnroll.class.getName());
        launch.waitForLog("Window Gestione smart card loaded");
        launch.process.destroy();
    }

    @Test
    void fourthUnfinishedStartSkipsTheUpdateCheck() throws Exception {
        Path updateCount = offer("99.0");
        // "loop:3" records three unfinished starts, so this fourth start skips the check.
        Launch.write(updateCount, "loop:3");
        Launch launch = Launch.start(dir, ArubaEnroll.class.getName());
        launch.waitForLog("Window Gestione smart card loaded");
        launch.process.destroy();
        assertTrue(launch.log().contains("More than 3 restart, exit updater"));
        // The check is skipped before the offer is even read.
        assertFalse(launch.log().contains("Offered version"));
        assertFalse(Files.exists(updateCount));
    }
}
