/*
 * Starts the desktop enrollment application as a single instance. The constructor parses the
 * command line, configures logging from client properties, points smart-card access at a PC/SC
 * library on Linux and installs proxy authentication. main then takes a file lock in the work
 * folder, and only if it gets one runs the update check and opens the SWT window with the card
 * management panel. The update check keeps a restart counter in the work folder, so at most three
 * consecutive starts try to update. The static logger and lock file are set by the constructor and
 * by tryLock and are read later by the update code, so that order must hold.
 */
package zalmeno.arubaenroll;

import com.sun.jna.Platform;

import zalmeno.arubaenroll.cmdLine.EnrollCmdLineParser;
import zalmeno.arubaenroll.utils.UpdaterController;
import zalmeno.arubaenroll.utils.Version;
import zalmeno.crypto.gui.enroll.ArubaEnrollController;
import zalmeno.crypto.gui.enroll.cnsadmkey.panels.CardManagementCnsPanel;
import zalmeno.crypto.gui.form.proxy.CryptoGuiProxyAuthenticator;
import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.service.theme.ThemeURLStreamHandlerFactory;
import zalmeno.crypto.gui.updater.Updater;
import zalmeno.crypto.gui.utils.lock.IPCFileThread;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.Region;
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
import java.util.List;

public class ArubaEnrollSogei
{

	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/enroll/i18n/i18n");

	/**
	 * Set once in the constructor; the static createUpdater relies on it already being
	 * initialised.
	 */
	private static EllipsLogger logger;

	private EnrollCmdLineParser cmdLine;

	private static final String ENROLL_HTML = "/zalmeno/crypto/gui/enroll/panels/Enroll.html";

	private static final String ENROLL_JS = "/zalmeno/crypto/gui/enroll/panels/Enroll.js";

	/**
	 * Static so the static createUpdater can hand its absolute path to the Updater; it stays null
	 * until tryLock runs.
	 */
	private static File lockFile;

	public static void main(String[] args)
	{
		// The constructor runs first so that logging and properties are ready before the lock and
		// the GUI.
		ArubaEnrollSogei aes = new ArubaEnrollSogei(args);
		IPCFileThread th;
		// A null result means the lock was not obtained, and main then returns without opening any
		// window.
		if ((th = aes.tryLock(args)) != null)
		{
			aes.launchSogeiGui(th);
		}
	}

	public ArubaEnrollSogei(String[] args)
	{
		// Prevent Error: Factory already defined
		try
		{
			// The JVM accepts this factory only once per process and throws an Error on a second
			// call, which is why Error is caught and not only Exception.
			URL.setURLStreamHandlerFactory(new ThemeURLStreamHandlerFactory());
		}
		catch (Error | Exception ex)
		{
			// ignore it
		}

		// The same config object serves both the parse-error logger and the main logger.
		LoggerConfig config = new LoggerConfig();

		// Read the command line parameters; on failure
		// logs the input parameters into "enroll.error" log file
		try
		{
			this.cmdLine = EnrollCmdLineParser.getInstance(true);
			this.cmdLine.parse(args);
		}
		catch (Exception ex)
		{
			// On a parse failure, logs go to enroll.error in the working directory and to the
			// console through a logger local to this block, and the process exits with -1, so the
			// rest of the constructor never runs.
			config.setFileAppender(new File(System.getProperty("user.dir") + File.separator + "enroll.error"));
			config.setConsoleAppender(true);
			EllipsLogger logger = EllipsLoggerFactory.createLogger("SOGEIExtend", "%d [%t] [%p] %C{1}.%M(%F:%L) - %m%n",
					LoggerLevel.DEBUG, config);
			logger.error("Error parsing input raw parameters: " + ex.getMessage() + " param size: " + args.length);
			for (String arg : args)
			{
				logger.error(arg);
			}
			System.exit(-1);
		}

		// Start logging
		ClientProperties properties = ClientProperties.getInstance();

		// DEBUG is used unless the user properties name a level; an unknown name makes
		// LoggerLevel.valueOf throw out of the constructor.
		LoggerLevel logLevel = LoggerLevel.DEBUG;

		// Set the log file

		config.setFileAppender(new File(properties.get(AppProperties.LOG_FILE)));

		if (properties.get(UserProperties.LOG_LEVEL) != null)
		{
			logLevel = LoggerLevel.valueOf(properties.get(UserProperties.LOG_LEVEL));
		}

		logger = EllipsLoggerFactory.createLogger("SOGEIExtend", "%d [%t] [%p] %C{1}.%M(%F:%L) - %m%n", logLevel, config);

		try
		{
			// If registering the master logger is interrupted, the error is only logged and
			// start-up continues.
			EllipsLoggerFactory.setMasterLogger(logger);
		}
		catch (InterruptedException ex)
		{
			logger.error(ex.getMessage(), ex);
		}

		logger.info("-----------------------------------------------------------");
		logger.info("Start SOGEIExtend");
		logger.info("-----------------------------------------------------------");

		if (Platform.isLinux())
		{
			this.findLibpcsclite();
		}

		// Set proxy authentication support
		CryptoGuiProxyAuthenticator proxyAuthenticator = new CryptoGuiProxyAuthenticator();

		// The authenticator is installed on the network config held by the shared ClientProperties
		// instance.
		properties.getNetworkConfig().setProxyauthenticator(proxyAuthenticator);
	}

