/*
 * A frame holding one picture. The user chooses it with a double-click file dialog or by drag and
 * drop, pans it with a left drag, zooms with the wheel and rotates it from a right-click menu.
 * loadImage decodes the file to fit a 2000 by 2000 box and stores the ratio of that width to the
 * original width in scale. setRotation swaps the fit box and refits the viewport to the new
 * orientation. The viewport is kept in loaded-image pixels; getOriginalViewport and setViewport
 * convert it to and from original-image pixels.
 */
package com.ralrezo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;

import com.download.FileUtils;
import com.download.image.info.ImageInfo;
import com.fx.thumbnail.FxProgressDialog;

/**
 * Representa el lienzo de la imagen.
 */
public final class ImagePane extends SelectableGroup {

	/**
	 * The drag-over check compares these ignoring case.
	 */
	private static final String[] EXTENSIONS = { "png", "jpg", "jpeg" };

	private double width, height;
	private Rectangle frame;
	private Text label;
	private File file;
	private ImageView imageView;
	private Image image;
	/**
	 * Visible part of the loaded image, in its own pixels; while null, pan and zoom do nothing.
	 */
	private Rectangle2D viewport;
	/**
	 * rotation stays in (-360, 360) through setRotation; scale is loaded width over original
	 * width.
	 */
	private double rotation = 0, scale = 1;
	private double dragStartX, dragStartY;
	private long lastClickTime = 0;
	private File directory;
	private ContextMenu menu;
	private String error;

	private ImageChangeListener imageChangeListener;
	private RotationListener rotationListener;
	private ImageErrorListener errorListener;

	public ImagePane(double width, double height) {
		this.width = width;
		this.height = height;

		Line top = new Line(0, 0, width, 0);
		Line bottom = new Line(0, height, width, height);
		Line left = new Line(0, 0, 0, height);
		Line right = new Line(width, 0, width, height);

		Group content = new Group();
		content.getChildren().addAll(top, bottom, left, right);
		setContent(content);
		setActive(false);

		// A fully transparent fill still takes mouse events, so clicks over the empty area reach
		// the pane.
		frame = new Rectangle(width, height, new Color(1, 1, 1, 0));
		// Frames under 50 pixels on either side get the short text.
		label = new Text(width < 50 || height < 50 ? "imagen" : "Doble clic para añadir imagen");
		layoutLabel(1);

		imageView = new ImageView();
		imageView.setFitHeight(height);
		imageView.setFitWidth(width);
		imageView.setPreserveRatio(true);

		getChildren().addAll(frame, label, imageView);

		MenuItem left90 = new MenuItem("Rotar a la izquierda");
		left90.setOnAction(e -> setRotation(rotation - 90));

		MenuItem right90 = new MenuItem("Rotar a la derecha");
		right90.setOnAction(e -> setRotation(rotation + 90));

		MenuItem right180 = new MenuItem("Rotar 180º");
		right180.setOnAction(e -> setRotation(rotation + 180));

		MenuItem clear = new MenuItem("Quitar imagen");
		// Rotation is reset while the image is still set, so the fit box returns to its unrotated
		// shape.
		clear.setOnAction(e -> {
			setRotation(0);
			imageView.setImage(null);
			image = null;
			file = null;
			scale = 1;
			label.setVisible(true);
		});

		menu = new ContextMenu(left90, right90, right180, new SeparatorMenuItem(), clear);
		menu.setAutoHide(true);

		// An unselected pane shows its outline only while hovered.
		setOnMouseEntered(e -> {
			if (!isSelected())
				setActive(true);
			// pedir el foco si hay imagen
			if (image != null)
				imageView.requestFocus();
		});
		setOnMouseExited(e -> {
			if (!isSelected())
				setActive(false);
		});

		// doble clic izquierdo: abrir imagen
		setOnMouseClicked(e -> {
			// The time check drops a double click that arrives within 500 ms of the dialog
			// closing.
			if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2
					&& System.currentTimeMillis() - lastClickTime > 500) { // ignorar clics justo tras cerrar el diálogo
				FileChooser fc = new FileChooser();
				fc.setTitle("Elige una imagen");
				List<String> extensions = new ArrayList<>();
				for (String ext : EXTENSIONS) {
					// Both cases are added, so photo.jpg and PHOTO.JPG are both listed.
					extensions.add("*." + ext);
					extensions.add("*." + ext.toUpperCase());
				}
				fc.getExtensionFilters()
						.addAll(new FileChooser.ExtensionFilter("Imágenes", extensions));
				if (directory != null && directory.isDirectory())
					fc.setInitialDirectory(directory);

				Scene scene = imageView.getScene();
				File fx = fc.showOpenDialog(scene != null ? scene.getWindow() : null);
				// Stamped after the dialog returns, because the dialog blocks until it is closed.
				lastClickTime = System.currentTimeMillis();
				if (fx != null) {
					directory = fx.getParentFile();
					// Only this dialog path notifies the error listener; drops do not.
					if (!loadImage(fx, true) && errorListener != null) {
						errorListener.onImageError();
					}
				}
				e.consume();
			}

			// clic derecho: abrir menú
			if (e.getButton() == MouseButton.SECONDARY && image != null) {
				menu.show(this, e.getScreenX(), e.getScreenY());
			}
		});

