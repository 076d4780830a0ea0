// Stand-in for the logging library's LoggerLevel: the levels of an EllipsLogger, over reload4j.
package it.actalis.ellips.capi.logging;

import org.apache.log4j.Level;

public enum LoggerLevel {
    TRACE(Level.TRACE),
    DEBUG(Level.DEBUG),
    INFO(Level.INFO),
    WARN(Level.WARN),
    ERROR(Level.ERROR),
    NONE(Level.OFF);

    final Level level;

    LoggerLevel(Level level) {
        this.level = level;
    }
}
