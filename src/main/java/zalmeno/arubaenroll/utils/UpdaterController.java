package zalmeno.arubaenroll.utils;

import zalmeno.crypto.gui.updater.Updater;
import zalmeno.crypto.gui.utils.guielements.CGAlert;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.Event;
import zalmeno.desktop.Listener;

import java.awt.HeadlessException;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

public class UpdaterController extends BaseController {

	private final Updater updater;
	private final File updateFile;

	public UpdaterController(Updater updater, File updateFile) {
		super("/zalmeno/arubaenroll/updater/updater.html", null);
		this.updater = updater;
		this.updateFile = updateFile;
	}

	@Override
	protected void documentOnLoad() {
		Listener<Event> onOKClick = (event) -> {
				UpdateDownloader downloader = new UpdateDownloader(view);
				downloader.draw("enrollUpdaterMainContainer");
				// The download runs on a separate thread so the OK handler returns while the
				// progress bars update. After a successful apply the updateCount file is removed and
				// the process exits; on failure or a false result only the view is closed.
				new Thread(() -> {
					try {
						if(updater.downloadUpdate(downloader.getTotalProgressIndicator(), downloader.getCurrentProgressIndicator(), null)) {
							updater.applyUpdate(null);
							updateFile.delete();
							System.exit(0);
						}
					} catch (HeadlessException | IOException | URISyntaxException ex) {
						logger.error(ex.getMessage(), ex);
					}
					view.close();
				}).start();
		};
		CGAlert.builder(view)
				.setAlertId("enrollUpdaterAlert")
				.setParentId("enrollUpdaterMainContainer")
				.setTitle("Aggiornamento")
				.setBodyText("Attenzione è stato rilevato un aggiornamento del software<br>Premere OK per installarlo.")
				.setType(CGAlert.AlertType.INFORMATION)
				.setPrimaryButton(new CGAlert.CGAlertButton("OK", true, onOKClick))
				.setOnClose((event) -> {
					System.exit(0);
				}).build();
	}

}