		setOnMousePressed(e -> {
			// ocultar menú
			if (menu.isShowing()) {
				menu.hide();
			}

			// clic para drag
			dragStartX = e.getScreenX();
			// Starting point for the first drag delta; each drag event then moves it along.
			dragStartY = e.getScreenY();
		});

		// mover imagen con el botón izquierdo
		setOnMouseDragged(e -> {

			// los handlers de arrastre de grupo tiene prioridad
			for (Object handler : getDragHandlers()) {
				((EventHandler) handler).handle(e);
				// A group drag handler that consumes the event takes over, and the image is not
				// panned.
				if (e.isConsumed())
					return;
			}

			double cx = e.getScreenX();
			double cy = e.getScreenY();

			if (e.isPrimaryButtonDown() && viewport != null && image != null) {
				// Converts screen pixels to image pixels. A viewport 1000 wide in a frame 200 wide
				// gives 5, so a 10-pixel drag moves 50 image pixels. At a quarter turn, the frame
				// height spans the viewport width.
				double ratio = viewport.getWidth() / frame.getWidth();
				if (rotation % 180 != 0) {
					ratio = viewport.getWidth() / frame.getHeight();
				}
				double dx = (cx - dragStartX) * ratio;
				double dy = (cy - dragStartY) * ratio;
				double rad = Math.toRadians(rotation);

				// Turns the screen delta into the image's own axes: at 90 degrees, dx 50 and dy 0
				// become dxr 0 and dyr -50.
				double dxr = dx * Math.cos(rad) + dy * Math.sin(rad);
				double dyr = dy * Math.cos(rad) - dx * Math.sin(rad);

				// Subtracted so the picture follows the pointer; the clamps below keep the box
				// inside the image.
				double x = viewport.getMinX() - dxr;
				double y = viewport.getMinY() - dyr;

				x = Math.max(0, x);
				y = Math.max(0, y);

				x = Math.min(image.getWidth() - viewport.getWidth(), x);
				y = Math.min(image.getHeight() - viewport.getHeight(), y);

				viewport = new Rectangle2D(x, y, viewport.getWidth(), viewport.getHeight());
				imageView.setViewport(viewport);
			}

			// Updated even when nothing was panned, so each delta counts from the last event.
			dragStartX = cx;
			dragStartY = cy;
		});

		// zoom con la rueda del ratón
		setOnScroll(e -> {
			// ocultar menú
			if (menu.isShowing()) {
				menu.hide();
			}

			// Until an image exists, wheel events skip the group scroll handlers too.
			if (viewport == null || image == null)
				return;

			// los handlers de scroll tiene prioridad
			for (Object handler : getScrollHandlers()) {
				((EventHandler) handler).handle(e);
				if (e.isConsumed())
					return;
			}

			// velocidad del zoom
			double z = e.isShiftDown() ? 100 : 20;
			// Only the sign counts. Scrolling up shrinks the viewport and so zooms in: 1000 by 800
			// becomes 950 by 760.
			double dw = Math.signum(e.getDeltaY()) * (viewport.getWidth() / z);
			double dh = Math.signum(e.getDeltaY()) * (viewport.getHeight() / z);

			double fw = imageView.getFitWidth();
			double fh = imageView.getFitHeight();

			double w = viewport.getWidth() - dw;
			double h = viewport.getHeight() - dh;

			// mw and mh give the largest box with the fit box's aspect ratio that still lies
			// inside the image.
			double mw = image.getHeight() * fw / fh;
			double mh = image.getWidth() * fh / fw;

			// Zooming out stops at that box. An image of 2000 by 1000 with a 200 by 200 fit gives
			// mw 1000, so w and h are capped at 1000.
			if (w > mw) {
				w = mw;
				h = mw * fh / fw;
			}
			if (h > mh) {
				h = mh;
				w = mh * fw / fh;
			}

			// The zoom keeps the old centre; the clamps then push the box back inside the image.
			double x = (viewport.getMinX() + viewport.getWidth() / 2) - w / 2;
			double y = (viewport.getMinY() + viewport.getHeight() / 2) - h / 2;

			x = Math.max(0, x);
			y = Math.max(0, y);

			x = Math.min(image.getWidth() - w, x);
			y = Math.min(image.getHeight() - h, y);

			viewport = new Rectangle2D(x, y, w, h);
			imageView.setViewport(viewport);
		});

