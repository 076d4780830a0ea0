// Stand-in for the GUI library's settings key: the name under which ClientProperties keeps a value.
package zalmeno.crypto.gui.properties;

public interface PropertyKey {

    String getValue();
}
