// Stand-in for the desktop toolkit's ResUtils: the page resources and the CSS variables of the
// pages loaded from now on.
package zalmeno.desktop;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ResUtils {

    private static Map<String, String> cssVariables = new HashMap<>();

    public static synchronized void setCssVariables(Map<String, String> variables) {
        cssVariables = new HashMap<>(variables);
    }

    static synchronized String cssVariablesRule() {
        StringBuilder rule = new StringBuilder(":root {");
        cssVariables.forEach((name, value) -> rule.append(" --").append(name).append(": ").append(value).append(';'));
        return rule.append(" }").toString();
    }

    static String read(String resource) {
        try (InputStream is = ResUtils.class.getResourceAsStream(resource)) {
            if (is == null) {
                throw new IllegalArgumentException("Missing resource " + resource);
            }
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new IllegalArgumentException("Cannot read resource " + resource, ex);
        }
    }
}
