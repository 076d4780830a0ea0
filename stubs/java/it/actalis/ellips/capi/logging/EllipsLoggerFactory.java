// Stand-in for the logging library's EllipsLoggerFactory: makes reload4j loggers; the master logger's
// appenders and level serve every logger obtained by name.
package it.actalis.ellips.capi.logging;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import java.io.IOException;
import java.util.Enumeration;

public class EllipsLoggerFactory {

    private static final String CONSOLE_PATTERN = "%d [%t] [%p] %C{1}.%M(%F:%L) - %m%n";

    static {
        Logger root = Logger.getRootLogger();
        if (!root.getAllAppenders().hasMoreElements()) {
            root.addAppender(new ConsoleAppender(new PatternLayout(CONSOLE_PATTERN)));
        }
    }

    public static EllipsLogger createLogger(String name, String pattern, LoggerLevel level, LoggerConfig config) {
        Logger logger = Logger.getLogger(name);
        logger.removeAllAppenders();
        logger.setAdditivity(false);
        logger.setLevel(level.level);
        PatternLayout layout = new PatternLayout(pattern);
        if (config.fileAppender != null) {
            try {
                logger.addAppender(new FileAppender(layout, config.fileAppender.getAbsolutePath(), true));
            } catch (IOException ex) {
                System.err.println("Cannot write the log file " + config.fileAppender + ": " + ex.getMessage());
            }
        }
        if (config.consoleAppender) {
            logger.addAppender(new ConsoleAppender(layout));
        }
        return new EllipsLogger(logger);
    }

    public static synchronized void setMasterLogger(EllipsLogger master) throws InterruptedException {
        Logger root = Logger.getRootLogger();
        root.removeAllAppenders();
        for (Enumeration<?> e = master.logger.getAllAppenders(); e.hasMoreElements();) {
            root.addAppender((Appender) e.nextElement());
        }
        root.setLevel(master.logger.getLevel());
    }

    public static EllipsLogger getLogger(String name) {
        return new EllipsLogger(Logger.getLogger(name));
    }
}
