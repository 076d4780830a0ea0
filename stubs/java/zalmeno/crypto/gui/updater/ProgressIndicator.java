// Stand-in for the updater library's ProgressIndicator: where the Updater reports a download's
// progress.
package zalmeno.crypto.gui.updater;

public interface ProgressIndicator {

    void setMaximum(double max);

    void setMinimum(double min);

    void setValue(double value);

    double getValue();
}
