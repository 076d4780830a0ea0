/*
 * Builds a download progress panel inside a given parent element and hands out two
 * ProgressIndicator objects that resize its bars. draw creates a main container holding a label
 * and two wrapper divs, each wrapping one bar div whose reference is kept in a field. The total
 * and current indicators are inner classes that write to those fields, so draw must run before any
 * setValue call; until then the bar fields are null.
 */
package zalmeno.arubaenroll.utils;

import zalmeno.crypto.gui.updater.ProgressIndicator;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Paragraph;

public class UpdateDownloader {

	private View view;

	private DivContainer totalProgressBar;
	private DivContainer currentProgressBar;

	private final TotalProgressIndicator totalProgressIndicator;
	private final CurrentProgressIndicator currentProgressIndicator;

	public UpdateDownloader(View view) {
		this.view = view;
		totalProgressIndicator = new TotalProgressIndicator();
		currentProgressIndicator = new CurrentProgressIndicator();
	}

	/**
	 * Only the parent's id is used, so this simply forwards to the id-based overload.
	 */
	public void draw(DOMElement parent) {
		draw(parent.getId());
	}

	public void draw(String parentId) {
		DivContainer mainContainer = new DivContainer("updateDownloader_mainContainer", parentId, view);
		mainContainer.addClass("updateDownloader_mainContainer");

		Paragraph updaterLabel = new Paragraph("updateDownloader_updaterLabel", mainContainer, view);
		updaterLabel.setInnerHTML("Download degli aggiornamenti in corso. Attendere...");

		DivContainer totalProgressBarContainer = new DivContainer("updateDownloader_totalProgressBarContainer", mainContainer, view);
		totalProgressBarContainer.addClass("updateDownloader_totalProgressBarContainer");

		totalProgressBar = new DivContainer("updateDownloader_totalProgressBar", totalProgressBarContainer, view);
		totalProgressBar.addClass("updateDownloader_totalProgressBar");

		DivContainer currentProgressBarContainer = new DivContainer("updateDownloader_currentProgressBarContainer", mainContainer, view);
		currentProgressBarContainer.addClass("updateDownloader_currentProgressBarContainer");

		currentProgressBar = new DivContainer("updateDownloader_currentProgressBar", currentProgressBarContainer, view);
		currentProgressBar.addClass("updateDownloader_currentProgressBar");
	}

	public ProgressIndicator getTotalProgressIndicator() {
		return totalProgressIndicator;
	}

	public ProgressIndicator getCurrentProgressIndicator() {
		return currentProgressIndicator;
	}

	/**
	 * Non-static inner class so setValue can reach the outer totalProgressBar field; min and max
	 * start at 0 and should be set before values arrive.
	 */
	private class TotalProgressIndicator implements ProgressIndicator {

		private double max = 0;
		private double min = 0;
		private double value = 0;

		@Override
		public void setMaximum(double max) {
			this.max = max;
		}

		@Override
		public void setMinimum(double min) {
			this.min = min;
		}

		@Override
		public void setValue(double val) {
			this.value = val;
			// Width is (val - min) / max as a percentage: min 0, max 200, val 50 gives 25%; min
			// 10, max 110, val 60 gives 50/110, about 45.45%.
			totalProgressBar.setStyle("width", ((val - min)/max) * 100 + "%");
		}

		@Override
		public double getValue() {
			return value;
		}

	}

	/**
	 * Works like the total indicator, with the same width formula, but drives currentProgressBar.
	 */
	private class CurrentProgressIndicator implements ProgressIndicator {

		private double max = 0;
		private double min = 0;
		private double value = 0;

		@Override
		public void setMaximum(double max) {
			this.max = max;
		}

		@Override
		public void setMinimum(double min) {
			this.min = min;
		}

		@Override
		public void setValue(double val) {
			this.value = val;
			currentProgressBar.setStyle("width", ((val - min)/max) * 100 + "%");
		}

		@Override
		public double getValue() {
			return value;
		}

	}

}
