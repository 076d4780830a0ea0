// Stand-in for the logging library's LoggerConfig: where a logger made by EllipsLoggerFactory writes.
package it.actalis.ellips.capi.logging;

import java.io.File;

public class LoggerConfig {

    File fileAppender;
    boolean consoleAppender;

    public void setFileAppender(File file) {
        this.fileAppender = file;
    }

    public void setConsoleAppender(boolean console) {
        this.consoleAppender = console;
    }
}
