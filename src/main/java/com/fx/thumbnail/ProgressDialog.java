/*
 * Dialog that runs a FileDeleteTask over the given list and shows its progress. The task starts
 * when the dialog is shown, with the dialog as its observer. Each notification reads the task's
 * progress and state and queues UI updates on the FX thread. In state 1, closing cancels the task
 * and keeps the dialog open, and state 2 closes it with result true.
 */
package com.fx.thumbnail;

import com.download.FileDeleteTask;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public final class ProgressDialog
extends Dialog
implements Observer {

    private ProgressBar 	progressBar   = null;
    private Label		 	percentLabel  = null;
    private FileDeleteTask	progressSource= null;

    public ProgressDialog(
    	 final String	title
    	,final String	message
    	,final List		files) {
    	
        progressSource = new FileDeleteTask(files);

        this.setTitle(title);
        
        final Label label = new Label(message);

        this.progressBar = new ProgressBar();
        // The bar's width follows the pane width less 80 pixels, leaving room in the row for the
        // percent label.
        progressBar.prefWidthProperty().bind(this.getDialogPane().widthProperty().subtract(80));

        this.percentLabel = new Label("0%");

        final HBox hbox = new HBox();
        hbox.getChildren().addAll(progressBar, percentLabel);
        hbox.setPadding(new Insets(8));
        hbox.setSpacing(5);
        hbox.setAlignment(Pos.CENTER);
        HBox.setHgrow(progressBar, Priority.ALWAYS);

        final VBox vbox = new VBox();
        vbox.getChildren().addAll(label, hbox);
        vbox.setSpacing(8);
        vbox.setAlignment(Pos.CENTER);

        this.getDialogPane().setContent(vbox);

        final ButtonType cancelButtonType = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
        this.getDialogPane().getButtonTypes().add(cancelButtonType);

        this.getDialogPane().setPrefSize(320, 150);

        setOnShown(event -> {
            progressSource.addObserver(this);
            progressSource.start();
        });

        // Consuming the event keeps the dialog open after cancel, so later notifications decide
        // when it closes.
        setOnCloseRequest(event -> {
            if (progressSource.getState() == 1) {
                progressSource.cancel();
                event.consume();
            }
        });
    }
    
	@Override
	public final void update(final Observable o, final Object arg) {
        // Progress and state are read once, on the notifying thread, and the queued lambdas use
        // these copies.
        final double progress = progressSource.getProgress();
        final int s = progressSource.getState();

        System.out.println("Progress update: " + progress);

        if (s == 1) {
            Platform.runLater(() -> {
                progressBar.setProgress(progress);
                // Progress is a 0 to 1 fraction truncated to a whole percent, so 0.457 shows
                // "45%".
                percentLabel.setText((int) (progress * 100) + "%");
            });
        } else if (s == 2)
            Platform.runLater(() -> {
                setResult(true);
                ProgressDialog.this.close();
            });
	}
}
