// Stand-in for the desktop toolkit's Paragraph: a paragraph added to a view's page.
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

public class Paragraph extends DOMElement {

    public Paragraph(String id, DOMElement parent, View view) {
        super("p", id, parent.getId(), view);
    }

    public void setInnerHTML(String html) {
        change("innerHTML = " + quote(html));
    }
}
