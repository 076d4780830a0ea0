// Stand-in for the GUI library's AppProperties: the settings keys of the application's folders and log file.
package zalmeno.crypto.gui.properties;

public enum AppProperties implements PropertyKey {
    BASE_FOLDER("app.base.folder"),
    WORK_FOLDER("app.work.folder"),
    LOG_FOLDER("app.log.folder"),
    LOG_FILE("app.log.file");

    private final String value;

    AppProperties(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
