// Stand-in for the desktop toolkit's View: a window showing a controller's page. Every method may
// be called from any thread.
package zalmeno.desktop;

public interface View {

    void show();

    void onClose(Listener<Event> listener);

    void setActive();

    void centerOnScreen();

    void close();

    /**
     * Runs a script in the page.
     */
    void execute(String script);

    /**
     * Runs the listener when the page element with this id is clicked.
     */
    void onClick(String elementId, Listener<Event> listener);
}
