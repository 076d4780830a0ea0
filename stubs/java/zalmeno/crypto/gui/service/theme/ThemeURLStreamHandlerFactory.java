// Stand-in for the GUI library's theme protocol: "theme:name" reads the classpath resource
// theme/name; every other protocol is left to the JVM.
package zalmeno.crypto.gui.service.theme;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class ThemeURLStreamHandlerFactory implements URLStreamHandlerFactory {

    private static final String THEME_FOLDER = "theme/";

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"theme".equals(protocol)) {
            return null;
        }
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                URL resource = ThemeURLStreamHandlerFactory.class.getClassLoader().getResource(THEME_FOLDER + url.getPath());
                if (resource == null) {
                    throw new FileNotFoundException(url.toString());
                }
                return resource.openConnection();
            }
        };
    }
}
