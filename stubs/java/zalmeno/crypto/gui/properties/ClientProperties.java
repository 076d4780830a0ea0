// Stand-in for the GUI library's ClientProperties: the program's settings from the defaults, the
// saved config file, gui.properties and the command line, each source overriding the ones below it.
package zalmeno.crypto.gui.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ClientProperties {

    public enum Priority {
        DEFAULT, SAVED, CUSTOM, CMD_LINE
    }

    private static ClientProperties instance;

    private final File configFile;
    private final Map<String, String> values = new HashMap<>();
    private final Map<String, Priority> priorities = new HashMap<>();

    private ClientProperties(File configFile) {
        this.configFile = configFile;
    }

    public static synchronized ClientProperties getInstance(Properties defaults, File configFile) {
        instance = new ClientProperties(configFile);
        instance.setAll(defaults, Priority.DEFAULT);
        Properties saved = new Properties();
        try (InputStream is = new FileInputStream(configFile)) {
            saved.load(is);
        } catch (IOException ex) {
            // nothing saved yet
        }
        instance.setAll(saved, Priority.SAVED);
        return instance;
    }

    public static synchronized ClientProperties getInstance() {
        return instance;
    }

    public synchronized String get(PropertyKey key) {
        return values.get(key.getValue());
    }

    public String get(PropertyKey key, String defaultValue) {
        String value = get(key);
        return value != null ? value : defaultValue;
    }

    public void set(PropertyKey key, String value, Priority priority) {
        set(key.getValue(), value, priority);
    }

    public void setAll(Properties properties, Priority priority) {
        for (String name : properties.stringPropertyNames()) {
            set(name, properties.getProperty(name), priority);
        }
    }

    private synchronized void set(String name, String value, Priority priority) {
        Priority current = priorities.get(name);
        if (current == null || current.compareTo(priority) <= 0) {
            values.put(name, value);
            priorities.put(name, priority);
        }
    }

    public synchronized void save() throws IOException {
        Properties properties = new Properties();
        properties.putAll(values);
        try (OutputStream os = new FileOutputStream(configFile)) {
            properties.store(os, null);
        }
    }

    public NetworkConfig getNetworkConfig() {
        return new NetworkConfig(this);
    }
}
