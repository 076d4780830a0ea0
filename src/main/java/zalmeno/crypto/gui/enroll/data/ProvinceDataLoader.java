/*
 * Reads province.csv from this class's package as UTF-8 lines of "code;name" into an
 * insertion-ordered map. The finished map is published as an unmodifiable map through a volatile
 * field. getProvinces returns an empty map until a load has succeeded.
 */
package zalmeno.crypto.gui.enroll.data;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads the Italian provinces, code and name, from province.csv beside this class.
 */
public class ProvinceDataLoader {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(ProvinceDataLoader.class.getName());

    private static volatile Map<String, String> provinces = Collections.emptyMap();

    public static void load() {
        Map<String, String> loaded = new LinkedHashMap<>();
        try (InputStream is = ProvinceDataLoader.class.getResourceAsStream("province.csv");
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only lines with exactly two fields count: "RM;Roma" gives RM -> Roma, while a
                // line with no ";" or with a third field is skipped. A repeated code keeps its
                // first position but takes the later name.
                String[] fields = line.split(";");
                if (fields.length == 2) {
                    loaded.put(fields[0].trim(), fields[1].trim());
                }
            }
        } catch (IOException ex) {
            logger.error("Cannot load the provinces", ex);
            // On a read error the previously published map stays in place, so a failed reload
            // doesn't empty it.
            return;
        }
        provinces = Collections.unmodifiableMap(loaded);
        logger.info("Provinces loaded: " + loaded.size());
    }

    /**
     * The provinces by code, empty until loaded.
     */
    public static Map<String, String> getProvinces() {
        return provinces;
    }
}
