// Stand-in for the GUI library's command-line Option: a switch named -short or --long.
package zalmeno.crypto.gui.cmdline;

public class Option {

    final String shortName;
    final String longName;
    final String description;

    public Option(String shortName, String longName, String description) {
        this.shortName = shortName;
        this.longName = longName;
        this.description = description;
    }
}