	private IPCFileThread tryLock(String[] args)
	{
		String workFolder = ClientProperties.getInstance().get(AppProperties.WORK_FOLDER, "");
		lockFile = new File(workFolder + File.separator + "SOGEIExtend_use.lck");
		File ipcFile = new File(workFolder + File.separator + "SOGEIExtendIpc");

		// The lock file, the IPC file and the raw arguments all go to IPCFileThread; main treats a
		// null return as not holding the lock.
		return IPCFileThread.tryLock(lockFile, ipcFile, args);
	}

	private void launchSogeiGui(IPCFileThread th)
	{
		try
		{
			// Any I/O or URI failure in the update check is logged and the main window opens
			// anyway.
			this.performUpdate();
		}
		catch (IOException | URISyntaxException ex)
		{
			// Continue without update
			logger.error(ex.getMessage(), ex);
		}
		SWTView.startUIThread(() -> {

			List<String> javascript = new ArrayList<String>();
			javascript.add(ENROLL_JS);

			ArubaEnrollController window = new ArubaEnrollController("enrollMainContainer",
					null, i18n.get("enroll__sogei__title__label"), ENROLL_HTML, javascript, true);

			window.setVersion(Version.getVersion());
			window.setBuild(Version.getBuild());

			// The card management panel becomes the content of the controller built from the HTML
			// and script resources.
			window.setContent(new CardManagementCnsPanel(null, window));

			// The view is undecorated and has a fixed size; the drag area is the strip the user
			// can grab to move the window.
			View view = new ViewBuilder(window).setDecorated(false).setResizable(false).setTitle("SOGEIExtend").setImage(ImageHandler.retrieveByteArrayImage("icon.png"))
					.setDragArea(new Region(80, 0, 530, 40))
					.setViewArea(new Region(0, 0, 0, 0)).build();

			view.show();
			// Closing the main view shuts down the SWT UI thread.
			view.onClose((event) -> {
				SWTView.shutdown();
			});
			// Start behavior for lock release
			th.setBehaviour((args) -> {
				view.setActive();
			});
		});
	}

