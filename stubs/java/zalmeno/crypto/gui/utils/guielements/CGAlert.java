// Stand-in for the GUI library's CGAlert: an alert box with a title, an HTML body, a primary button
// and a close control, drawn into an element of a view's page.
package zalmeno.crypto.gui.utils.guielements;

import zalmeno.desktop.Event;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Paragraph;

public class CGAlert {

    public enum AlertType {
        INFORMATION
    }

    /**
     * A button; when dismiss is true, a click removes the alert before the listener runs.
     */
    public static class CGAlertButton {

        final String label;
        final boolean dismiss;
        final Listener<Event> listener;

        public CGAlertButton(String label, boolean dismiss, Listener<Event> listener) {
            this.label = label;
            this.dismiss = dismiss;
            this.listener = listener;
        }
    }

    public static Builder builder(View view) {
        return new Builder(view);
    }

    public static class Builder {

        private final View view;
        private String alertId = "cgAlert";
        private String parentId;
        private String title = "";
        private String bodyText = "";
        private AlertType type = AlertType.INFORMATION;
        private CGAlertButton primaryButton;
        private Listener<Event> onClose;

        private Builder(View view) {
            this.view = view;
        }

        public Builder setAlertId(String alertId) {
            this.alertId = alertId;
            return this;
        }

        public Builder setParentId(String parentId) {
            this.parentId = parentId;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setBodyText(String bodyText) {
            this.bodyText = bodyText;
            return this;
        }

        public Builder setType(AlertType type) {
            this.type = type;
            return this;
        }

        public Builder setPrimaryButton(CGAlertButton primaryButton) {
            this.primaryButton = primaryButton;
            return this;
        }

        public Builder setOnClose(Listener<Event> onClose) {
            this.onClose = onClose;
            return this;
        }

        /**
         * Draws the alert into the parent element.
         */
        public DivContainer build() {
            DivContainer alert = new DivContainer(alertId, parentId, view);
            alert.addClass("cgAlert");
            alert.addClass("cgAlert_" + type.name().toLowerCase());
            Paragraph close = new Paragraph(alertId + "_close", alert, view);
            close.addClass("cgAlert_close");
            close.setInnerHTML("&times;");
            view.onClick(close.getId(), event -> {
                alert.remove();
                if (onClose != null) {
                    onClose.handle(event);
                }
            });
            Paragraph titleElement = new Paragraph(alertId + "_title", alert, view);
            titleElement.addClass("cgAlert_title");
            titleElement.setInnerHTML(title);
            Paragraph body = new Paragraph(alertId + "_body", alert, view);
            body.addClass("cgAlert_body");
            body.setInnerHTML(bodyText);
            if (primaryButton != null) {
                Paragraph button = new Paragraph(alertId + "_primary", alert, view);
                button.addClass("cgAlert_button");
                button.setInnerHTML(primaryButton.label);
                view.onClick(button.getId(), event -> {
                    if (primaryButton.dismiss) {
                        alert.remove();
                    }
                    primaryButton.listener.handle(event);
                });
            }
            return alert;
        }
    }
}
