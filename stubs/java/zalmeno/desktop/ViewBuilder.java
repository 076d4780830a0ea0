// Stand-in for the desktop toolkit's ViewBuilder: the window of a controller, shown with SWT.
package zalmeno.desktop;

import zalmeno.desktop.swt.SWTView;

public class ViewBuilder {

    private final BaseController controller;
    private boolean decorated = true;
    private boolean resizable = true;
    private String title = "";
    private byte[] image;
    private Region dragArea;
    private Region viewArea = new Region(0, 0, 0, 0);

    public ViewBuilder(BaseController controller) {
        this.controller = controller;
    }

    public ViewBuilder setDecorated(boolean decorated) {
        this.decorated = decorated;
        return this;
    }

    public ViewBuilder setResizable(boolean resizable) {
        this.resizable = resizable;
        return this;
    }

    public ViewBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public ViewBuilder setImage(byte[] image) {
        this.image = image;
        return this;
    }

    public ViewBuilder setDragArea(Region dragArea) {
        this.dragArea = dragArea;
        return this;
    }

    /**
     * The size of the page area; 0 x 0 fits the window to the page's body.
     */
    public ViewBuilder setViewArea(Region viewArea) {
        this.viewArea = viewArea;
        return this;
    }

    /**
     * Makes the window with the page, the CSS variables and the scripts; call it on the UI thread.
     */
    public View build() {
        StringBuilder head = new StringBuilder("<style>").append(ResUtils.cssVariablesRule()).append("</style>\n");
        if (controller.javascriptResources != null) {
            for (String script : controller.javascriptResources) {
                head.append("<script>\n").append(ResUtils.read(script)).append("\n</script>\n");
            }
        }
        String page = ResUtils.read(controller.htmlResource).replace("</head>", head + "</head>");
        SWTView view = new SWTView(page, decorated, resizable, title, image, dragArea, viewArea, controller::documentOnLoad);
        controller.view = view;
        return view;
    }
}
