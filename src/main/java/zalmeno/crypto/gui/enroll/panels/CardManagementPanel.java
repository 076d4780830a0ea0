/*
 * Shows each PC/SC reader and its card, as reported by CardsInfoLoader, in a div holding a heading
 * and a paragraph. The constructor registers refresh as a loader listener, and draw builds the
 * elements and fills the paragraph. Each later load refreshes the paragraph again, from whatever
 * thread ran the load. The heading text is resolved through I18N once, at construction.
 */
package zalmeno.crypto.gui.enroll.panels;

import zalmeno.crypto.gui.enroll.ArubaEnrollController;
import zalmeno.crypto.gui.enroll.data.CardsInfoLoader;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Paragraph;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;

import java.util.Map;

/**
 * The smart card readers and the card in each, as CardsInfoLoader read them; redrawn when a load
 * ends.
 */
public class CardManagementPanel {

    private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/enroll/i18n/i18n");
    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(CardManagementPanel.class.getName());

    private final DOMElement parent;
    private final ArubaEnrollController controller;
    private final String heading;
    /**
     * Null until draw runs. It is volatile because refresh reads it on the loading thread.
     */
    private volatile Paragraph readers;

    public CardManagementPanel(DOMElement parent, ArubaEnrollController controller) {
        this(parent, controller, "cardManagement__title__label");
    }

    protected CardManagementPanel(DOMElement parent, ArubaEnrollController controller, String headingKey) {
        this.parent = parent;
        this.controller = controller;
        this.heading = i18n.get(headingKey);
        // Registered before drawing. A load that ends earlier finds readers null and is skipped,
        // and draw shows its result instead.
        CardsInfoLoader.addListener(this::refresh);
    }

    /**
     * Draws the panel into the parent, or into the controller's container when there is none.
     */
    public void draw() {
        View view = controller.getView();
        DivContainer panel = new DivContainer("cardManagementPanel",
                parent != null ? parent.getId() : controller.getContainerId(), view);
        panel.addClass("cardManagementPanel");
        new Paragraph("cardManagementTitle", panel, view).setInnerHTML(heading);
        readers = new Paragraph("cardManagementReaders", panel, view);
        refresh();
    }

    private void refresh() {
        // Read once into a local, so the null check and the write use the same paragraph.
        Paragraph target = readers;
        if (target == null) {
            return;
        }
        String text = describe(CardsInfoLoader.getReaders(), CardsInfoLoader.isServiceAvailable());
        // Each <br> is replaced with " | " so the debug entry stays on one line.
        logger.debug(heading + ": " + text.replace("<br>", " | "));
        target.setInnerHTML(text);
    }

    /**
     * The checks run in order: no load yet (null map), then no PC/SC service, then no readers, so
     * a missing service is reported even when the map is empty. Otherwise each reader becomes a
     * line such as "<b>Reader A</b>: <card label> 3BFD", with lines joined by <br>. A null ATR
     * shows the no-card label instead.
     */
    private static String describe(Map<String, String> cards, boolean serviceAvailable) {
        if (cards == null) {
            return i18n.get("cardManagement__loading");
        }
        if (!serviceAvailable) {
            return i18n.get("cardManagement__noService");
        }
        if (cards.isEmpty()) {
            return i18n.get("cardManagement__noReader");
        }
        StringBuilder html = new StringBuilder();
        cards.forEach((reader, atr) -> html.append(html.length() > 0 ? "<br>" : "")
                .append("<b>").append(reader.replace("&", "&amp;").replace("<", "&lt;")).append("</b>: ")
                .append(atr == null ? i18n.get("cardManagement__noCard") : i18n.get("cardManagement__card") + " " + atr));
        return html.toString();
    }
}
