/*
 * Builds the enrollment window's page once it has loaded: first a header under the page element,
 * then the container for content panels, then the content panel itself. The version, build and
 * content must be set before the load, because documentOnLoad reads them only at that point. The
 * close control closes the view. The load is logged with the window title, and the launch tests
 * wait for that log line.
 */
package zalmeno.crypto.gui.enroll;

import zalmeno.crypto.gui.enroll.panels.CardManagementPanel;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Paragraph;

import java.util.List;

/**
 * The main window: a header with the title, the version and build and the close control, over the
 * container where the content panel is drawn once the page has loaded. The container goes into the
 * parent element, or below the header when there is none.
 */
public class ArubaEnrollController extends BaseController {

    private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/enroll/i18n/i18n");
    private static final String PAGE_ID = "enrollPage";

    private final String containerId;
    private final DOMElement parent;
    private final String title;
    private final boolean sogei;
    /**
     * Empty until setVersion is called. If it is never set, the header shows the label followed by
     * a blank, as in "<label>  - build ".
     */
    private String version = "";
    private String build = "";
    /**
     * When this is null, the window opens with an empty container.
     */
    private CardManagementPanel content;

    public ArubaEnrollController(String containerId, DOMElement parent, String title, String html,
            List<String> javascript) {
        this(containerId, parent, title, html, javascript, false);
    }

    /**
     * @param sogei true for the SOGEIExtend window
     */
    public ArubaEnrollController(String containerId, DOMElement parent, String title, String html,
            List<String> javascript, boolean sogei) {
        super(html, javascript);
        this.containerId = containerId;
        this.parent = parent;
        this.title = title;
        this.sogei = sogei;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setBuild(String build) {
        this.build = build;
    }

    public void setContent(CardManagementPanel content) {
        this.content = content;
    }

    public View getView() {
        return view;
    }

    public String getContainerId() {
        return containerId;
    }

    @Override
    protected void documentOnLoad() {
        DivContainer header = new DivContainer("enrollHeader", PAGE_ID, view);
        header.addClass("enrollHeader");
        if (sogei) {
            header.addClass("enrollHeader_sogei");
        }
        new Paragraph("enrollTitle", header, view).setInnerHTML(title);
        new Paragraph("enrollVersion", header, view).setInnerHTML(
                i18n.get("enroll__version__label") + " " + version + " - build " + build);
        Paragraph close = new Paragraph("enrollClose", header, view);
        close.setInnerHTML("&times;");
        view.onClick(close.getId(), event -> view.close());
        // The container must exist before content.draw runs, because a CardManagementPanel with no
        // parent of its own draws into the element with this id.
        new DivContainer(containerId, parent != null ? parent.getId() : PAGE_ID, view);
        // The tests wait for this line, for example "Window Gestione smart card loaded", to know
        // the window is up.
        logger.info("Window " + title + " loaded, version " + version + " build " + build);
        if (content != null) {
            content.draw();
        }
    }
}
