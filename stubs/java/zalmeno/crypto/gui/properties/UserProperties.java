// Stand-in for the GUI library's UserProperties: the settings keys of the user's preferences.
package zalmeno.crypto.gui.properties;

public enum UserProperties implements PropertyKey {
    LOG_LEVEL("user.log.level"),
    LANGUAGE("user.language"),
    TIME_ZONE("user.time.zone");

    private final String value;

    UserProperties(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
