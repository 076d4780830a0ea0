// Stand-in for the desktop toolkit's DOMElement: an element that Java adds to a view's page and
// changes there.
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

public abstract class DOMElement {

    protected final String id;
    protected final View view;

    protected DOMElement(String tag, String id, String parentId, View view) {
        this.id = id;
        this.view = view;
        view.execute("(function() { var e = document.createElement(" + quote(tag) + "); e.id = " + quote(id)
                + "; document.getElementById(" + quote(parentId) + ").appendChild(e); })();");
    }

    public String getId() {
        return id;
    }

    public void addClass(String cssClass) {
        change("classList.add(" + quote(cssClass) + ")");
    }

    public void setStyle(String property, String value) {
        change("style.setProperty(" + quote(property) + ", " + quote(value) + ")");
    }

    public void remove() {
        change("remove()");
    }

    protected void change(String action) {
        view.execute("document.getElementById(" + quote(id) + ")." + action + ";");
    }

    /**
     * The text as a JavaScript string literal.
     */
    public static String quote(String text) {
        StringBuilder literal = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                literal.append('\\').append(c);
            } else if (c < ' ' || c == '\u2028' || c == '\u2029') {
                literal.append(String.format("\\u%04x", (int) c));
            } else {
                literal.append(c);
            }
        }
        return literal.append('"').toString();
    }
}
