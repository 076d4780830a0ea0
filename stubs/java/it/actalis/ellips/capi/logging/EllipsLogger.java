// Stand-in for the logging library's EllipsLogger: a reload4j logger that reports its caller's location.
package it.actalis.ellips.capi.logging;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import java.util.regex.Matcher;

public class EllipsLogger {

    private static final String FQCN = EllipsLogger.class.getName();

    final Logger logger;

    EllipsLogger(Logger logger) {
        this.logger = logger;
    }

    public void debug(String message) {
        logger.log(FQCN, Level.DEBUG, message, null);
    }

    public void info(String message) {
        logger.log(FQCN, Level.INFO, message, null);
    }

    public void info(String format, Object arg) {
        logger.log(FQCN, Level.INFO, format(format, arg), null);
    }

    public void warn(String message) {
        logger.log(FQCN, Level.WARN, message, null);
    }

    public void warn(String format, Object arg) {
        logger.log(FQCN, Level.WARN, format(format, arg), null);
    }

    public void error(String message) {
        logger.log(FQCN, Level.ERROR, message, null);
    }

    public void error(String message, Throwable t) {
        logger.log(FQCN, Level.ERROR, message, t);
    }

    private static String format(String format, Object arg) {
        return format.replaceFirst("\\{\\}", Matcher.quoteReplacement(String.valueOf(arg)));
    }
}
