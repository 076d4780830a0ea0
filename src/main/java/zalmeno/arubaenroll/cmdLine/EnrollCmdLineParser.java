/*
 * Turns the enrollment application's command-line arguments into saved client settings. parse
 * reads the arguments against the fixed OPTIONS table. It then works out the base, work, log and
 * cache folders, creating the work, log and cache folders and the config file when they are
 * missing, and loads an optional gui.properties from the base folder. All of this is layered into
 * the ClientProperties instance built from DEFAULTS and the config file, with file values at
 * CUSTOM priority and command-line values at CMD_LINE priority, and then saved. The verbose flag
 * only controls diagnostic printing, while help and argument errors end the JVM.
 */
package zalmeno.arubaenroll.cmdLine;

import zalmeno.crypto.gui.cmdline.CmdLine;
import zalmeno.crypto.gui.cmdline.CmdLineParser;
import zalmeno.crypto.gui.cmdline.Option;
import zalmeno.crypto.gui.cmdline.Options;
import zalmeno.crypto.gui.enroll.properties.EnrollProperties;
import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.NetworkProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.service.i18n.I18N;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.msg.LanguagesCode;
import it.actalis.ellips.capi.logging.LoggerLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

public class EnrollCmdLineParser {

    /**
     * Holds the first parser made by getInstance; later calls never replace it.
     */
    private static EnrollCmdLineParser instance;

    /**
     * The long names are the keys parse passes to hasOption and getOptionValue, so renaming one
     * here means changing the lookup in parse as well.
     */
    private static final Options OPTIONS;
    static{
        OPTIONS = new Options();
        OPTIONS.addOption(new Option("bd", "basedir", "Folder containing application executable"));
        OPTIONS.addOption(new Option("wd", "workdir", "Folder where the application save his config file"));
        OPTIONS.addOption(new Option("c", "config", "Configuration file name"));
        OPTIONS.addOption(new Option("ld", "logdir", "logger folder name inside workdir"));
        OPTIONS.addOption(new Option("lf", "logfile", "logger file name inside logdir"));
        OPTIONS.addOption(new Option("np","noproxy","If present ignore proxy configuration"));
        OPTIONS.addOption(new Option("pa", "proxyaddress", "Proxy endpoint in the format host:port"));
        OPTIONS.addOption(new Option("nh", "noproxyhosts", "List of URL(s) that ignore proxy, separated by ';'"));
        OPTIONS.addOption(new Option("l", "lang", "Application language, supported value: en_US, en_GB, it_IT, de_DE"));
        OPTIONS.addOption(new Option("pu", "proxyusername", "User name for proxy access"));
        OPTIONS.addOption(new Option("pp", "proxypassword", "User password for proxy access"));
        OPTIONS.addOption(new Option("ll", "loglevel", "Logger level, supported value: " + 
        		"[none|trace|debug|info|warn|error]"));
        OPTIONS.addOption(new Option("ct", "connectionTimeout", "Custom value for connection timeout"));
        OPTIONS.addOption(new Option("rt", "readTimeout", "Custom value for read timeout"));
        OPTIONS.addOption(new Option("h", "help", "Show this help"));
    }

    /**
     * Lowest layer handed to ClientProperties.getInstance: a direct connection with no proxy for
     * both the generic and LDAP settings, plus the two timeout values, which the connectionTimeout
     * and readTimeout options can override.
     */
    private static final Properties DEFAULTS = new Properties();

    static {
        DEFAULTS.setProperty(NetworkProperties.PROXY_GENERIC_MODE.getValue(), "noProxy");
        DEFAULTS.setProperty(NetworkProperties.PROXY_GENERIC_TYPE.getValue(), "direct");
        DEFAULTS.setProperty(NetworkProperties.PROXY_LDAP_MODE.getValue(), "noProxy");
        DEFAULTS.setProperty(NetworkProperties.PROXY_LDAP_TYPE.getValue(), "direct");
        DEFAULTS.setProperty(NetworkProperties.CONNECTION_TIMEOUT.getValue(), "20000");
        DEFAULTS.setProperty(NetworkProperties.READ_TIMEOUT.getValue(), "25000");
    }

    private final boolean verbose;

