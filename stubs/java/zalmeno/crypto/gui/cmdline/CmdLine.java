// Stand-in for the GUI library's CmdLine: the options found on a command line, by long name.
package zalmeno.crypto.gui.cmdline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CmdLine {

    final Map<String, String> values = new HashMap<>();
    final List<String> noOptionArgs = new ArrayList<>();

    public boolean hasOption(String longName) {
        return values.containsKey(longName);
    }

    public String getOptionValue(String longName) {
        return values.get(longName);
    }

    public List<String> getNoOptionArgs() {
        return noOptionArgs;
    }
}
