// Stand-in for the GUI library's ImageHandler: reads an image of the theme.
package zalmeno.crypto.gui.utils.swt;

import it.actalis.ellips.capi.logging.EllipsLoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageHandler {

    /**
     * Gives the bytes of the theme's image, or null when it cannot be read.
     */
    public static byte[] retrieveByteArrayImage(String name) {
        try (InputStream is = new URL("theme:" + name).openStream()) {
            return is.readAllBytes();
        } catch (IOException ex) {
            EllipsLoggerFactory.getLogger(ImageHandler.class.getName()).error("Cannot read the theme image " + name, ex);
            return null;
        }
    }
}
