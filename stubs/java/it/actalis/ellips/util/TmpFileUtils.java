// Stand-in for the utility library's TmpFileUtils: temporary files removed when the JVM ends.
package it.actalis.ellips.util;

import java.io.File;
import java.io.IOException;

public class TmpFileUtils {

    public static File createTempFile(String prefix, String suffix) throws IOException {
        File file = File.createTempFile(prefix, suffix);
        file.deleteOnExit();
        return file;
    }
}
