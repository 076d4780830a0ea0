/*
 * A card management panel with its own heading that starts a card read each time it is drawn. The
 * read runs on a daemon thread named "LoadCardsInfo", so drawing doesn't wait on the readers and
 * the thread never keeps the JVM alive.
 */
package zalmeno.crypto.gui.enroll.cnsadmkey.panels;

import zalmeno.crypto.gui.enroll.ArubaEnrollController;
import zalmeno.crypto.gui.enroll.data.CardsInfoLoader;
import zalmeno.crypto.gui.enroll.panels.CardManagementPanel;
import zalmeno.desktop.dom.DOMElement;

/**
 * The card management panel of the SOGEIExtend window, under the CNS heading. SOGEIExtend starts
 * no loader of its own, so the panel reads the cards once it is drawn.
 */
public class CardManagementCnsPanel extends CardManagementPanel {

    public CardManagementCnsPanel(DOMElement parent, ArubaEnrollController controller) {
        super(parent, controller, "cardManagementCns__title__label");
    }

    @Override
    public void draw() {
        // Drawn first so the readers paragraph exists. When the load ends, the listener registered
        // by the base constructor fills that paragraph in.
        super.draw();
        Thread loadCardsInfo = new Thread(() -> CardsInfoLoader.load(), "LoadCardsInfo");
        loadCardsInfo.setDaemon(true);
        loadCardsInfo.start();
    }
}