    /**
     * Every call builds a new parser and returns it, so two calls with different verbose flags
     * give two independent parsers.
     */
    public static EnrollCmdLineParser getInstance(boolean verbose){
        final EnrollCmdLineParser parser = new EnrollCmdLineParser(verbose);
        if(instance == null)
            instance = parser;
        return parser;
    }

    private EnrollCmdLineParser(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * When args is null, no option is read and cmdLine stays an empty CmdLine, so the folder,
     * language and property steps below still run with their fallbacks.
     */
    public void parse(String[] args){
        CmdLine cmdLine =  new CmdLine();
        boolean noProxy = false;
        String proxyAddressAndPort = null;
        String proxyUsername = null;
        String proxyPassword = null;
        String noProxyHosts = null;
        String urlSchema = null;
        LoggerLevel logLevel = null;
        String connectionTimeout = null;
        String readTimeout = null;

        if (args != null) {

            try {
                cmdLine = new CmdLineParser().parse(OPTIONS, args);

                // Help prints the option list and exits with status 0 before any folder is created
                // or any property is written.
                if (cmdLine.hasOption("help")) {
                    OPTIONS.printHelp();
                    System.exit(0);
                }

                if (cmdLine.hasOption("noproxy")) {
                    // Only the exact, case-sensitive value "true" turns the proxy off; "TRUE" or
                    // "yes" leave noProxy false.
                    noProxy = cmdLine.getOptionValue("noproxy").equals("true");
                } else {
                    noProxy = false;
                }

                proxyAddressAndPort = cmdLine.getOptionValue("proxyaddress");

                proxyUsername = cmdLine.getOptionValue("proxyusername");

                noProxyHosts = cmdLine.getOptionValue("noproxyhosts");

                // The password is captured whenever the option is present, but it is stored later
                // only if it is non-empty.
                if(cmdLine.hasOption("proxypassword"))
                    proxyPassword = cmdLine.getOptionValue("proxypassword");

                 if(cmdLine.hasOption("loglevel")) {
                     // Lowercasing makes "DEBUG" and "debug" equivalent; an unknown value leaves
                     // logLevel null, so LOG_LEVEL is not written at all.
                     String lev = cmdLine.getOptionValue("loglevel").toLowerCase();
                     switch (lev) {
                         case "trace":
                             logLevel = LoggerLevel.TRACE;
                             break;
                         case "debug":
                             logLevel = LoggerLevel.DEBUG;
                             break;
                         case "info":
                             logLevel = LoggerLevel.INFO;
                             break;
                         case "warn":
                             logLevel = LoggerLevel.WARN;
                             break;
                         case "error":
                             logLevel = LoggerLevel.ERROR;
                             break;
                         case "none":
                             logLevel = LoggerLevel.NONE;
                             break;
                         default:
                        	 if(verbose) {
	                             System.err.println("unrecognized logger level: " + lev);
                        	 }
                             break;
                     }
                 }

                connectionTimeout = cmdLine.getOptionValue("connectionTimeout");

                readTimeout = cmdLine.getOptionValue("readTimeout");

                for (final String f : cmdLine.getNoOptionArgs()) {
                    if(f.startsWith("arubaenroll://")) {
                        urlSchema = f;
                    } else {
                        System.err.println("Unrecognized param: " + f);
                    }
                }

            } catch (final CapiException ex) {
                // A parse failure prints the message and the help, then exits with status 1, so
                // nothing below runs.
                System.err.println("Error: " + ex.getMessage());
                OPTIONS.printHelp("Every arguments passed without a key is interpreted as file.");
                System.exit(1);
            }
        }

        final String userHome = System.getProperty("user.home");

        // Without basedir, the process working directory becomes the base folder; the base folder
        // is never created here.
        String baseFolderPath = cmdLine.getOptionValue("basedir");
        if (baseFolderPath == null){
            baseFolderPath = System.getProperty("user.dir");
            if(verbose) {
            	System.out.println("use default root folder: " + baseFolderPath);
            }
        }
        final File baseFolder = new File(baseFolderPath);

        // Here an empty value also falls back to the default, unlike logdir and logfile, which
        // fall back only on null.
        String configFileName = cmdLine.getOptionValue("config");
        if (configFileName == null || configFileName.isEmpty())
            configFileName = "ArubaEnroll.properties";
        String workFolderName = cmdLine.getOptionValue("workdir");
        if (workFolderName == null || workFolderName.isEmpty())
            workFolderName = ".ArubaEnroll";

        // The work folder always sits under the user home. With the defaults and a home of
        // /home/u, the config file becomes /home/u/.ArubaEnroll/ArubaEnroll.properties.
        final File workFolder = new File(userHome + File.separator + workFolderName);
        final File configFile = new File(workFolder + File.separator + configFileName);

        // A failure is printed only when verbose and parsing continues.
        try {
            if (!workFolder.exists())
                Files.createDirectories(workFolder.toPath());
            if (!configFile.exists())
                Files.createFile(configFile.toPath());
        } catch (final IOException ex) {
            if(verbose) {
            	ex.printStackTrace();
            }
        }

        String logFolderName = cmdLine.getOptionValue("logdir");
        if (logFolderName == null) {
            logFolderName = "log";
            if(verbose) {
            	System.out.println("use default log folder name: " + logFolderName);
            }
        }
        // mkdir creates only this last directory, so it depends on the work folder made above
        // already existing.
        final File logFolder = new File(workFolder + File.separator + logFolderName);
        if (!logFolder.exists())
            logFolder.mkdir();

        String logFileName = cmdLine.getOptionValue("logfile");
        if (logFileName == null) {
            logFileName = "ArubaEnroll.log";
            if(verbose) {
            	System.out.println("use default log file name: " + logFileName);
            }
        }
        // Only the path is built; the log file itself is not created here.
        final File logFile = new File(logFolder.getAbsolutePath() + File.separator + logFileName);

        String cacheFolderName = "cache";
        final File cacheFolder = new File(workFolder + File.separator + cacheFolderName);
        if (!cacheFolder.exists())
            cacheFolder.mkdir();

        final Properties custom = new Properties();
        // gui.properties is read from the base folder, not the work folder. If reading fails,
        // parsing goes on with whatever custom managed to hold.
        final File customOptions = new File(baseFolder + File.separator + "gui.properties");
        if(customOptions.exists()) {
            try (InputStream is = new FileInputStream(customOptions)) {
                custom.load(is);
            } catch (IOException ex) {
                if(verbose) {
                	System.out.println("Error loading " + customOptions);
                    ex.printStackTrace();
                }
            }
        }

        //Loading client properties
        final ClientProperties clientProps = ClientProperties.getInstance(DEFAULTS, configFile);
        // The gui.properties values go in at CUSTOM priority; the values from the command line go
        // in below at CMD_LINE priority.
        clientProps.setAll(custom, ClientProperties.Priority.CUSTOM);

        // Read after the layers are merged, so a zone from the config or gui.properties is kept,
        // with "GMT+0" when neither has one; it is written back at CMD_LINE priority further down.
        final String timeZone = clientProps.get(UserProperties.TIME_ZONE, "GMT+0");

        // Setting language
        final LanguagesCode languageCode;
        final String lang = cmdLine.getOptionValue("lang");
        // Only these three codes are honoured; it_IT, any other value, or no value at all gives
        // Italian. For example, "en_GB" yields LanguagesCode.EN and Locale("en", "GB"), and
        // "en_US" also yields EN.
        if ("en_US".equals(lang) || "en_GB".equals(lang) || "de_DE".equals(lang)) {
            languageCode = LanguagesCode.valueOf(lang.substring(0, 2).toUpperCase());
            Locale.setDefault(new Locale(lang.substring(0, 2), lang.substring(3)));
        } else {
            languageCode = LanguagesCode.IT;
            Locale.setDefault(new Locale("it", "IT"));
        }
        // I18N takes the default locale that was just set, so these two steps must stay in this
        // order.
        I18N.setLocale(Locale.getDefault());

        // Folder and file paths are stored as absolute paths, so a relative basedir is resolved
        // against the working directory.
        clientProps.set(AppProperties.BASE_FOLDER, baseFolder.getAbsolutePath(), ClientProperties.Priority.CMD_LINE);
        clientProps.set(AppProperties.WORK_FOLDER, workFolder.getAbsolutePath(), ClientProperties.Priority.CMD_LINE);
        clientProps.set(AppProperties.LOG_FOLDER, logFolder.getAbsolutePath(), ClientProperties.Priority.CMD_LINE);
        clientProps.set(AppProperties.LOG_FILE, logFile.getAbsolutePath(), ClientProperties.Priority.CMD_LINE);
        clientProps.set(EnrollProperties.SIGNED_TOKEN_CACHE, cacheFolder.getAbsolutePath(),
                ClientProperties.Priority.CMD_LINE);
        if(urlSchema != null) {
            clientProps.set(EnrollProperties.URL_SCHEMA, urlSchema,
                    ClientProperties.Priority.CMD_LINE);
        }

        // Only the modes are forced; the CMD_LINE priority is what lets this override a proxy mode
        // saved in the config file.
        if(noProxy) {
            clientProps.set(NetworkProperties.PROXY_GENERIC_MODE, "noProxy", ClientProperties.Priority.CMD_LINE);
            clientProps.set(NetworkProperties.PROXY_LDAP_MODE, "noProxy", ClientProperties.Priority.CMD_LINE);
        }

        if(proxyUsername != null) {
            clientProps.set(NetworkProperties.PROXY_GENERIC_USER, proxyUsername, ClientProperties.Priority.CMD_LINE);
        }

        if(proxyPassword != null && !proxyPassword.isEmpty()) {
            clientProps.set(NetworkProperties.PROXY_GENERIC_PSW, proxyPassword, ClientProperties.Priority.CMD_LINE);
        }

        if(proxyAddressAndPort != null) {
            // The value is trimmed before splitting. For example, " proxy.local:8080 " stores host
            // "proxy.local" and port "8080"; a malformed value stores empty strings.
            final String[] proxyHostAndPort = parseProxyHost(proxyAddressAndPort.trim());
            clientProps.set(NetworkProperties.PROXY_GENERIC_HOST, proxyHostAndPort[0], ClientProperties.Priority.CMD_LINE);
            clientProps.set(NetworkProperties.PROXY_GENERIC_PORT, proxyHostAndPort[1], ClientProperties.Priority.CMD_LINE);
        }

        if(noProxyHosts != null) {
            clientProps.set(NetworkProperties.NO_PROXY_HOSTS, noProxyHosts, ClientProperties.Priority.CMD_LINE);
        }

        if(connectionTimeout != null) {
            clientProps.set(NetworkProperties.CONNECTION_TIMEOUT, connectionTimeout, ClientProperties.Priority.CMD_LINE);
        }

        if(readTimeout != null) {
            clientProps.set(NetworkProperties.READ_TIMEOUT, readTimeout, ClientProperties.Priority.CMD_LINE);
        }

        if(logLevel != null) {
            clientProps.set(UserProperties.LOG_LEVEL, logLevel.toString(), ClientProperties.Priority.CMD_LINE);
        }

        clientProps.set(UserProperties.TIME_ZONE, timeZone, ClientProperties.Priority.CMD_LINE);
        // The language is stored as the enum name, for example "IT" or "EN", not as the locale
        // string.
        clientProps.set(UserProperties.LANGUAGE, languageCode.name(), ClientProperties.Priority.CMD_LINE);
        try {
            // A save failure is printed only when verbose; the settings already set stay in memory
            // either way.
            clientProps.save();
        } catch (final IOException ex) {
        	if(verbose) {
        		ex.printStackTrace();
        	}
        }
    }

    private static String[] parseProxyHost(String hostNameString) {
        String[] hostNameParsed = new String[2];
        boolean hasProtocol;
        int colonCount = hostNameString.length() - hostNameString.replace(":", "").length();
        if(colonCount > 2) {
            hostNameParsed[0] = "";
            hostNameParsed[1] = "";
            return hostNameParsed;
        }

        hasProtocol = false;

        if(hostNameString.startsWith("http://") || hostNameString.startsWith("https://") || hostNameString.startsWith("socks://")) {
            hasProtocol = true;
        }

        if(hasProtocol) {
            hostNameParsed[0] = hostNameString.split(":")[0] + ":" + hostNameString.split(":")[1];
            if(colonCount == 2) {
                hostNameParsed[1] = hostNameString.split(":")[2];
            } else {
                hostNameParsed[1] = "";
            }
        } else {
            if(colonCount == 1) {
                hostNameParsed[0] = hostNameString.split(":")[0];
                hostNameParsed[1] = hostNameString.split(":")[1];
            } else {
                hostNameParsed[0] = hostNameString;
                hostNameParsed[1] = "";
            }
        }
        return hostNameParsed;
    }

    /**
     * Prints the same option list that the help option shows, without exiting.
     */
    public void printHelp(){
        OPTIONS.printHelp();
    }

}
