// Stand-in for the GUI library's CmdLineParser: an option takes the next argument as its value
// unless that is an option too; alone it reads "true".
package zalmeno.crypto.gui.cmdline;

import it.actalis.ellips.capi.core.CapiException;

public class CmdLineParser {

    public CmdLine parse(Options options, String[] args) throws CapiException {
        CmdLine cmdLine = new CmdLine();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (!arg.startsWith("-")) {
                cmdLine.noOptionArgs.add(arg);
                continue;
            }
            Option option = options.find(arg);
            if (option == null) {
                throw new CapiException("Unrecognized option: " + arg);
            }
            boolean hasValue = i + 1 < args.length && !args[i + 1].startsWith("-");
            cmdLine.values.put(option.longName, hasValue ? args[++i] : "true");
        }
        return cmdLine;
    }
}
