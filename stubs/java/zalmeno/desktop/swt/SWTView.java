// Stand-in for the desktop toolkit's SWT view: an SWT Shell holding an SWT Browser that shows the
// page; Java changes the page through scripts and the page calls back through browser functions.
package zalmeno.desktop.swt;

import zalmeno.desktop.Event;
import zalmeno.desktop.Listener;
import zalmeno.desktop.Region;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SWTView implements View {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(SWTView.class.getName());

    // Inside the drag area a press starts a drag and each move while pressed moves the window.
    private static final String DRAG_SCRIPT = "(function(x, y, w, h) { var dragging = false;"
            + " document.addEventListener('mousedown', function(e) { if (e.button == 0 && e.clientX >= x && e.clientX < x + w"
            + " && e.clientY >= y && e.clientY < y + h) { dragging = true; e.preventDefault(); desktopDrag(true); } });"
            + " document.addEventListener('mousemove', function(e) { if (dragging) { desktopDrag(false); } });"
            + " document.addEventListener('mouseup', function(e) { dragging = false; }); })(%d, %d, %d, %d);";

    private static volatile Display display;
    private static volatile boolean running;

    private final Shell shell;
    private final Browser browser;
    private final boolean fitToPage;
    private final Map<String, Listener<Event>> clickListeners = new ConcurrentHashMap<>();
    private final List<Listener<Event>> closeListeners = new CopyOnWriteArrayList<>();
    private boolean loaded;
    private Point dragCursor;
    private Point dragShell;

    /**
     * Creates the display on the calling thread, runs the runnable there and dispatches events
     * until shutdown is called.
     */
    public static void startUIThread(Runnable runnable) {
        display = new Display();
        running = true;
        try {
            runnable.run();
            while (running) {
                try {
                    if (!display.readAndDispatch()) {
                        display.sleep();
                    }
                } catch (RuntimeException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        } finally {
            display.dispose();
        }
    }

    public static void shutdown() {
        running = false;
        try {
            display.wake();
        } catch (SWTException ex) {
            // the display is already gone
        }
    }

    /**
     * Must be created on the UI thread.
     */
    public SWTView(String page, boolean decorated, boolean resizable, String title, byte[] image, Region dragArea,
            Region viewArea, Runnable onLoad) {
        int style = decorated ? SWT.TITLE | SWT.CLOSE | SWT.MIN : SWT.NO_TRIM;
        shell = new Shell(display, resizable ? style | SWT.RESIZE | (decorated ? SWT.MAX : 0) : style);
        shell.setText(title);
        if (image != null) {
            shell.setImage(new Image(display, new ByteArrayInputStream(image)));
        }
        shell.setLayout(new FillLayout());
        browser = new Browser(shell, SWT.NONE);
        new BrowserFunction(browser, "desktopClick") {
            @Override
            public Object function(Object[] arguments) {
                Listener<Event> listener = clickListeners.get(String.valueOf(arguments[0]));
                if (listener != null) {
                    // Later, so that the listener may change or close the page.
                    display.asyncExec(() -> listener.handle(new Event()));
                }
                return null;
            }
        };
        new BrowserFunction(browser, "desktopDrag") {
            @Override
            public Object function(Object[] arguments) {
                Point cursor = display.getCursorLocation();
                if (Boolean.TRUE.equals(arguments[0])) {
                    dragCursor = cursor;
                    dragShell = shell.getLocation();
                } else if (dragCursor != null) {
                    shell.setLocation(dragShell.x + cursor.x - dragCursor.x, dragShell.y + cursor.y - dragCursor.y);
                }
                return null;
            }
        };
        fitToPage = viewArea.width == 0 && viewArea.height == 0;
        if (!fitToPage) {
            setPageSize(viewArea.width, viewArea.height);
        }
        browser.addProgressListener(ProgressListener.completedAdapter(event -> {
            if (loaded) {
                return;
            }
            loaded = true;
            if (dragArea != null) {
                browser.execute(String.format(DRAG_SCRIPT, dragArea.x, dragArea.y, dragArea.width, dragArea.height));
            }
            onLoad.run();
            fit();
            logger.debug("Page of the window \"" + title + "\" loaded");
        }));
        shell.addListener(SWT.Dispose, event -> closeListeners.forEach(listener -> listener.handle(new Event())));
        browser.setText(page);
    }

    private void setPageSize(int width, int height) {
        Rectangle trim = shell.computeTrim(0, 0, width, height);
        shell.setSize(trim.width, trim.height);
    }

    private void fit() {
        if (fitToPage && loaded) {
            Object size = browser.evaluate("return [document.body.offsetWidth, document.body.offsetHeight];");
            if (size instanceof Object[]) {
                Object[] wh = (Object[]) size;
                setPageSize(((Number) wh[0]).intValue(), ((Number) wh[1]).intValue());
            }
        }
    }

    /**
     * Runs the action on the UI thread and waits for it; nothing is done once the window is gone.
     */
    private void run(Runnable action) {
        Display current = display;
        if (current == null || current.isDisposed()) {
            return;
        }
        if (current.getThread() == Thread.currentThread()) {
            if (!shell.isDisposed()) {
                action.run();
            }
        } else {
            try {
                current.syncExec(() -> run(action));
            } catch (SWTException ex) {
                // the display went away meanwhile
            }
        }
    }

    @Override
    public void show() {
        run(shell::open);
    }

    @Override
    public void onClose(Listener<Event> listener) {
        closeListeners.add(listener);
    }

    @Override
    public void setActive() {
        run(() -> {
            shell.setMinimized(false);
            shell.forceActive();
        });
    }

    @Override
    public void centerOnScreen() {
        run(() -> {
            Rectangle screen = display.getPrimaryMonitor().getBounds();
            Point size = shell.getSize();
            shell.setLocation(screen.x + (screen.width - size.x) / 2, screen.y + (screen.height - size.y) / 2);
        });
    }

    @Override
    public void close() {
        run(shell::close);
    }

    @Override
    public void execute(String script) {
        run(() -> {
            if (!browser.execute(script)) {
                logger.warn("Script failed in the page: {}", script);
            }
            fit();
        });
    }

    @Override
    public void onClick(String elementId, Listener<Event> listener) {
        clickListeners.put(elementId, listener);
        execute("document.getElementById(" + DOMElement.quote(elementId) + ").addEventListener('click', function() { desktopClick("
                + DOMElement.quote(elementId) + "); });");
    }
}