	private void findLibpcsclite()
	{
		// The candidates are tried in order and the first existing file wins, so the 64-bit
		// multiarch path under /usr/lib takes precedence over the others.
		if (new File("/usr/lib/x86_64-linux-gnu/libpcsclite.so.1").exists())
		{
			System.setProperty("sun.security.smartcardio.library", "/usr/lib/x86_64-linux-gnu/libpcsclite.so.1");
			logger.debug("Load /usr/lib/x86_64-linux-gnu/libpcsclite.so.1");
		}
		else if (new File("/usr/lib/libpcsclite.so.1").exists())
		{
			System.setProperty("sun.security.smartcardio.library", "/usr/lib/libpcsclite.so.1");
			logger.debug("Load /usr/lib/libpcsclite.so.1");
		}
		else if (new File("/lib/libpcsclite.so.1").exists())
		{
			System.setProperty("sun.security.smartcardio.library", "/lib/libpcsclite.so.1");
			logger.debug("Load /lib/libpcsclite.so.1");
		}
		else if (new File("/lib/x86_64-linux-gnu/libpcsclite.so.1").exists())
		{
			System.setProperty("sun.security.smartcardio.library", "/lib/x86_64-linux-gnu/libpcsclite.so.1");
			logger.debug("Load /lib/x86_64-linux-gnu/libpcsclite.so.1");
		}
		else if (new File("/lib/i386-linux-gnu/libpcsclite.so.1").exists())
		{
			// Putting into the Properties map directly has the same effect as setProperty in the
			// branches above.
			System.getProperties().put("sun.security.smartcardio.library", "/lib/i386-linux-gnu/libpcsclite.so.1");
			logger.debug("Load /lib/i386-linux-gnu/libpcsclite.so.1");
		}
		else
		{
			// When no candidate exists, the property is left unset and only an error is logged.
			logger.error("libpcsclite.so.1 not found");
		}
	}

	private boolean performUpdate() throws HeadlessException, IOException, URISyntaxException
	{

		// The counter file stores a single line of the form loop:N and limits how many consecutive
		// starts try to update.
		File updateFile = new File(ClientProperties.getInstance().get(AppProperties.WORK_FOLDER, "") + File.separator + "updateCount");
		if (!updateFile.exists())
		{
			logger.info("Create updateCount file");
			updateFile.createNewFile();
			try (BufferedWriter bw = new BufferedWriter(new FileWriter(updateFile)))
			{
				// A fresh file starts at zero, so the first read below yields 0.
				bw.write("loop:0");
			}
			catch (Exception e)
			{
				logger.error(e.getMessage(), e);
			}
		}
		int loop = 0;
		try (BufferedReader br = new BufferedReader(new FileReader(updateFile)))
		{
			String line;
			while ((line = br.readLine()) != null)
			{
				if (line.contains("loop"))
				{
					// For example, the line loop:2 splits into [loop, 2] and sets loop to 2; a
					// line without a colon throws, and loop keeps its earlier value.
					loop = Integer.parseInt(line.split(":")[1]);
					logger.info("Restart update #" + loop);
				}
			}
		}
		catch (Exception e)
		{
			// In Case of exception must be loop = 0
			logger.error(e.getMessage(), e);
		}
		// Tracing it: a stored 2 passes the test, loop:3 is written and the update check runs; on
		// the next start 3 fails the test, the file is deleted, and counting starts again from
		// zero.
		if (loop < 3)
		{
			try (BufferedWriter bw = new BufferedWriter(new FileWriter(updateFile)))
			{
				bw.write("loop:" + (++loop));
			}
			catch (Exception e)
			{
				logger.error(e.getMessage(), e);
			}

			String currentVersion = Version.getVersion();
			if (currentVersion.contains("-"))
			{
				// For example, 1.4.0-b12 is reduced to 1.4.0 before it is compared with the remote
				// version.
				currentVersion = currentVersion.split("-")[0];
			}
			Updater updater = createUpdater();

			Updater.Update update = updater.haveNewVersion(currentVersion);
			switch (update)
			{
				case NO:
					logger.info("No update needed delete updateCount file");
					// With no newer version, the counter is removed so the next start begins from
					// zero.
					updateFile.delete();
					break;
				case STANDARD:
				case CRITICAL:
				case FORCED:
					// STANDARD, CRITICAL and FORCED are handled alike; when canUpdate is false,
					// the counter stays incremented.
					if (updater.canUpdate())
					{
						SWTView.startUIThread(() -> {
							// The updater view receives the counter file along with the updater.
							View view = new ViewBuilder(new UpdaterController(updater, updateFile)).setDecorated(false)
									.setResizable(false)
									.setImage(ImageHandler.retrieveByteArrayImage("icon.png"))
									.setDragArea(new Region(40, 0, 570, 40))
									.setViewArea(new Region(0, 0, 692, 208))
									.build();
							view.show();
							view.centerOnScreen();
							view.onClose((event) -> {
								SWTView.shutdown();
								// Closing the updater window ends the whole process with status 0.
								System.exit(0);
							});
						});
					}
					break;
				default:
					break;
			}
		}
		else
		{
			// Reset the restart counter
			logger.info("More than 3 restart, exit updater");
			updateFile.delete();
		}

		return false;
	}

