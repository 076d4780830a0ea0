// Stand-in for the updater library's UpdateConf: who calls the Updater and where it logs.
package it.arubapec.ca.update.conf;

public class UpdateConf {

    private static String updateCallerName;
    private static String logDirPath;
    private static String logNamePrefix;

    public static String getUpdateCallerName() {
        return updateCallerName;
    }

    public static void setUpdateCallerName(String name) {
        updateCallerName = name;
    }

    public static String getLogDirPath() {
        return logDirPath;
    }

    public static void setLogDirPath(String path) {
        logDirPath = path;
    }

    public static String getLogNamePrefix() {
        return logNamePrefix;
    }

    public static void setLogNamePrefix(String prefix) {
        logNamePrefix = prefix;
    }
}
