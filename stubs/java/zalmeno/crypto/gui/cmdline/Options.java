// Stand-in for the GUI library's command-line Options: the known switches and their help.
package zalmeno.crypto.gui.cmdline;

import java.util.ArrayList;
import java.util.List;

public class Options {

    final List<Option> options = new ArrayList<>();

    public void addOption(Option option) {
        options.add(option);
    }

    Option find(String arg) {
        for (Option option : options) {
            if (arg.equals("-" + option.shortName) || arg.equals("--" + option.longName)) {
                return option;
            }
        }
        return null;
    }

    public void printHelp() {
        System.out.println("Options:");
        for (Option option : options) {
            System.out.println(String.format("  -%-4s --%-20s %s", option.shortName, option.longName, option.description));
        }
    }

    public void printHelp(String message) {
        printHelp();
        System.out.println(message);
    }
}
