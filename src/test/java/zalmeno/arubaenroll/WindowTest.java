/*
 * Starts one virtual card in a daemon thread for all tests; it connects to vpcd on port 35963 with
 * a fixed ATR. Each test then starts a window program through Launch and waits for its log lines.
 * It drives the window through xdotool and expects exit code 0 after the close click. The first
 * test checks the reader listing and that a title-bar drag moves the window by exactly the drag
 * distance. The second cuts the program off from pcscd, then checks that a second launch passes
 * its arguments to the running one.
 */
package zalmeno.arubaenroll;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.arubaenroll.utils.Version;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import virtualcard.VirtualCard;

/**
 * Needs pcscd with vsmartcard's vpcd reader, and an X display.
 */
class WindowTest {

    /**
     * JUnit gives each test a fresh directory, so the "no-pcscd" socket path under it never
     * exists.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void insertCard() throws Exception {
        // serve blocks until the connection ends, so it runs on its own thread; being a daemon, it
        // does not keep the JVM alive after the tests.
        Thread card = new Thread(() -> {
            try {
                // These ATR bytes are the "ATR 3B021450" the first test expects on reader "Virtual
                // PCD 00 00".
                new VirtualCard(new byte[] {0x3B, 0x02, 0x14, 0x50}).serve("localhost", 35963);
            } catch (Exception ex) {
                // A failed connection is only printed and the thread ends, so no card is inserted
                // and the reader line awaited in the first test never appears.
                ex.printStackTrace();
            }
        });
        card.setDaemon(true);
        card.start();
        // serve gives no signal once connected, so a fixed pause lets the card be seen before the
        // first window lists the readers.
        Thread.sleep(1500);
    }

    @Test
    void enrollWindowListsTheCardsMovesAndCloses() throws Exception {
        Launch enroll = Launch.start(dir, ArubaEnroll.class.getName(), "-ll", "debug");
        enroll.waitForLog("Window Gestione smart card loaded, version " + Version.getVersion() + " build " + Version.getBuild());
        // Only one card connects, so vpcd's second slot, "00 01", reports no card.
        enroll.waitForLog("Lettori di smart card: <b>Virtual PCD 00 00</b>: carta inserita, ATR 3B021450 | "
                + "<b>Virtual PCD 00 01</b>: nessuna carta inserita");
        enroll.waitForLog("Provinces loaded: 107");
        assertTrue(enroll.log().contains("update.conf not found"));
        String window = Launch.window();
        assertTrue(Launch.xdotool("getwindowname", window).startsWith("ArubaEnroll"));
        int[] before = Launch.geometry(window);
        // Presses 300 px right of and 20 px below the window's corner, moves in timed steps to
        // +400,+120, then releases, a drag of +100,+100; for example, a window at {50, 40} ends at
        // {150, 140}.
        Launch.xdotool("mousemove", String.valueOf(before[0] + 300), String.valueOf(before[1] + 20), "mousedown", "1",
                "sleep", "0.3", "mousemove", String.valueOf(before[0] + 350), String.valueOf(before[1] + 60),
                "sleep", "0.3", "mousemove", String.valueOf(before[0] + 400), String.valueOf(before[1] + 120),
                "sleep", "0.3", "mouseup", "1", "sleep", "0.5");
        int[] after = Launch.geometry(window);
        // Only x and y are compared; the remaining geometry values are dropped by copyOf.
        assertArrayEquals(new int[] {before[0] + 100, before[1] + 100}, Arrays.copyOf(after, 2));
        // after[2] is the width, so the click lands 15 px left of the right edge, near the top,
        // and the program must then exit with 0.
        Launch.click(window, after[2] - 15, 20);
        assertEquals(0, enroll.exitCode());
    }

    @Test
    void sogeiWindowWithoutPcscServiceTakesOverASecondLaunchAndCloses() throws Exception {
        // pcsc-lite's client reads its socket path from PCSCLITE_CSOCK_NAME; pointing it at a
        // missing file makes this launch unable to reach pcscd, while the second launch keeps the
        // normal socket.
        Launch sogei = Launch.start(dir, Map.of("PCSCLITE_CSOCK_NAME", dir.resolve("no-pcscd").toString()),
                ArubaEnrollSogei.class.getName(), "-ll", "debug");
        sogei.waitForLog("Window Gestione carte CNS loaded");
        sogei.waitForLog("Lettori e carte CNS: Servizio PC/SC non disponibile");
        String window = Launch.window();
        assertTrue(Launch.xdotool("getwindowname", window).startsWith("SOGEIExtend"));
        Launch second = Launch.start(dir, ArubaEnrollSogei.class.getName(), "arubaenroll://again");
        assertEquals(0, second.exitCode());
        // The running launch must log the second launch's arguments, with "-bd" and sogei.base
        // ahead of the URL it was given.
        sogei.waitForLog("Arguments from another launch: [-bd, " + sogei.base + ", arubaenroll://again]");
        Launch.click(window, Launch.geometry(window)[2] - 15, 20);
        assertEquals(0, sogei.exitCode());
    }
}
