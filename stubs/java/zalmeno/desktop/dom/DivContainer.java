// Stand-in for the desktop toolkit's DivContainer: a div added to a view's page.
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

public class DivContainer extends DOMElement {

    public DivContainer(String id, String parentId, View view) {
        super("div", id, parentId, view);
    }

    public DivContainer(String id, DOMElement parent, View view) {
        this(id, parent.getId(), view);
    }
}