	/**
	 * Create an updater object from the local update configuration.
	 */
	private static Updater createUpdater()
	{
		logger.info("Read local update urls");
		// update.conf is read from the base folder; its first line is the apps update location and
		// its second is the updater's.
		String updateConfPath = ClientProperties.getInstance().get(AppProperties.BASE_FOLDER) + File.separator + "update.conf";

		String appsUpdateFolder = "";
		String updaterUpdateFolder = "";

		try (FileInputStream objUpdateConf = new FileInputStream(updateConfPath);
				BufferedReader br = new BufferedReader(new InputStreamReader(objUpdateConf)))
		{
			appsUpdateFolder = br.readLine();
			// readLine returns null when a line is absent, so a short file yields null locations.
			updaterUpdateFolder = br.readLine();

			logger.info("File {} found", updateConfPath);

			logger.info("Remote Url apps .....: {}", appsUpdateFolder);
			logger.info("Remote Url updater ..: {}", updaterUpdateFolder);
		}
		catch (Exception ex)
		{
			logger.warn("File {} not found", updateConfPath);

			// The customUpdateConfPath system property is consulted only when reading the
			// base-folder file throws; if both fail, the locations stay empty strings.
			String customUpdateConfPath = System.getProperty("customUpdateConfPath");

			if (customUpdateConfPath != null)
			{
				logger.info("custom update.conf is " + customUpdateConfPath);
				updateConfPath = customUpdateConfPath;

				try (FileInputStream objUpdateConf = new FileInputStream(updateConfPath);
						BufferedReader br = new BufferedReader(new InputStreamReader(objUpdateConf)))
				{
					appsUpdateFolder = br.readLine();
					updaterUpdateFolder = br.readLine();

					logger.info("File {} found", updateConfPath);

					logger.info("Remote Url apps .....: {}", appsUpdateFolder);
					logger.info("Remote Url updater ..: {}", updaterUpdateFolder);
				}
				catch (Exception ex2)
				{
					logger.error("invalid custom update.conf " + ex2.getMessage());
				}
			}
		}

		// Determine whether the JVM is 32 or 64 bit
		String prevBitVersion = "64";
		String archModel = System.getProperty("sun.arch.data.model");
		// Only an explicit 32 selects 32-bit; a missing or any other value gives 64.
		if (archModel != null && archModel.equals("32"))
		{
			prevBitVersion = "32";
		}

		UpdateConf.setUpdateCallerName("SOGEIExtend");

		if ("true".equals(System.getProperty("updater.log.enableCustomInit")))
		{
			// Only when updater.log.enableCustomInit is exactly true are updater logs redirected
			// to .SOGEIExtend/log under the user's home directory.
			File customLogFile = new File(System.getProperty("user.home") + File.separator + ".SOGEIExtend" + File.separator + "log");
			UpdateConf.setLogDirPath(customLogFile.getAbsolutePath());
			UpdateConf.setLogNamePrefix("SOGEIExtend");
			logger.info("custom init enabled. Update log to " + customLogFile.getAbsolutePath());
		}

		// lockFile must already be set by tryLock, because its absolute path is passed to the
		// Updater together with the base folder ending in a separator.
		return new Updater(prevBitVersion, appsUpdateFolder, updaterUpdateFolder, ClientProperties.getInstance().get(AppProperties.BASE_FOLDER) + File.separator, lockFile.getAbsolutePath());
	}
}
