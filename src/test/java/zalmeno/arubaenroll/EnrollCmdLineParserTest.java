/*
 * Checks the ArubaEnroll command-line parser in two areas. Help and unknown options end the
 * process, so those cases run in their own JVM through Launch. The other options are checked as
 * they reach ClientProperties and the saved config file. user.home points at a scratch folder for
 * each test, so relative folders and the saved file land there. The layering test shows the
 * priority order: command line, then gui.properties in the base folder, then the previously saved
 * file, then built-in defaults.
 */
package zalmeno.arubaenroll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.arubaenroll.cmdLine.EnrollCmdLineParser;
import zalmeno.crypto.gui.enroll.properties.EnrollProperties;
import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.NetworkProperties;
import zalmeno.crypto.gui.properties.UserProperties;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnrollCmdLineParserTest {

    @TempDir
    Path dir;
    private String userHome;

    @BeforeEach
    void setHome() {
        userHome = System.getProperty("user.home");
        // Set before any parse, because relative work folders are resolved against it: "-wd work"
        // lands in dir/work.
        System.setProperty("user.home", dir.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    private ClientProperties parse(String... args) {
        EnrollCmdLineParser.getInstance(false).parse(args);
        return ClientProperties.getInstance();
    }

    @Test
    void helpExitsZeroAndUnknownOptionExitsOne() throws Exception {
        // Help exits 0 and prints the usage, which lists --proxyaddress.
        Launch help = Launch.start(dir, ArubaEnroll.class.getName(), "-h");
        assertEquals(0, help.exitCode());
        assertTrue(Launch.console(dir).contains("--proxyaddress"));
        Launch unknown = Launch.start(dir, ArubaEnroll.class.getName(), "-zz");
        assertEquals(1, unknown.exitCode());
        String console = Launch.console(dir);
        // An unknown option exits 1 and prints both the error and the usage.
        assertTrue(console.contains("Unrecognized option: -zz") && console.contains("--proxyaddress"), console);
    }

    @Test
    void optionsAndGuiPropertiesAreSavedToTheConfigFile() throws Exception {
        Path base = dir.resolve("base");
        // gui.properties sits in the base folder. Its read timeout of 1 is overridden by -rt 200,
        // and its manual mode by -np.
        Launch.write(base.resolve("gui.properties"), "network.proxy.generic.mode=manual\nnetwork.read.timeout=1\n");
        // "my.properties" names the config file inside the work folder, where it is read back
        // below.
        parse("arubaenroll://open", "-bd", base.toString(), "-wd", "work", "-c", "my.properties", "-ld", "logs", "-lf", "my.log", "-ll", "debug",
                "-pa", "proxy.example:3128", "-pu", "user", "-pp", "secret", "-nh", "a.example;b.example",
                "-ct", "100", "-rt", "200", "-l", "en_US", "-np");
        Path work = dir.resolve("work");
        Properties saved = new Properties();
        try (InputStream is = Files.newInputStream(work.resolve("my.properties"))) {
            saved.load(is);
        }
        assertEquals(base.toString(), saved.getProperty(AppProperties.BASE_FOLDER.getValue()));
        // The log folder is taken under the work folder and the log file under that folder, giving
        // work/logs/my.log.
        assertEquals(work.resolve("logs/my.log").toString(), saved.getProperty(AppProperties.LOG_FILE.getValue()));
        assertEquals("DEBUG", saved.getProperty(UserProperties.LOG_LEVEL.getValue()));
        // "en_US" is saved as the upper-case language "EN" and also becomes the JVM default
        // locale.
        assertEquals("EN", saved.getProperty(UserProperties.LANGUAGE.getValue()));
        assertEquals(Locale.US, Locale.getDefault());
        assertEquals("proxy.example", saved.getProperty(NetworkProperties.PROXY_GENERIC_HOST.getValue()));
        // The proxy address is split at its port colon: "proxy.example:3128" gives host
        // proxy.example and port 3128.
        assertEquals("3128", saved.getProperty(NetworkProperties.PROXY_GENERIC_PORT.getValue()));
        assertEquals("user", saved.getProperty(NetworkProperties.PROXY_GENERIC_USER.getValue()));
        assertEquals("secret", saved.getProperty(NetworkProperties.PROXY_GENERIC_PSW.getValue()));
        assertEquals("a.example;b.example", saved.getProperty(NetworkProperties.NO_PROXY_HOSTS.getValue()));
        assertEquals("100", saved.getProperty(NetworkProperties.CONNECTION_TIMEOUT.getValue()));
        assertEquals("200", saved.getProperty(NetworkProperties.READ_TIMEOUT.getValue()));
        // -np, given without a value, wins over gui.properties
        assertEquals("noProxy", saved.getProperty(NetworkProperties.PROXY_GENERIC_MODE.getValue()));
        assertEquals("arubaenroll://open", saved.getProperty(EnrollProperties.URL_SCHEMA.getValue()));
        assertTrue(Files.isDirectory(work.resolve("logs")) && Files.isDirectory(work.resolve("cache")));
    }

    @Test
    void commandLineOverGuiPropertiesOverSavedFileOverDefaults() throws Exception {
        Path base = dir.resolve("base");
        // This first parse saves ct 100 and rt 200 to the config file, before gui.properties
        // exists.
        parse("-bd", base.toString(), "-ct", "100", "-rt", "200");
        Launch.write(base.resolve("gui.properties"), "network.connection.timeout=300\nnetwork.read.timeout=400\n");
        ClientProperties properties = parse("-bd", base.toString(), "-rt", "500");
        // For ct, the saved 100 loses to 300 from gui.properties. For rt, 400 from gui.properties
        // loses to 500 from the command line. The proxy type is set nowhere, so it falls back to
        // "direct".
        assertEquals("300", properties.get(NetworkProperties.CONNECTION_TIMEOUT));
        assertEquals("500", properties.get(NetworkProperties.READ_TIMEOUT));
        assertEquals("direct", properties.get(NetworkProperties.PROXY_GENERIC_TYPE));
        properties.set(NetworkProperties.READ_TIMEOUT, "600", ClientProperties.Priority.CUSTOM);
        // A set with CUSTOM priority doesn't replace a value from the command line.
        assertEquals("500", properties.get(NetworkProperties.READ_TIMEOUT));
    }

    @Test
    void proxyAddressForms() {
        // Each row holds the -pa value, then the expected host and port. A scheme's colon stays in
        // the host, a missing port gives "", and a form with too many colons gives an empty host
        // and port.
        String[][] cases = {
            {"proxy.example:3128", "proxy.example", "3128"},
            {"http://proxy.example:8080", "http://proxy.example", "8080"},
            {"socks://proxy.example", "socks://proxy.example", ""},
            {"proxy.example", "proxy.example", ""},
            {"a:b:c:d", "", ""},
        };
        for (String[] c : cases) {
            // Every case reuses the same base folder. The expected empty values show that an
            // earlier case's host and port aren't carried over.
            ClientProperties properties = parse("-bd", dir.toString(), "-pa", c[0]);
            assertEquals(c[1], properties.get(NetworkProperties.PROXY_GENERIC_HOST), c[0]);
            assertEquals(c[2], properties.get(NetworkProperties.PROXY_GENERIC_PORT), c[0]);
        }
    }
}
