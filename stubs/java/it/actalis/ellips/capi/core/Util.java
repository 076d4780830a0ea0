// Stand-in for the core library's Util: the stream helper its callers use.
package it.actalis.ellips.capi.core;

import java.io.IOException;
import java.io.InputStream;

public class Util {

    public static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException ex) {
                // nothing to do
            }
        }
    }
}