		// aceptar solo un archivo con extensión de imagen
		setOnDragOver(event -> {
			Dragboard db = event.getDragboard();
			List<File> files = db.getFiles();
			if (files != null) {
				// Drag-over accepts only a single dragged file with a listed extension.
				if (files.size() == 1) {
					String name = files.get(0).getName();
					String ext = FileUtils.getExtension(name);
					for (String e : EXTENSIONS) {
						if (ext.equalsIgnoreCase(e)) {
							event.acceptTransferModes(TransferMode.COPY);
							break;
						}
					}
				}
			}
			event.consume();
		});

		setOnDragDropped(event -> {
			Dragboard db = event.getDragboard();
			boolean success = false;
			if (db.hasFiles()) {
				// Only the first file is loaded, since drag-over admits single files only.
				File file = db.getFiles().get(0);
				success = loadImage(file, true);
			}
			event.setDropCompleted(success);
			event.consume();
		});
	}

	/**
	 * Resizes the geometry rather than applying a node scale, so outline strokes keep their width.
	 * Every content child is cast to Line; this holds because the constructor adds only lines. A
	 * ratio of 2 makes a 200 by 100 frame 400 by 200.
	 */
	@Override
	public final void setScale(double ratio) {
		width *= ratio;
		height *= ratio;
		frame.setWidth(frame.getWidth() * ratio);
		frame.setHeight(frame.getHeight() * ratio);
		imageView.setFitWidth(imageView.getFitWidth() * ratio);
		imageView.setFitHeight(imageView.getFitHeight() * ratio);
		Group content = (Group) getContent();

		for (Node node : content.getChildren()) {
			Line line = (Line) node;
			line.setStartX(line.getStartX() * ratio);
			line.setStartY(line.getStartY() * ratio);
			line.setEndX(line.getEndX() * ratio);
			line.setEndY(line.getEndY() * ratio);
		}
		layoutLabel(ratio);
	}

	/**
	 * Scales the font, wraps the text at three quarters of the frame width and centres it. Text
	 * 120 wide in a 200 frame gets translateX 40.
	 */
	private void layoutLabel(double ratio) {
		FxProgressDialog.scaleFont(label, ratio);

		double w = frame.getWidth();
		double h = frame.getHeight();
		label.setWrappingWidth(w * 0.75);
		label.setTextAlignment(TextAlignment.CENTER);
		double tw = label.getBoundsInLocal().getWidth();
		double th = label.getBoundsInLocal().getHeight();
		label.setTranslateX((w - tw) / 2);
		label.setTranslateY((h - th) / 2);
	}

	public final Bounds getImageBounds() {
		return imageView.getBoundsInParent();
	}

	/**
	 * Loads synchronously and returns true on success. notify decides whether the change listener
	 * is told.
	 */
	public final boolean loadImage(File file, boolean notify) {
		error = null;
		Scene scene = imageView.getScene();
		try {
			if (scene != null)
				scene.setCursor(Cursor.WAIT);

			Image loaded = new javafx.scene.image.Image(file.toURI().toURL().toExternalForm(), 2000, 2000, true, true);
			// A zero size means decoding failed; the method returns before the shown image is
			// replaced.
			if (loaded.getWidth() == 0 || loaded.getHeight() == 0) {
				error = "No se puede cargar la imagen.\nPor favor, compruebe la ruta : " + file.getAbsolutePath();

				if (scene != null)
					scene.setCursor(null);

				return false;
			}
			image = loaded;
			imageView.setImage(image);
			ImageInfo info = ImageInfo.read(file);

			int ow = info.getWidth();
			// Resetting to 0 first restores the unrotated fit box, because setRotation swaps the
			// box according to the change from the current angle.
			setRotation(0);
			setRotation(info.getRotation());
			if (ow != 0) {
				// A 4000-wide original decoded at 2000 gives a scale of 0.5.
				scale = image.getWidth() / ow;
			} else {
				// The load still returns true, with error set.
				error = "No se puede obtener el tamaño de la imagen: " + file.getAbsolutePath();
			}
			this.file = file;
			if (notify && imageChangeListener != null) {
				imageChangeListener.onImageChanged(file);
			}

			label.setVisible(false);
		} catch (Throwable e) {
			e.printStackTrace();
			error = e.toString();
			return false;
		} finally {
			if (scene != null)
				scene.setCursor(Cursor.DEFAULT);
		}
		return true;
	}

	public final double getRotation() {
		return rotation;
	}

	public final void setRotation(double rotate) {
		// Java's remainder keeps the sign: -90 stays -90, and 450 becomes 90.
		rotate %= 360;
		imageView.setRotate(rotate);
		double w = imageView.getFitWidth();
		double h = imageView.getFitHeight();
		// The fit box is swapped only when the change is an odd multiple of 90. Going from 0 to 90
		// swaps it; going from 90 to 270 does not.
		int rot = (int) Math.round(Math.abs(rotation - rotate));
		if (rot / 90 % 2 != 0) {
			w = imageView.getFitHeight();
			h = imageView.getFitWidth();
		}
		imageView.setFitWidth(w);
		imageView.setFitHeight(h);
		// The node rotates about its centre, so a quarter turn leaves it offset. Shifting by (h -
		// w) / 2 on x and the opposite on y puts its corner back at the origin; a fit box of 100
		// by 200 gives tran 50.
		if (rotate % 180 == 0) {
			imageView.setTranslateX(0);
			imageView.setTranslateY(0);
		} else {
			double tran = (h - w) / 2;
			imageView.setTranslateX(tran);
			imageView.setTranslateY(-tran);
		}
		// Stored only after the swap check, which needs the previous value.
		rotation = rotate;

		// reajustar imagen al fit view
		if (image != null && image.getWidth() != 0) {
			// referencia a viewport original
			viewport = FxProgressDialog.fitRectangle2D(
					new Rectangle2D(0, 0, image.getWidth(), image.getHeight()),
					new Rectangle2D(0, 0, imageView.getFitWidth(), imageView.getFitHeight())
			);
			// Rebuilt from the whole image on each rotation, so any pan or zoom is lost.
			imageView.setViewport(viewport);
		}

		if (rotationListener != null) {
			rotationListener.onImageRotated();
		}
	}

	/**
	 * Divides by scale: with scale 0.5, a 500 by 400 viewport becomes 1000 by 800.
	 */
	public final Rectangle2D getOriginalViewport() {
		return new Rectangle2D(viewport.getMinX() / scale, 
				viewport.getMinY() / scale, 
				viewport.getWidth() / scale, 
				viewport.getHeight() / scale);
	}

	/**
	 * Takes a rectangle in original-image pixels, the inverse of getOriginalViewport; empty
	 * rectangles are ignored.
	 */
	public final void setViewport(Rectangle2D rect) {
		if (rect.getWidth() == 0 || rect.getHeight() == 0)
			return;

		viewport = new Rectangle2D(
				rect.getMinX() * scale,
				rect.getMinY() * scale,
				rect.getWidth() * scale,
				rect.getHeight() * scale);
		imageView.setViewport(viewport);
	}

	public final File getFile() {
		return file;
	}

	public final File getDirectory() {
		return directory;
	}

	public final void setDirectory(File dir) {
		this.directory = dir;
	}

	public final String getError() {
		return error;
	}

	public final void setImageChangeListener(ImageChangeListener imageChangeListener) {
		this.imageChangeListener = imageChangeListener;
	}

	public final void setRotationListener(RotationListener rotationListener) {
		this.rotationListener = rotationListener;
	}

	public final void setErrorListener(ImageErrorListener errorListener) {
		this.errorListener = errorListener;
	}
}
