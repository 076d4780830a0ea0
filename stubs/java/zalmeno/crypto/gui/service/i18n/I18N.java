// Stand-in for the GUI library's I18N: the texts of a resource bundle in the chosen locale.
package zalmeno.crypto.gui.service.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18N {

    private static Locale locale = Locale.getDefault();

    private final String bundle;

    private I18N(String bundle) {
        this.bundle = bundle;
    }

    public static I18N getInstance(String bundle) {
        return new I18N(bundle);
    }

    public static void setLocale(Locale newLocale) {
        locale = newLocale;
    }

    /**
     * The bundle is looked up at each call, so a locale set after getInstance applies; a missing
     * key gives the key itself.
     */
    public String get(String key) {
        try {
            return ResourceBundle.getBundle(bundle, locale).getString(key);
        } catch (MissingResourceException ex) {
            return key;
        }
    }
}
