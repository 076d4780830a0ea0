/*
 * Runs ArubaEnroll against a minimal HTTP proxy on a loopback port and checks which update-check
 * requests reach it. Each launch gets a base folder whose gui.properties selects the manual proxy
 * mode and whose update.conf points at updates.invalid. The launch is stopped once the main window
 * has loaded. The proxy thread records GET request lines and login headers in seen, a
 * copy-on-write list shared with the test thread.
 */
package zalmeno.arubaenroll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProxyTest {

    private static final String LOGIN = "Proxy-Authorization: ";

    @TempDir
    Path dir;
    private ServerSocket server;
    // request lines and Proxy-Authorization headers, as the proxy got them
    private final List<String> seen = new CopyOnWriteArrayList<>();

    /**
     * A proxy on a loopback port that asks for a login and then answers 404.
     */
    @BeforeEach
    void startProxy() throws Exception {
        // Port 0 takes any free port, which is passed to the program as -pa localhost:<port>.
        server = new ServerSocket(0);
        Thread proxy = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    // ISO-8859-1 maps each byte to exactly one char, so header bytes pass through
                    // unchanged.
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    boolean login = false;
                    // Reads the request head up to the blank line. The request body isn't read.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        // Header names are case-insensitive, so the match ignores case and the
                        // stored entry uses the spelling in LOGIN.
                        boolean header = line.regionMatches(true, 0, LOGIN, 0, LOGIN.length());
                        if (header) {
                            seen.add(LOGIN + line.substring(LOGIN.length()));
                        } else if (line.startsWith("GET ")) {
                            seen.add(line);
                        }
                        login |= header;
                    }
                    OutputStream out = socket.getOutputStream();
                    // Without a login the answer is 407 with a Basic challenge, which makes the
                    // client retry. With a login the answer is 404. Connection: close ends each
                    // exchange, so each accepted socket carries one request.
                    out.write((login ? "HTTP/1.1 404 Not Found\r\n"
                            : "HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\n")
                            .concat("Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                } catch (Exception ex) {
                    // accept fails once stopProxy closes the server, which ends the thread.
                    return;
                }
            }
        });
        proxy.setDaemon(true);
        proxy.start();
    }

    @AfterEach
    void stopProxy() throws Exception {
        server.close();
    }

    private void checkUpdate(Path folder, String... args) throws Exception {
        Launch.write(folder.resolve("base/gui.properties"), "network.proxy.generic.mode=manual\n");
        Launch.write(folder.resolve("base/update.conf"), "http://updates.invalid/apps\n\n");
        Launch launch = Launch.start(folder, ArubaEnroll.class.getName(), args);
        launch.waitForLog("Window Gestione smart card loaded");
        launch.process.destroy();
    }

    @Test
    void updateCheckGoesThroughTheProxyWithTheLogin() throws Exception {
        checkUpdate(dir, "-pa", "localhost:" + server.getLocalPort(), "-pu", "user", "-pp", "secret");
        String get = "GET http://updates.invalid/apps/update.properties HTTP/1.1";
        String login = LOGIN + "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
        // The first GET carries no login and gets the 407. The retry repeats the GET and then
        // sends Basic with the base64 of "user:secret".
        assertEquals(List.of(get, get, login), seen);
    }

    @Test
    void noProxyOptionOrNoProxyHostGoesDirect() throws Exception {
        // Separate folders, so the two launches don't share a home, base or console.
        checkUpdate(dir.resolve("np"), "-pa", "localhost:" + server.getLocalPort(), "-np");
        checkUpdate(dir.resolve("nh"), "-pa", "localhost:" + server.getLocalPort(), "-nh", "updates.invalid");
        // With either -np or -nh naming the update host, no request reaches the proxy.
        assertTrue(seen.isEmpty(), seen.toString());
    }
}
