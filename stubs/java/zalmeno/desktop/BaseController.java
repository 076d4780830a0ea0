// Stand-in for the desktop toolkit's BaseController: the HTML page of a window, its scripts and
// what is done once the page has loaded.
package zalmeno.desktop;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;

import java.util.List;

public class BaseController {

    final String htmlResource;
    final List<String> javascriptResources;

    protected View view;
    protected EllipsLogger logger = EllipsLoggerFactory.getLogger(getClass().getName());

    public BaseController(String htmlResource, List<String> javascriptResources) {
        this.htmlResource = htmlResource;
        this.javascriptResources = javascriptResources;
    }

    /**
     * Runs on the UI thread once the page has loaded.
     */
    protected void documentOnLoad() {
    }
}
