/*
 * Starts the enrollment desktop application. The constructor installs a global URL handler, parses
 * the arguments, builds the logger from client properties, runs the driver check, points
 * smartcardio at a PC/SC library on Linux and on newer macOS, and sets a proxy authenticator. main
 * then takes a file lock through IPCFileThread, and only when it gets the lock does it start the
 * UI thread. On that thread performUpdate runs first: if it shows an updater window, the main
 * window opens when that window closes; otherwise start opens it at once. The static logger and
 * lockFile are shared, so the constructor must run before the other methods and tryLock must run
 * before createUpdater.
 */
package zalmeno.arubaenroll;

import com.sun.jna.Platform;

import zalmeno.arubaenroll.cmdLine.EnrollCmdLineParser;
import zalmeno.arubaenroll.utils.DriverIntegrityChecker;
import zalmeno.arubaenroll.utils.UpdaterController;
import zalmeno.arubaenroll.utils.Version;
import zalmeno.crypto.gui.enroll.ArubaEnrollController;
import zalmeno.crypto.gui.enroll.data.CardsInfoLoader;
import zalmeno.crypto.gui.enroll.data.ProvinceDataLoader;
import zalmeno.crypto.gui.enroll.panels.CardManagementPanel;
import zalmeno.crypto.gui.form.proxy.CryptoGuiProxyAuthenticator;
import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.service.theme.ThemeURLStreamHandlerFactory;
import zalmeno.crypto.gui.updater.Updater;
import zalmeno.crypto.gui.utils.lock.IPCFileThread;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.Event;
import zalmeno.desktop.Region;
import zalmeno.desktop.ResUtils;
import zalmeno.desktop.View;
import zalmeno.desktop.ViewBuilder;
import zalmeno.desktop.swt.SWTView;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.logging.LoggerConfig;
import it.actalis.ellips.capi.logging.LoggerLevel;
import it.arubapec.ca.update.conf.UpdateConf;

