/*
 * Progress alerts plus static JavaFX helpers. An instance wraps an Alert whose text and progress
 * indicator follow a Task's message and progress. Showing the alert starts the task on its own
 * thread, and success or failure closes the alert, while closing it early cancels the task. The
 * static helpers fit rectangles to an aspect ratio, scale fonts, build alerts, run code on the FX
 * thread and wait, and render or measure text by snapshotting nodes.
 */
package com.fx.thumbnail;

import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Rectangle2D;
import javafx.geometry.VPos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class FxProgressDialog {

	/**
	 * Created in the constructor and reused for the dialog's whole life, so show is meant to be
	 * called once per instance.
	 */
	private Alert						alert = null;
	private ProgressIndicator			indicator = null;
	/**
	 * Set by show, and read later by the close handler and the shown handler.
	 */
	private Task						worker = null;


	public FxProgressDialog(
			 final Window	owner
			,final String	title) {
		alert = new Alert(
				 AlertType.INFORMATION
				,"Inicializando..."
				,new ButtonType[]{ButtonType.CANCEL});
				alert.setTitle(title);
				alert.setHeaderText("Espera, por favor.");
				alert.initModality(Modality.WINDOW_MODAL);
				alert.initOwner(owner);
				indicator = new ProgressIndicator();
				alert.setGraphic(indicator);
	}

	/**
	 * When show is true the call blocks in showAndWait until the alert closes, and when false it
	 * returns at once while the task keeps running.
	 */
	@SuppressWarnings("unchecked")
	public final void
	show(
		 @SuppressWarnings("rawtypes") final Task task
		,final boolean show) {
		
		this.worker = task;

		// Listeners are added on every call, so calling show twice on one instance would bind two
		// tasks to the same alert.
		worker.messageProperty().addListener((observable, oldValue, newValue) -> alert.setContentText(newValue));
		worker.progressProperty().addListener((observable, oldValue, newValue) -> indicator.setProgress(newValue.doubleValue()));

		// Closing while the task is still running cancels it rather than leaving it working behind
		// a closed dialog.
		alert.setOnCloseRequest(event -> {
			if (worker.isRunning())
				worker.cancel();
		});
		
		// The task is started on its own thread once the dialog is visible.
		alert.setOnShown(event -> {
			// Completion handlers are set just before the thread starts, so they are in place
			// before the task can finish.
			worker.setOnSucceeded(succeeded -> closeIfShowing());
			worker.setOnFailed(failed -> {
				System.err.println("[FXProgressDialog]Fallo al ejecutar la tarea asociada al di\u00e1logo de progreso");
				closeIfShowing();
			});
			
			final Thread thread = new Thread(worker,"FxProgressDialog-Task");
			thread.start();
		});
		
		if (show)
			alert.showAndWait();
		else
			alert.show();
	}

	/**
	 * Can be called from any thread, because runOnFxThread switches to the FX thread for the
	 * close.
	 */
	public final void
	closeIfShowing() {
		if (this.isShowing())
			FxProgressDialog.runOnFxThread(() -> alert.close());
	}
	
	public final boolean
	isShowing() {
		if (alert != null && alert.isShowing())
			return true;
		else
			return false;
	}

	/**
	 * Centres the largest rectangle with the aspect's ratio inside the container. For a 200x100
	 * container and a 4x3 aspect, width is min(200, 133.3)=133.3 and height is min(100, 150)=100,
	 * placed at (33.3, 0). The position is relative to the container's origin, because its minX
	 * and minY are ignored.
	 */
	public static Rectangle2D fitRectangle2D(final Rectangle2D container, final Rectangle2D aspect) {

		final double scaleX = Math.min(container.getWidth(), container.getHeight() * aspect.getWidth() / aspect.getHeight());
		final double scaleY = Math.min(container.getHeight(), container.getWidth() * aspect.getHeight() / aspect.getWidth());
		final double posX = (container.getWidth() - scaleX) / 2D;
		final double posY = (container.getHeight() - scaleY) / 2D;

		return new Rectangle2D(posX, posY, scaleX, scaleY);
	}

	/**
	 * Same fit as fitRectangle2D, but the result is offset by the container's x and y, so it lands
	 * inside the container in its parent's coordinates.
	 */
	public static Rectangle fitRectangle(final Rectangle container, final Rectangle aspect) {
		final double scaleX = Math.min(container.getWidth(), container.getHeight() * aspect.getWidth() / aspect.getHeight());
		final double scaleY = Math.min(container.getHeight(), container.getWidth() * aspect.getHeight() / aspect.getWidth());
		final double posX = container.getX() + (container.getWidth() - scaleX) / 2D;
		final double posY = container.getY() + (container.getHeight() - scaleY) / 2D;
		return new Rectangle(posX, posY, scaleX, scaleY);
	}

	/**
	 * Weight and posture are recovered by matching the font's style name case-insensitively, so
	 * only bold and italic survive. A 12pt font with ratio 2 becomes 24pt, and line spacing is
	 * scaled by the same factor.
	 */
	public static void scaleFont(final Text txt, final double ratio) {
		final Font font = txt.getFont();
		final FontWeight weight = font.getStyle().matches("(?i).*BOLD.*") ? FontWeight.BOLD : FontWeight.NORMAL;
		final FontPosture postu = font.getStyle().matches("(?i).*ITALIC.*") ? FontPosture.ITALIC : FontPosture.REGULAR;
		
		txt.setFont(Font.font(
				 font.getName()
				,weight
				,postu
				,font.getSize() * ratio));
		
		
		txt.setLineSpacing(txt.getLineSpacing() * ratio);
	}

	/**
	 * Passes no details callback or content, so buildAlert keeps the standard dialog pane. The
	 * result is the button chosen, or empty if the alert closes without one.
	 */
	public static Optional showAlert(
	 final AlertType	type
	,final String		title
	,final String		head
	,final String		content
	,final List			bts
	,final URL			css
	,final Image		icon
	,final Window		owner) {
		final Alert alert = FxProgressDialog.buildAlert(type, title, head, content, bts, null, null, css, icon, owner);
		return alert.showAndWait();
	}

	/**
	 * Null arguments leave the alert's defaults in place. A details pane is used only when both
	 * the toggle callback and the details text are given.
	 */
	public static Alert buildAlert(
	final AlertType	type
	,final String	title
	,final String	head
	,final String	content
	,final List		bts
	,final Consumer<Boolean> onDetailsToggle
	,final String	detailsContent
	,final URL		css
	,final Image	icon
	,final Window	owner) {
		final Alert alert = new Alert(type);
		// The CSS pass comes before reading the graphic, so the type's default icon can be carried
		// over to the replacement pane.
		alert.getDialogPane().applyCss();
		final Node icon_g = alert.getDialogPane().getGraphic();
		if (onDetailsToggle != null && detailsContent != null) {
			
			alert.setDialogPane(new DetailsDialogPane(detailsContent, onDetailsToggle));
			alert.getDialogPane().setExpandableContent(new Group());
			alert.getDialogPane().setExpanded(true);
			alert.getDialogPane().setGraphic(icon_g);
		}
		
		if (title != null)
			alert.setTitle(title);
		
		if (head != null) {
			alert.setHeaderText(head);
		}
		
		if (content != null) {
			alert.setContentText(content);
		}
		
		if (bts != null)
			alert.getButtonTypes().setAll(bts);

		// A custom icon replaces whatever graphic was carried over above.
		if (icon != null)
			alert.setGraphic(new ImageView(icon));
						
		if (css != null) {
			alert.getDialogPane().setId("custom-dialog");
			alert.getDialogPane().getStylesheets().add(css.toExternalForm());
		}
		
		// Without an owner the alert uses utility styling. Both initOwner and initStyle must
		// happen before the alert is first shown.
		if (owner != null)
			alert.initOwner(owner);
		else
			alert.initStyle(StageStyle.UTILITY);
		
		return alert;
	}

	/**
	 * Runs the runnable and returns only after it has finished. On the FX thread it runs directly,
	 * and elsewhere the caller blocks on a latch until the queued run completes. The finally block
	 * counts down even if the runnable throws, so the waiter is always released. An interrupt ends
	 * the wait early without restoring the interrupt flag. Calling it while the FX thread is
	 * blocked would wait forever.
	 */
	public static void
	runOnFxThread(
		final Runnable runnable) {
			if (Platform.isFxApplicationThread())
				runnable.run();
			else {
				final CountDownLatch latch = new CountDownLatch(1);
				Platform.runLater(() -> {
					try {
						runnable.run();
					} finally {
						latch.countDown();
					}
				});
				try {
					latch.await();
				} catch (final InterruptedException ex) { }
			}
		}

	/**
	 * Min, max and pref size are all fixed, so the label is exactly width by height and long text
	 * wraps inside it. The snapshot is taken from a scene that is never shown.
	 */
	public static Image renderToImage(final String text, final String style, final int width, final int height) {

		final Label label = new Label(text);
		label.setMinSize(width, height);
		label.setMaxSize(width, height);
		label.setPrefSize(width, height);
		label.setStyle(style);
		label.setWrapText(true);
		final Scene scene = new Scene(new Group(label));

		return scene.snapshot(null);
	}

	/**
	 * Draws the text in DIMGRAY on a canvas sized by TextMeasurer, then scans the pixel snapshot
	 * for the painted area. Only pixels exactly equal to the fill colour count, so blended edge
	 * pixels are skipped. The returned rectangle starts at x 0 and runs from the top of the ink to
	 * the bottom of the canvas.
	 */
	public static Rectangle measureText(final String text , final Font font) {
		
		final TextMeasurer measurer = new TextMeasurer(font);
		final Canvas			textCanvas = new Canvas(measurer.measureWidth(text), measurer.ascent + measurer.descent);
		final Color				color_fill = Color.DIMGRAY;
		
		final GraphicsContext	tc_paint = textCanvas.getGraphicsContext2D();
        tc_paint.setFont(font);
		tc_paint.setFill(color_fill);
        tc_paint.setTextBaseline(VPos.TOP);
        tc_paint.fillText(text, 0, 0);
		
		final WritableImage bmap = textCanvas.snapshot(null, null);
		final PixelReader pread = bmap.getPixelReader();
		
		final int canvas_h = (int) textCanvas.getHeight();
		final int canvas_w = (int) textCanvas.getWidth();
		boolean pix_p = false;
		int pix_find_parse_x = 0;
		int pix_find_parse_y = 0;

		// Scan rows top-down for the first painted pixel.
		for (; pix_find_parse_y < canvas_h && !pix_p; pix_find_parse_y++)
			for (pix_find_parse_x = 0; pix_find_parse_x < canvas_w && !pix_p; pix_find_parse_x++)
				if (pread.getColor(pix_find_parse_x, pix_find_parse_y).equals(color_fill))
					pix_p = true;

		// The outer loop increments y once more after a hit, so a first painted row r gives r+1,
		// and subtracting 2 puts the top one row above the ink. With no hit the top becomes
		// canvas_h-2.
		final int pix_find_out_y = pix_find_parse_y - 2;

		pix_p = false;
		pix_find_parse_x = canvas_w - 1;
        pix_find_parse_y = 0;
		
		// Scan columns right-to-left for the last painted pixel.
		for (; pix_find_parse_x > 0 && !pix_p; pix_find_parse_x--)
			for (pix_find_parse_y = 0; pix_find_parse_y < canvas_h && !pix_p; pix_find_parse_y++)
				if (pread.getColor(pix_find_parse_x, pix_find_parse_y).equals(color_fill))
					pix_p = true;

		// A hit at column c leaves x at c-1 after the final decrement, so adding 3 gives a width
		// of c+2, one pixel past the rightmost painted column.
		final int pix_find_out_x = pix_find_parse_x + 3;
        final Rectangle out = new Rectangle(0, pix_find_out_y, pix_find_out_x, canvas_h - pix_find_out_y);
		System.out.println("The width of the string bounding box is " + pix_find_out_x);
        System.out.println("The height of the string bounding box is " + (canvas_h - pix_find_out_y));
		return out;
	}
}
