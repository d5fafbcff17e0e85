/*
 * Modal dialog that runs a DownloadTask and shows its progress. The task is created in the
 * constructor but only started once the dialog is shown, with the dialog registered as its
 * observer. Each notification reads the task's state and pushes UI changes onto the FX thread. A
 * completed download closes the dialog with result true, and a cancelled or failed one closes it
 * with false.
 */
package com.fx.thumbnail;

import com.download.DownloadTask;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;

public final class DownloadDialog extends Dialog<Boolean> implements Observer {

	private ProgressBar progressBar;
	private Label statusLabel;
	private DownloadTask downloader;

	/**
	 * A null or malformed URL fails fast with IllegalArgumentException before any UI is built, so
	 * a dialog never exists without a task.
	 */
	public DownloadDialog(final String url, final File fileDest, final String status) {
		if (url == null)
			throw new IllegalArgumentException("URL must not be null.");

		try {
			downloader = new DownloadTask(new URL(url), fileDest);
		} catch (final MalformedURLException e) {
			throw new IllegalArgumentException("Malformed URL: " + e.getMessage());
		}

		this.setTitle("Descarga de archivos");
		final Label label = new Label("Descargando: " + status);
		this.progressBar = new ProgressBar();
		this.statusLabel = new Label("Iniciando descarga...");
		final VBox layout = new VBox();
		layout.setAlignment(Pos.CENTER);
		layout.getChildren().addAll(label, progressBar, statusLabel);
		this.getDialogPane().setContent(layout);
		final ButtonType cancelButtonType = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
		this.getDialogPane().getButtonTypes().add(cancelButtonType);
		this.setResultConverter(button -> false);	// Cancelar devuelve false, no el ButtonType
		getDialogPane().setPrefSize(300, 150);

		// Registering and starting on first display means no notification can reach labels that
		// are not yet laid out.
		setOnShown(event -> {
			downloader.addObserver(this);
			downloader.start();
		});

		// While the download is in progress, closing cancels it instead of closing the dialog.
		setOnCloseRequest(event -> {
			if (downloader.getState() == DownloadTask.DOWNLOADING) {
				downloader.cancel();
				event.consume();
			}
		});
	}

	@Override
	public final void update(final Observable o, final Object arg) {
		// Runs on whatever thread the task notifies from, so only formatting happens here and
		// widget updates are queued to the FX thread.
		switch (downloader.getState()) {
			case DownloadTask.DOWNLOADING:
				// Values are formatted before queueing, for example 2048 downloaded bytes gives "2
				// KB" and a percent of 37.6 gives "38 %".
				final String downloadedStr = String.format("%.0f KB", downloader.getDownloaded() / 1024D);
				final String percentStr = String.format("%.0f %%", downloader.getPercent());
				final String speedStr = String.format("%.2f", downloader.getSpeed());
				Platform.runLater(() -> {
					// The task reports percent as 0 to 100, while ProgressBar expects 0 to 1, so
					// 37.6 becomes 0.376.
					progressBar.setProgress(downloader.getPercent() / 100D);
					statusLabel.setText(downloadedStr + " - " + percentStr + " - " + speedStr + " KiB/s");
				});
				break;
			case DownloadTask.COMPLETE:
				Platform.runLater(() -> {
					System.out.println("Download Complete: " + downloader.getUrl());
					this.setResult(true);
					this.close();
				});
				break;
			case DownloadTask.CANCELLED:
			case DownloadTask.ERROR:
				Platform.runLater(() -> {
					this.setResult(false);
					this.close();
				});
				break;
			default:
				break;
		}
	}

	/**
	 * The stylesheet goes on the dialog pane's scene, so the pane must already be attached to one
	 * when this is called.
	 */
	public final void addStylesheet(final URL url) {
		this.getDialogPane().getScene().getStylesheets().add(url.toExternalForm());
	}
}