import java.awt.HeadlessException;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArubaEnroll {

    private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/enroll/i18n/i18n");
    /**
     * Assigned by the constructor and used by every static helper, so none of them may run before
     * an instance exists.
     */
    private static EllipsLogger logger;

    /**
     * Filled by the constructor; a parse failure ends the process before anything else uses it.
     */
    private EnrollCmdLineParser cmdLine;

    private static final String ENROLL_HTML = "/zalmeno/crypto/gui/enroll/panels/Enroll.html";
    private static final String ENROLL_JS = "/zalmeno/crypto/gui/enroll/panels/Enroll.js";
    /**
     * Read outside the lock as a fast path and read again inside the CLOSING monitor, so only the
     * first caller of exit goes on to shut down.
     */
    private boolean isClosing = false;
    private static final Object CLOSING = new Object();
    /**
     * Set by tryLock and read by createUpdater, which passes its absolute path to the Updater;
     * createUpdater therefore depends on tryLock having run first.
     */
    private static File lockFile;

    public static void main(String[] args) throws InterruptedException {
        ArubaEnroll enroll = new ArubaEnroll(args);
        IPCFileThread th;
        // tryLock returns null when the lock is held elsewhere; main then returns without starting
        // any window.
        if ((th = enroll.tryLock(args)) != null) { // lock was successfully acquired
            enroll.launchStandardGui(th);
        }
        // otherwise the program terminates
    }

    public ArubaEnroll(String[] args) {
        //we configure a global handler of theme resources
        try {
            // The JVM accepts a URL stream handler factory only once per process and throws an
            // Error on a second call, so that Error is caught and ignored.
            URL.setURLStreamHandlerFactory(new ThemeURLStreamHandlerFactory());
        } catch (Error | Exception e) {
            // already set, an error is raised by java
        }

        // The same config object serves the error-path logger below and the main logger built
        // later.
        LoggerConfig config = new LoggerConfig();

        //we parse input raw parameters
        try {
            cmdLine = EnrollCmdLineParser.getInstance(true);
            cmdLine.parse(args);
        } catch (Exception ex) {

            // A parse error logs at DEBUG to enroll.error in the working directory and to the
            // console.
            config.setFileAppender(new File(System.getProperty("user.dir") + File.separator + "enroll.error"));
            config.setConsoleAppender(true);

            // This local logger shadows the static field, which stays unset on this path; that
            // causes no problem because the process exits right after.
            EllipsLogger logger = EllipsLoggerFactory.createLogger(
                    "Enroll",
                    "%d [%t] [%p] %C{1}.%M(%F:%L) - %m%n",
                    LoggerLevel.DEBUG,
                    config
            );

            logger.error("Error parsing input raw parameters: " + ex.getMessage() + " param size: " + args.length);
            for (String arg : args) {
                logger.error(arg);
            }
            // Exit status -1 stops the run before properties, logging or the GUI are set up.
            System.exit(-1);
        }

        //gestiamo la configurazione
        ClientProperties properties = ClientProperties.getInstance();

        //loggiamo
        config.setFileAppender(new File(properties.get(AppProperties.LOG_FILE)));

        // The default is "INFO"; valueOf throws IllegalArgumentException for a name that is not a
        // LoggerLevel constant, and nothing here catches it.
        LoggerLevel logLevel = LoggerLevel.valueOf(properties.get(UserProperties.LOG_LEVEL, "INFO"));
        logger = EllipsLoggerFactory.createLogger(
                "Enroll",
                "%d [%t] [%p] %C{1}.%M(%F:%L) - %m%n",
                logLevel,
                config
        );

        try {
            // If registering the master logger is interrupted, the error is logged and startup
            // continues with the logger still in place.
            EllipsLoggerFactory.setMasterLogger(logger);
        } catch (InterruptedException ex) {
            logger.error(ex.getMessage(), ex);
        }

        logger.info("-----------------------------------------------------------");
        logger.info("Start ArubaEnroll");
        logger.info("-----------------------------------------------------------");
        // deepToString renders the array as, for example, "[a, b]", or "[]" when there are no
        // arguments.
        logger.info("Input arguments: " + Arrays.deepToString(args));

        logger.info("---- configuration setup ----");
        logger.info("Language: " + properties.get(UserProperties.LANGUAGE, "auto"));
        logger.info("Software version: " + Version.getVersion());
        logger.info("Configuration folder: " + properties.get(AppProperties.WORK_FOLDER, ""));
        logger.info("Application folder: " + properties.get(AppProperties.BASE_FOLDER, ""));
        logger.info("OS name: " + System.getProperty("os.name"));
        logger.info("OS Version: " + System.getProperty("os.version"));
        logger.info("OS architecture: " + System.getProperty("os.arch"));
        logger.info("Java home: " + System.getProperty("java.home"));
        logger.info("Java version: " + System.getProperty("java.version"));
        Runtime runtimeEnv = Runtime.getRuntime();
        logger.info(String.format("JVM free memory: %d", runtimeEnv.freeMemory()));
        logger.info(String.format("JVM total memory: %d", runtimeEnv.totalMemory()));
        logger.info(String.format("JVM max usable memory: %d", runtimeEnv.maxMemory()));

        // Runs once the logger exists, because the driver check logs its progress.
        checkAndRestore(properties);

        // The Linux and macOS helpers only set the system property that selects the PC/SC library
        // for smartcardio.
        if (Platform.isLinux()) {
            findLibpcsclite();
        }

        if (Platform.isMac()) {
            workaroundBigSur();
        }

        //Auth proxy: viene impostata una nostra implementazione di Authenticator
        CryptoGuiProxyAuthenticator proxyAuthenticator = new CryptoGuiProxyAuthenticator();
        // The authenticator is stored in the shared network config taken from the properties.
        properties.getNetworkConfig().setProxyauthenticator(proxyAuthenticator);
    }

    /**
     * Both files sit in WORK_FOLDER; if that setting is empty, the paths become the separator plus
     * the name, for example "/ArubaEnroll_use.lck". Also sets the static lockFile that
     * createUpdater reads.
     */
    private IPCFileThread tryLock(String[] args) {

        String workFolder = ClientProperties.getInstance().get(AppProperties.WORK_FOLDER, "");
        lockFile = new File(workFolder + File.separator + "ArubaEnroll_use.lck");
        File ipcFile = new File(workFolder + File.separator + "ArubaEnrollIpc");
        return IPCFileThread.tryLock(lockFile, ipcFile, args); // returns null if lock is not acquired
    }

    private void launchStandardGui(IPCFileThread th) {
        // All work runs inside the SWT UI thread.
        SWTView.startUIThread(() -> {
            try {
                // performUpdate returns true only after it shows the updater window, whose close
                // handler calls start; on false, start is called here instead.
                if (!performUpdate(th)) {
                    start(th);
                }
            } catch (HeadlessException | IOException | URISyntaxException ex) {
                logger.error(ex.getMessage(), ex);
                start(th);
            }
        });
    }

    /**
     * Main method to initiate the start sequence of the application window
     */
    private void start(IPCFileThread th) {
        // The CSS variables are set globally before the controller and view are built.
        Map<String, String> variables = new HashMap<>();

        variables.put("max-height", "10px");
        variables.put("max-width", "10px");
        variables.put("min-height", "11px");
        variables.put("min-width", "11px");
        ResUtils.setCssVariables(variables);

        List<String> javascript = new ArrayList<>();
        javascript.add(ENROLL_JS);

        ArubaEnrollController window = new ArubaEnrollController(
                "enrollMainContainer",
                null,
                i18n.get("enroll__title__label"),
                ENROLL_HTML,
                javascript
        );

        // Version and build are handed to the controller for display.
        window.setVersion(Version.getVersion());

        window.setBuild(Version.getBuild());

        window.setContent(new CardManagementPanel(null, window));

        // The window is undecorated and fixed in size; the drag and view regions are passed
        // straight to the builder.
        View view = new ViewBuilder(window)
                .setDecorated(false)
                .setResizable(false)
                .setTitle("ArubaEnroll")
                .setImage(ImageHandler.retrieveByteArrayImage("icon.png"))
                .setDragArea(new Region(80, 0, 530, 40))
                .setViewArea(new Region(0, 0, 0, 0))
                .build();

        view.show();

        // Closing the main window runs exit, which ends the JVM.
        view.onClose((Event event) -> exit());

        // When the IPC thread triggers its behaviour, the running window is brought to the front;
        // the received arguments are ignored.
        th.setBehaviour((args) -> {
            view.setActive();
        });

        //Thread for data loading
        Thread loadProvince = new Thread(() -> ProvinceDataLoader.load(), "LoadProvinceData");
        loadProvince.setDaemon(true);
        loadProvince.start();

        Thread loadCardsInfo = new Thread(() -> CardsInfoLoader.load(), "LoadCardsInfo");
        loadCardsInfo.setDaemon(true);
        loadCardsInfo.start();
    }

    /**
     * Exit operation method.
     */
    private void exit() {
        if (!isClosing) {
            // Double-checked locking on CLOSING ensures that SWT shutdown and the exit thread
            // start at most once, even when close events repeat.
            synchronized (CLOSING) {
                if (!isClosing) {
                    isClosing = true;
                    logger.info("ArubaEnroll.exit");
                    SWTView.shutdown();

                    // System.exit(0) is issued from a new thread, not from the thread that called
                    // exit.
                    new Thread(() -> {
                        logger.info("ArubaEnroll.exit.thread.exit");
                        System.exit(0);
                    }).start();
                }
            }
        }
    }

    /**
     * Candidates are checked in a fixed order and the first existing file wins, so a 64-bit
     * multiarch path is preferred over the plain /usr/lib and /lib ones.
     */
    private void findLibpcsclite() {
        if (new File("/usr/lib/x86_64-linux-gnu/libpcsclite.so.1").exists()) {
            System.setProperty("sun.security.smartcardio.library", "/usr/lib/x86_64-linux-gnu/libpcsclite.so.1");
            logger.debug("Load /usr/lib/x86_64-linux-gnu/libpcsclite.so.1");
        } else if (new File("/usr/lib/libpcsclite.so.1").exists()) {
            System.setProperty("sun.security.smartcardio.library", "/usr/lib/libpcsclite.so.1");
            logger.debug("Load /usr/lib/libpcsclite.so.1");
        } else if (new File("/lib/libpcsclite.so.1").exists()) {
            System.setProperty("sun.security.smartcardio.library", "/lib/libpcsclite.so.1");
            logger.debug("Load /lib/libpcsclite.so.1");
        } else if (new File("/lib/x86_64-linux-gnu/libpcsclite.so.1").exists()) {
            System.setProperty("sun.security.smartcardio.library", "/lib/x86_64-linux-gnu/libpcsclite.so.1");
            logger.debug("Load /lib/x86_64-linux-gnu/libpcsclite.so.1");
        } else if (new File("/lib/i386-linux-gnu/libpcsclite.so.1").exists()) {
            // Putting the value into the Properties object has the same effect as the setProperty
            // calls above.
            System.getProperties().put("sun.security.smartcardio.library", "/lib/i386-linux-gnu/libpcsclite.so.1");
            logger.debug("Load /lib/i386-linux-gnu/libpcsclite.so.1");
        } else {
            // With no library found the property is left unset, so smartcardio falls back to its
            // own default.
            logger.error("libpcsclite.so.1 not found");
        }
    }

    /**
     * Uses the updateCount file as a restart counter holding "loop:N". A missing file is written
     * as "loop:0"; reading it gives 0, and since 0 < 3 it is rewritten as "loop:1" before the
     * update check. A later run reads 1, then 2, and at 3 the update is skipped and the file
     * deleted. Only an answer of NO also deletes the file.
     */
    private boolean performUpdate(IPCFileThread th) throws HeadlessException, IOException, URISyntaxException {
        File updateFile = new File(ClientProperties.getInstance().get(AppProperties.WORK_FOLDER, "") + File.separator + "updateCount");
        if (!updateFile.exists()) {
            logger.info("Create updateCount file");
            updateFile.createNewFile();
            try ( BufferedWriter bw = new BufferedWriter(new FileWriter(updateFile));) {
                // A failure while writing the initial counter is only logged; the read below then
                // finds no line and the count stays 0.
                bw.write("loop:0");
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        int restartLoop = 0;
        try ( BufferedReader br = new BufferedReader(new FileReader(updateFile));) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("loop")) {
                    // Text after the first colon is parsed, so "loop:2" gives 2; the last matching
                    // line wins, and a malformed value throws, is caught below and keeps the count
                    // parsed so far.
                    restartLoop = Integer.parseInt(line.split(":")[1]);
                    logger.info("Restart update #" + restartLoop);
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        if (restartLoop < 3) {
            try ( BufferedWriter bw = new BufferedWriter(new FileWriter(updateFile));) {
                // The pre-increment writes the new count and updates restartLoop at the same time,
                // so "loop:1" read here becomes "loop:2" on disk.
                bw.write("loop:" + ++restartLoop);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            String currentVersion = Version.getVersion();
            // Everything from the first hyphen onward is dropped, so "X-Y" becomes "X" before the
            // comparison.
            if (currentVersion.contains("-")) {
                currentVersion = currentVersion.split("-")[0];
            }
            Updater updater = createUpdater();
            Updater.Update u = updater.haveNewVersion(currentVersion);
            switch (u) {
                case NO:
                    logger.info("No update needed delete updateCount file");
                    updateFile.delete();
                    break;
                case STANDARD:
                // STANDARD, CRITICAL and FORCED are treated alike; if canUpdate is false, control
                // falls through to return false, the main window opens, and the incremented
                // counter stays on disk.
                case CRITICAL:
                case FORCED:
                    if (updater.canUpdate()) {
                        View view = new ViewBuilder(new UpdaterController(updater, updateFile))
                                .setDecorated(false)
                                .setResizable(false)
                                .setImage(ImageHandler.retrieveByteArrayImage("icon.png"))
                                .setDragArea(new Region(40, 0, 570, 40))
                                .setViewArea(new Region(0, 0, 692, 208))
                                .build();

                        view.show();

                        view.centerOnScreen();

                        // Closing the updater window opens the main window, so start is not called
                        // directly on this path.
                        view.onClose((Event event) -> start(th));
                        return true;
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Once the counter reaches 3, the file is deleted so the next launch counts from zero
            // again.
            logger.info("More than 3 restart, exit updater");
            updateFile.delete();
        }
        return false;
    }

    /**
     * Metodo per la creazione delle impostazioni di update
     */
    private static Updater createUpdater() {
        logger.info("Read local update urls");
        String updateConfPath = ClientProperties.getInstance().get(AppProperties.BASE_FOLDER) + File.separator + "update.conf";
        String appsUpdateFolder = "";
        String updaterUpdateFolder = "";
        try (FileInputStream objUpdateConf = new FileInputStream(updateConfPath);
                BufferedReader br = new BufferedReader(new InputStreamReader(objUpdateConf))) {
            appsUpdateFolder = br.readLine();
            updaterUpdateFolder = br.readLine();
            logger.info("File {} found", updateConfPath);
            logger.info("Remote Url apps .....: {}", appsUpdateFolder);
            logger.info("Remote Url updater ..: {}", updaterUpdateFolder);
        } catch (Exception ex) {
            logger.warn("File {} not found", updateConfPath);
            String customUpdateConfPath = System.getProperty("customUpdateConfPath");
            if (customUpdateConfPath != null) {
                logger.info("custom update.conf is " + customUpdateConfPath);
                updateConfPath = customUpdateConfPath;
                try (FileInputStream objUpdateConf = new FileInputStream(updateConfPath);
                        BufferedReader br = new BufferedReader(new InputStreamReader(objUpdateConf))) {
                    appsUpdateFolder = br.readLine();
                    updaterUpdateFolder = br.readLine();
                    logger.info("File {} found", updateConfPath);
                    logger.info("Remote Url apps .....: {}", appsUpdateFolder);
                    logger.info("Remote Url updater ..: {}", updaterUpdateFolder);
                } catch (Exception ex2) {
                    logger.error("invalid custom update.conf " + ex2.getMessage());
                }
            }
        }
        // The bitness is "64" unless sun.arch.data.model is exactly "32"; a null or any other
        // value keeps "64".
        String prevBitVersion = "64";
        String archModel = System.getProperty("sun.arch.data.model");
        if ((archModel != null) && (archModel.equals("32"))) {
            prevBitVersion = "32";
        }
        UpdateConf.setUpdateCallerName("ArubaEnroll");
        // The custom log directory under the user home applies only when the property is exactly
        // "true".
        if ("true".equals(System.getProperty("updater.log.enableCustomInit"))) {
            UpdateConf.setLogDirPath(System.getProperty("user.home") + File.separator + ".ArubaEnroll" + File.separator + "log");
            UpdateConf.setLogNamePrefix("ArubaEnroll");
        }
        // BASE_FOLDER gets a trailing separator, and the lock path comes from tryLock's static
        // lockFile.
        return new Updater(prevBitVersion, appsUpdateFolder, updaterUpdateFolder, ClientProperties.getInstance().get(AppProperties.BASE_FOLDER) + File.separator, lockFile.getAbsolutePath());
    }

    /**
     * It forces smartcardio to recognize Big Sur smartcards by adding a
     * -Dsun.security.smartcardio.library property, given the path of PCSC;
     * First it checks the macOS version (use os.version) to detect Big Sur
     * or newer
     */
    private static void workaroundBigSur() {
        // Older releases need no extra property, so the method returns without changing anything.
        if (isOldMacOsVersion()) {
            // do nothing, old smartcardio works
            return;
        }
        logger.info("Big Sur System detected, ready to execute a workaround to enable smarcard reading");
        String dir = getPCSCDirectory();
        // When no PCSC binary is found, the property is left unset.
        if (dir != null) {
            logger.info("Directory Current found");
            logger.info("adding to runtime properties: " + dir);
            System.setProperty("sun.security.smartcardio.library", dir);
        }
    }

    /**
     * Returns true only for "10.x" versions with x below 16: "10.15.7" gives 15 and so true, while
     * "10.16" gives false. "11.2" fails the prefix test and "10" has no dot, so both give false. A
     * parse or index error is logged and also gives false.
     */
    private static boolean isOldMacOsVersion() {
        String osVersion = System.getProperty("os.version", "");
        if (!osVersion.startsWith("10") || !osVersion.contains(".")) {
            // assume it is not a macos system...still, do nothing
            return false;
        }
        String[] splitVersion = osVersion.split("\\.");
        String minor = splitVersion[1];
        try {
            if (Integer.parseInt(minor) >= 16) // BigSur and newer will be like 11 or 10.16
            {
                return false;
            }
            return true; // pre-BigSur
        } catch (Throwable t) {
            // error here can be due to e.g. NumberFormatException or Array out of bound... don't panic, either
            logger.info(t.getMessage());
            return false;
        }
    }

    /**
     * Returns the PCSC binary inside a version folder, for example
     * /System/Library/Frameworks/PCSC.framework/Versions/A/PCSC, or null. Only directory entries
     * are listed, and the first listed entry named Current, A, B or C is chosen; File.list
     * promises no order, so when several exist the pick follows the listing order.
     */
    private static String getPCSCDirectory() {
        File dir = new File(File.separator
                + "System"
                + File.separator
                + "Library"
                + File.separator
                + "Frameworks"
                + File.separator
                + "PCSC.framework"
                + File.separator
                + "Versions");

        if (!dir.exists()) {
            //the directory is not present
            logger.info(dir + " not found");
            return null;
        }

        logger.info(dir + " found, checking for subdirectories");
        //we list the subdirectories and look for Current, A, B, C
        String[] directories = dir.list((File current, String name) -> {
            return new File(current, name).isDirectory();
        });

        // File.list returns null if the directory cannot be read.
        if (directories == null) {
            return null;
        }
        for (String subdir : directories) {
            if (subdir.equals("Current")) {
                return dir.getAbsolutePath() + File.separator + "Current" + File.separator + "PCSC";
            }
            if (subdir.equals("A")) {
                return dir.getAbsolutePath() + File.separator + "A" + File.separator + "PCSC";
            }
            if (subdir.equals("B")) {
                return dir.getAbsolutePath() + File.separator + "B" + File.separator + "PCSC";
            }
            if (subdir.equals("C")) {
                return dir.getAbsolutePath() + File.separator + "C" + File.separator + "PCSC";
            }
        }
        return null;
    }

    private static void checkAndRestore(ClientProperties instance) {
        // Boolean.valueOf treats anything but a case-insensitive "true" as false, so the check
        // runs by default and any other value of driver.restore skips it.
        boolean enableRestore = Boolean.valueOf(System.getProperty("driver.restore", "true"));
        logger.info("Restore driver status: " + enableRestore);
        if (!enableRestore) {
            // if property enableRestore has been set to false don't execute this code
            return;
        }

        logger.info("Begin checkAndRestoreDrivers procedure.");

        // The driver.folder system property overrides BASE_FOLDER, and an unset BASE_FOLDER falls
        // back to an empty string.
        String driverPath = System.getProperty("driver.folder", instance.get(AppProperties.BASE_FOLDER, ""));
        logger.info("Current driver folder: " + driverPath);

        DriverIntegrityChecker.checkAndRestoreDrivers(driverPath);
        logger.info("End checkAndRestoreDrivers procedure");
    }
}
