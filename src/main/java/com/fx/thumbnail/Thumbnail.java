/*
 * Builds a JavaFX tile that shows a file as an icon or a preview image, with optional edit, remove
 * and copy-count controls, a name label, selection, and drag-and-drop reordering by node id. The
 * constructor reads the flags bit set to decide which controls and mouse handlers exist, and binds
 * every child's position to the background rectangle's size. updateLayout is the central step:
 * with no image it picks a file type and icon and may start an asynchronous JPEG or PDF load; once
 * an image exists it builds either a plain centred preview or, in print mode, a paper-shaped area
 * with border, rotation and crop viewport. The crop frame, border and paper size are stored as
 * shared state that resetCropFrame, getCropViewport and updateLayout all read. Changes are
 * reported outward through the listener fields, with ColumnType naming what changed.
 */
package com.fx.thumbnail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.geometry.Dimension2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Group;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import com.download.image.info.ImageInfo;
import com.download.image.info.Orientation;

/**
 * Group whose children are positioned only through property bindings and explicit coordinates, so
 * resizing is done with setBackgroundSize rather than by a layout parent.
 */
@SuppressWarnings("deprecation")
public final class Thumbnail extends Group {

	/**
	 * Pseudo-classes are static, so every thumbnail toggles the same four CSS states: selected,
	 * active (pointer over the content), target (drag hovering over this tile) and source (drag
	 * started here).
	 */
	private static PseudoClass selectedPseudo = PseudoClass.getPseudoClass("selected");
	private static PseudoClass activePseudo = PseudoClass.getPseudoClass("active");
	private static PseudoClass targetPseudo = PseudoClass.getPseudoClass("target");
	private static PseudoClass sourcePseudo = PseudoClass.getPseudoClass("source");
	
	/**
	 * Shown file; updateLayout checks it for null and existence before choosing a type or loading
	 * anything.
	 */
	File file = null;
	private String name = null;
	
	/**
	 * Copy count kept at or above minCopies by setCopies; the label shows it only while it is
	 * non-negative.
	 */
	private int copies = 0;
	private int minCopies = 0;
	/**
	 * Paper width and height in any unit; only their ratio and their shape inside the image area
	 * are used. A 0 x 0 size is stored as null, meaning no print area.
	 */
	private Dimension2D paperSize = null;
	/**
	 * Border as fractions of the paper width and height; the layout applies one uniform inset
	 * equal to the smaller of width*fractionX and height*fractionY.
	 */
	private Dimension2D borderSize = null;
	private Color borderColor = Color.WHITE;
	/**
	 * Crop frame in image-relative fractions (0 to 1 for x, y, width and height), turned into
	 * pixels by getCropViewport.
	 */
	private Rectangle cropFrame = null;
	private boolean autoFrame = false;
	/**
	 * Degrees, kept in the range -359..359 by setRotation; code tests rotation % 180 to tell a
	 * quarter turn from 0 or 180.
	 */
	int rotation = 0;
	
	private boolean selected = false;
	/**
	 * Bit set read by the is... helpers: 2 selectable, 4 copies box shown, 8 copy buttons, 0x10
	 * removable, 0x20 editable, 0x40 draggable, 0x80 forces the UPLINK type.
	 */
	private int flags = 0;
	
	private FileType fileType = FileType.UNKNOWN;
	
	/**
	 * After construction both this and icons refer to the same map, because loadIcons stores the
	 * new map in icons and also returns it.
	 */
	private HashMap defaultIcons = null;
	HashMap icons = null;
	/**
	 * Null until updateLayout assigns an icon or starts a load; a non-null value is what lets
	 * updateLayout build the view instead of loading.
	 */
	Image image = null;

	private boolean printMode = false;
	/**
	 * True while a JPEG or PDF load is in progress; updateLayout returns immediately while it is
	 * set, and finishLoading or the PDF callback clears it.
	 */
	boolean loading = false;
	
	/**
	 * Stays -1 until setOrder is called; the class itself only stores and returns it.
	 */
	private int order = -1;
	
	private Rectangle background = null;
	private ProgressIndicator loader = null;
	private Group content = null;
	private Rectangle imageArea = null;
	private Rectangle imageBounds = null;
	private Rectangle printArea = null;
	private ImageView imageView = null;
	private Button editButton = null;
	private Button removeButton = null;
	private HBox copiesBox = null;
	private Label copiesLabel = null;
	private Button plusButton = null;
	private Button minusButton = null;
	private Label nameLabel = null;
	
	private SelectListener selectListener;
	private OpenListener openListener;
	private RemoveListener removeListener;
	private ItemUpdateListener updateListener;
	private DropListener dropListener;
	
	private ScheduledThreadPoolExecutor executor;
	/**
	 * The delayed single-click task; a second click checks it to tell a double click from two
	 * single clicks.
	 */
	private ScheduledFuture pendingClick;
	
	
	public Thumbnail(File file, int flags) {

		this.file = file;
		this.flags = flags;

		// CSS Style
		
		getStyleClass().add("fx-thumbnail");
		
		// Initial 200 x 200 background; all other geometry is derived from its bound properties.
		background = new Rectangle(0, 0, 200, 200);
		background.getStyleClass().add("fx-thumbnail-background");
		getChildren().add(background);
		
		// Icons
		
		defaultIcons = loadIcons();
		
		// Edit Button
		
		editButton = new Button("E");
		editButton.getStyleClass().add("fx-thumbnail-bt-edit");
		editButton.setOnAction((e) -> { fireOpen(); });
		
		// Remove Button
		
		removeButton = new Button("X");
		removeButton.getStyleClass().add("fx-thumbnail-bt-remove");
		// Any running image load is cancelled before the remove listener is told, so a removed
		// tile does not keep downloading or decoding.
		removeButton.setOnAction((e) -> { 
			cancelLoad();
			if(removeListener != null) {
				removeListener.OnRemove(this);
			}
		});
		
		// Botones de acciones
		
		if(isEditable() || isRemovable()) {
			getChildren().add(editButton);
			getChildren().add(removeButton);
		}
		if(!isEditable()) {
			editButton.setVisible(false);
		}
		if(!isRemovable()) {
			removeButton.setVisible(false);
		}
		
		// Thumbnail Content
		
		content = new Group();
		getChildren().add(content);

		// Imagen
		
		imageArea = new Rectangle(200, 200);
		imageArea.getStyleClass().add("fx-thumbnail-image-area");
		content.getChildren().add(imageArea);
		
		loader = new ProgressIndicator(-1.0);
		loader.getStyleClass().add("fx-thumbnail-loader");
		content.getChildren().add(loader);
		
		printArea = new Rectangle(0, 0, 100, 100);
		printArea.getStyleClass().add("fx-thumbnail-print-area");
		imageView = new ImageView();
		imageView.getStyleClass().add("fx-thumbnail-image-view");
		imageView.setPreserveRatio(true);
		
		// Copies
		
		copiesBox = new HBox();
		copiesBox.getStyleClass().add("fx-thumbnail-copies-box");
		if((flags & 4) != 0) { // Copies box shown
			getChildren().add(copiesBox);
		}
		
		minusButton = new Button("-");
		minusButton.getStyleClass().add("fx-thumbnail-bt-copies");
		// Unmanaged buttons take no space in the HBox; setFileType later switches this per file
		// type, JPEG only.
		minusButton.setManaged(isCopiesEnabled());
		minusButton.setOnAction((e) -> { setCopies(copies-1); });
		if(isCopiesEnabled()) {
			copiesBox.getChildren().add(minusButton);
		}
		
		copiesLabel = new Label("0");
		copiesLabel.getStyleClass().add("fx-thumbnail-label-copies");
		copiesBox.getChildren().add(copiesLabel);
		
		plusButton = new Button("+");
		plusButton.getStyleClass().add("fx-thumbnail-bt-copies");
		plusButton.setManaged(isCopiesEnabled());
		plusButton.setOnAction((e) -> { setCopies(copies+1); });
		if(isCopiesEnabled()) {
			copiesBox.getChildren().add(plusButton);
		}
		
		// Nombre
		
		nameLabel = new Label();
		nameLabel.getStyleClass().add("fx-thumbnail-label-name");
		getChildren().add(nameLabel);

		// Bindings
		
		nameLabel.prefWidthProperty().bind(background.widthProperty());
		nameLabel.layoutXProperty().bind(background.xProperty());
		nameLabel.layoutYProperty().bind(background.heightProperty().subtract(nameLabel.heightProperty()));
		copiesBox.prefWidthProperty().bind(background.widthProperty());
		copiesBox.layoutXProperty().bind(background.xProperty());
		copiesBox.layoutYProperty().bind(background.heightProperty().subtract(nameLabel.heightProperty()).subtract(copiesBox.heightProperty()));
		editButton.layoutXProperty().bind(background.xProperty().add(10));
		editButton.layoutYProperty().bind(background.yProperty().add(10));
		removeButton.layoutXProperty().bind(background.widthProperty().subtract(removeButton.widthProperty()).subtract(10));
		removeButton.layoutYProperty().bind(background.yProperty().add(10));
		content.layoutXProperty().bind(editButton.widthProperty().add(20));
		content.layoutYProperty().bind(background.yProperty().add(10));
		
		// Example: background width 200 with 30 px edit and remove buttons gives an image area
		// 200-30-30-40 = 100 wide; the 40 covers the 20 px content offset plus a 20 px right
		// margin.
		imageArea.widthProperty().bind(background.widthProperty().subtract(editButton.widthProperty()).subtract(removeButton.widthProperty()).subtract(40));
		imageArea.heightProperty().bind(background.heightProperty().subtract(nameLabel.heightProperty()).subtract(copiesBox.heightProperty()).subtract(20));
		loader.layoutXProperty().bind(imageArea.widthProperty().subtract(loader.widthProperty()).divide(2));
		loader.layoutYProperty().bind(imageArea.heightProperty().subtract(loader.heightProperty()).divide(2));
				
		
		// Eventos ratón
		
		if(isSelectable() || isDraggable()) {
		
			this.setOnMouseMoved((e) -> {
				
				// Event coordinates and the content's parent bounds are both in this Group's local
				// space, so they can be compared directly.
				if(content.getBoundsInParent().contains(e.getX(), e.getY())) {
					
					pseudoClassStateChanged(activePseudo, true);
						
				} else {
					
					pseudoClassStateChanged(activePseudo, false);
				}
			});
		}
		
		if(isSelectable() || isEditable()) {
		
			// One thread is enough for the single-click timer. Keep-alive must be positive before
			// allowCoreThreadTimeOut(true), which rejects a zero keep-alive; after one idle second
			// the thread ends, so idle tiles hold no threads.
			executor = new ScheduledThreadPoolExecutor(1);
			executor.setRemoveOnCancelPolicy(true);
			executor.setKeepAliveTime(1, TimeUnit.SECONDS);
			executor.allowCoreThreadTimeOut(true);
			
			this.setOnMouseClicked((e) -> {
				
				// Ctrl + Click
				
				if(e.isControlDown()) {
					
					if(isSelectable()) {
						
						setSelected(!this.selected, true); // Notify collection
					}
					
					return;
				}
				
				// Si NO se ha pulsado el Ctrl
				
				if(e.getButton() == MouseButton.PRIMARY) {
					// A first click only schedules the toggle 250 ms later, on the FX thread
					// through runLater. If a second click arrives first (click count 2), the
					// pending task is cancelled and the tile opens instead, so a double click
					// never changes selection.
					if(e.getClickCount() == 1) {
						
						pendingClick = executor.schedule(() -> Platform.runLater(() -> {

							if(isSelectable()) {
								setSelected(!this.selected, false); // Do not notify collection
							}

						}), 250, TimeUnit.MILLISECONDS);
					
						
					} else if(e.getClickCount() > 1) {
						
						// The open only fires if the single-click task was still pending; a double
						// click slower than 250 ms has already toggled selection and does not
						// open.
						if(pendingClick != null && !pendingClick.isCancelled() && !pendingClick.isDone()) {
							pendingClick.cancel(false);
							if(isEditable()){
								fireOpen();
							}
						}
					}
				}
			});
		}
		
		if(isDraggable()) {
		
			this.setOnDragDetected((e) -> {
	
				// The node id is the drag payload, so tiles without an id cannot be dragged.
				String id = getId();
				
				if(id == null) {
					e.consume();
					return;
				}
				
				Dragboard db = this.startDragAndDrop(TransferMode.MOVE);
				db.setDragView(content.snapshot(null, null));
				pseudoClassStateChanged(sourcePseudo, true);

				ClipboardContent content = new ClipboardContent();
				content.putString(this.getId());

				db.setContent(content);
				e.consume();
			});
			
			this.setOnDragOver((e) -> {

				// Drops are accepted only from another tile carrying a string, so a tile cannot be
				// its own target.
				if (e.getGestureSource() != this && e.getDragboard().hasString()) {
						
					e.acceptTransferModes(TransferMode.COPY_OR_MOVE);
					e.consume();
					return;
				}
			});

			this.setOnDragEntered((e) -> {

				if (e.getGestureSource() != this && e.getDragboard().hasString()) {
					
					// Selected styling is suppressed while the target style shows; the exit
					// handler restores it from the selected field.
					pseudoClassStateChanged(selectedPseudo, false);
					pseudoClassStateChanged(targetPseudo, true);
					return;
				}
			});

			this.setOnDragExited((e) -> {
				
				pseudoClassStateChanged(targetPseudo, false);
				updateSelectedStyle();
			});
			
			this.setOnDragDropped((e) -> {
	
				Dragboard db = e.getDragboard();
				boolean success = false;
				
				if (db.hasString()) {
					
					String sourceId = db.getString();
					
					if(dropListener != null) {
						// The listener receives the source tile's id from the dragboard and this
						// tile's id; the actual reordering is left to it.
						dropListener.OnDrop(sourceId, this.getId());
					}
					success = true;
				}
				e.setDropCompleted(success);
				e.consume();	
			});
			
			this.setOnDragDone((e) -> {

				pseudoClassStateChanged(sourcePseudo, false);
			});
		
		}
	}

	
	public final File getFile() {
		
		return file;
	}
	
	public final Image getImage() {
		
		return image;
	}
	
	public final boolean isPrintMode() {
		
		return printMode;
	}
	
	public final String getName() {
		
		return name;
	}
	
	public final void setName(String name) {
		
		// A null name is reported and ignored, leaving the label and listeners untouched.
		if(name == null) {
			System.err.println("THUMBNAIL ERROR: Nombre de la miniatura no válido");
			return;
		}
		
		this.name = name;
		
		if(this.name != null) {
		
			nameLabel.setText(name);
			nameLabel.setTooltip(new Tooltip("IMAGE " + getId()));
		}
		
		notifyUpdate(ColumnType.NAME);
	}
	
	public final int getCopies() {
		
		return copies;
	}
	
	public final void setCopies(int copies) {
		
		// A value below minCopies is ignored, but the label refresh and COPIES notification still
		// run. Example: minCopies 1, copies 1, pressing minus calls setCopies(0), copies stays 1
		// and listeners are notified anyway.
		if(copies >= minCopies) {
			this.copies = copies;
		}
		
		if(this.copies >= 0) {

			copiesLabel.setText(Integer.toString(this.copies));
		}
		
		notifyUpdate(ColumnType.COPIES);
	}
	
	public final void setMinCopies(int minCopies) {
		
		this.minCopies = minCopies;
		
		// Raising the minimum drags the current count up with it, through setCopies so label and
		// listeners follow.
		if(copies < minCopies) {
			setCopies(minCopies);
		}
	}
	
	public final Dimension2D getPaperSize() {
		
		return paperSize;
	}
	
	public final void setPaperSize(Dimension2D paperSize) {
		
		// Only the exact 0 x 0 size means no paper; a size with one zero side is stored as given.
		if(paperSize != null && paperSize.getWidth() == 0 && paperSize.getHeight() == 0) {
			
			this.paperSize = null;
		
		} else {
		
			this.paperSize = paperSize;
		}
	}
	

	public final Rectangle getCropFrame() {
		
		return cropFrame;
	}
	
	public final void setCropFrame(Rectangle cropFrame) {
		
		// Each bound is inclusive, so 0 and 1 are both accepted; null clears the frame.
		if(cropFrame != null) {
			if(cropFrame.getX() < 0 || cropFrame.getX() > 1) {
				throw new IllegalArgumentException("Valor no válido para la X del encuadre");
			}
			if(cropFrame.getY() < 0 || cropFrame.getY() > 1) {
				throw new IllegalArgumentException("Valor no válido para la Y del encuadre");
			}
			if(cropFrame.getWidth() < 0 || cropFrame.getWidth() > 1) {
				throw new IllegalArgumentException("Valor no válido para la ANCHURA del encuadre");
			}
			if(cropFrame.getHeight() < 0 || cropFrame.getHeight() > 1) {
				throw new IllegalArgumentException("Valor no válido para la ALTURA del encuadre");
			}
		}

		this.cropFrame = cropFrame;
		// An explicit frame turns automatic framing off; the next layout may still replace it if
		// its shape no longer fits the paper.
		this.autoFrame = false;
		
		updateLayout();
	}
	
	public final void setOrder(int order) {
		
		this.order = order;
	}
	
	public final int getOrder() {
		
		return order;
	}
	
	
	public final void setAutoFrame(boolean autoFrame) {
		
		this.autoFrame = true;
		this.cropFrame = null;
		updateLayout();
	}
	
	
	public final Dimension2D getBorderSize() {
		
		return borderSize;
	}

	public final Color getBorderColor() {
		
		return borderColor;
	}
	
	public final void setBorder(Dimension2D borderSize, Color borderColor) {
		
		if(borderColor == null) {
			borderColor = Color.WHITE;
		}
		
		// A null size is allowed and means no border; a size with either side zero throws before
		// any state changes.
		if(borderSize != null && (borderSize.getWidth() == 0 || borderSize.getHeight() == 0)) {
			throw new IllegalArgumentException("Tamaño del borde no válido");
			
		} else {
		
			this.borderSize = borderSize;
			this.borderColor = borderColor;
		}
		
		// The existing crop frame is recomputed so it keeps the new inner paper shape after the
		// border inset.
		if(cropFrame != null) {
			resetCropFrame();
		}
		
		updateLayout();
	}
	
	
	public final int getRotation() {
		
		return rotation;
	}
	
	public final void setRotation(int rotation) {
		
		// Java remainder keeps the sign: 450 becomes 90, -90 stays -90, and both count as quarter
		// turns because % 180 is not zero.
		this.rotation = rotation % 360;
		
		updateLayout();
	}
	
	public final boolean isSelected() {
		
		return selected;
	}
	
	public final void setSelected(boolean selected, boolean notify) {

		if(!isSelectable()) {
			return;
		}
		
		// Only sets the state and style; the notify flag is passed to the listener, which decides
		// whether the collection reacts.
		this.selected = selected;
		updateSelectedStyle();
		
		if(selectListener != null) {
			selectListener.OnSelect(this, notify);
		}
	}

	public final FileType getFileType() {
		
		return fileType;
	}
	
	private void setFileType(FileType fileType) {
		
		this.fileType = fileType;
		
		// -, + (copies button's)
		
		boolean manageCopies = true;
		
		// Copy buttons take layout space only for JPEG files; for other types they stay in the box
		// but are not laid out.
		if(this.fileType == FileType.JPEG) {
			manageCopies = true;
		} else {
			manageCopies = false;
		}
		
		minusButton.setManaged(manageCopies);
		plusButton.setManaged(manageCopies);
	}
	
	public final void setBackgroundSize(double width, double height) {
		
		// Resizing the background moves every bound child, and updateLayout refits the image to
		// the new area.
		this.background.setWidth(width);
		this.background.setHeight(height);
		
		updateLayout();
	}
	
	
	private boolean isSelectable() {
		
		if((flags & 2) != 0) {
			return true;
		}
		
		return false;
	}
	
	private boolean isCopiesEnabled() {
		
		if((flags & 8) != 0) {
			return true;
		}
		
		return false;
	}
	
	private boolean isRemovable() {
		
		if((flags & 0x10) != 0) {
			return true;
		}
		
		return false;
	}
	
	private boolean isEditable() {
		
		if((flags & 0x20) != 0) {
			return true;
		}
		
		return false;
	}
	
	private boolean isDraggable() {
		
		if((flags & 0x40) != 0) {
			return true;
		}
		
		return false;
	}

	private Thumbnail copy() {
		
		// The constructor and the setters below already run updateLayout on the new tile, which
		// may start its own load from the file.
		Thumbnail copyObject = new Thumbnail(file, flags);
		copyObject.setCopies(copies);
		copyObject.setMinCopies(minCopies);
		copyObject.setPaperSize(paperSize);
		copyObject.setCropFrame(cropFrame);
		copyObject.setBorder(borderSize, borderColor);
		copyObject.setSelected(selected, false);
		
		// The copy's own load is cancelled and the source's Image object is then shared, so the
		// copy shows the same pixels without decoding again.
		Image bkpImage = image;
		copyObject.cancelLoad();
		copyObject.image = bkpImage;
		if(copyObject.image != null) {
			copyObject.updateLayout();
			copyObject.notifyUpdate(ColumnType.IMAGE);
		}
		
		copyObject.setFileType(fileType);
		
		copyObject.printMode = printMode;
		copyObject.defaultIcons = defaultIcons;
		copyObject.setBackgroundSize(background.getWidth(), background.getHeight());
		
		return copyObject;
	}
	
	@Override
	public final String toString() {

		return "[" + file.getName() + ", " + copies + " copies]";
	}
	
	
	/**
	 * Also called after a drag leaves, to restore selected styling that drag-enter turned off.
	 */
	private void updateSelectedStyle() {
		
		if(selected) {
			pseudoClassStateChanged(selectedPseudo, true);
			
		} else {
			pseudoClassStateChanged(selectedPseudo, false);
		}
	}
	

	private void updateLayout() {
		
		// While loading, the image is not ready yet, so refreshing now would do nothing useful.
		if(loading == true) { // Si todavía no se ha cargado la imagen, refrescar no servirá de nada.
			return;
		}
		
		// The spinner stays visible on every early return and is hidden only when a full view has
		// been built.
		loader.setVisible(true);
		
		// Removing before re-adding keeps the print area and image view from appearing twice.
		content.getChildren().remove(printArea);
		content.getChildren().remove(imageView);
		
		if(image == null) {
			
			try {
				
				printMode = false;
				
				if(file == null || !file.exists()) {
					System.err.println("THUMBNAIL LOAD ERROR: File does not exist");
					// A missing file shows the UNKNOWN icon; the view is built on the next call
					// because image is now set.
					image = (Image) defaultIcons.get(FileType.UNKNOWN);
					return;
				}
				
				// Called while image is still null here, so nothing is cancelled on this path.
				cancelLoad();
				
				if((flags & 0x80) != 0) {
					setFileType(FileType.UPLINK);
				} else {
					
					if(file.isDirectory()) {
						setFileType(FileType.FOLDER);
					
					} else {
						String name = file.getName().toLowerCase();
						if(name.endsWith(".pdf")) {
							setFileType(FileType.PDF);
						
						} else if (name.endsWith(".ipf")){
							setFileType(FileType.IPF);
						
						} else if(name.endsWith(".jpg") || name.endsWith(".jpeg")) {
							setFileType(FileType.JPEG);
						}
					}
				}
				
				// Every type first gets its icon; only JPEG and PDF replace it with a loaded
				// preview. Other types return with the icon stored and are shown on the next
				// updateLayout call.
				image = (Image) defaultIcons.get(fileType);

				if(image == null) {
					image = (Image) icons.get(fileType);
				}

				if(image == null) {
					System.err.println("THUMBNAIL IMAGE ERROR: File icon can't be found");
					return;
				}

				if(this.fileType == FileType.JPEG) {
					
					loading = true;

					// For LEFT or RIGHT orientation the requested width and height are swapped, so
					// a 200 x 150 tile asks for 150 x 200 and the decoded image is sized for its
					// final, rotated shape. The Image loads in the background; RotationListener
					// receives its progress along with the orientation data.
					ImageInfo imageInfo = ImageInfo.read(file);
					
					double w = background.getWidth();
					double h = background.getHeight();
					if(imageInfo.getOrientation() == Orientation.LEFT || imageInfo.getOrientation() == Orientation.RIGHT) {

						w = background.getHeight();
						h = background.getWidth();
					}
					image = new Image(file.toURI().toURL().toExternalForm(), w, h, true, false, true);
					image.progressProperty().addListener(new RotationListener(this, imageInfo));

				} else if(this.fileType == FileType.PDF) {
					
					loading = true;
					
					double w = background.getWidth();
					double h = background.getHeight();
					
					// PDF rendering runs on a daemon thread so the FX thread is not blocked and
					// the thread cannot keep the JVM alive.
					Thread pdfLoader = new Thread(() -> {

						try {
							try(ByteArrayOutputStream os = new ByteArrayOutputStream()) {

								PDDocument document = null;
								try {
									document = PDDocument.load(file);
									PDFRenderer pdfRenderer = new PDFRenderer(document);
									
									// PDFBox renders page index 0 at scale 5, then the bitmap is
									// encoded as JPEG into memory.
									BufferedImage bi = pdfRenderer.renderImage(0, 5);
									ImageIO.write(bi, "JPG", os);
									
									// The Image is built on the FX thread, loading is cleared, and
									// updateLayout runs again; with image now set, that call
									// builds the view.
									Platform.runLater(() -> {
										image = new Image(new ByteArrayInputStream(os.toByteArray()), w, h, true, false);
										loading = false;
										updateLayout(); 
									});
									
								} catch (IOException ioe) {
									System.err.println("[FXThumbnail] Error al leer PDF para generar miniatura (" + file.getAbsolutePath() + ")");
									ioe.printStackTrace();
									
								} finally {
									if (document != null) {
										try {
											document.close();
											
										} catch (Exception ex) {}
									}
								}

							}

						} catch (Exception ex) {
							System.err.println("[FXThumbnail] No se ha podido genrar miniatura (" + file.getAbsolutePath() + ")");
							ex.printStackTrace();

						} finally {
							loading = false;
						}
					});
							
					pdfLoader.setName("PDFThumbLoader");
					pdfLoader.setDaemon(true);
					pdfLoader.start();
					
				}
					
			} catch(Exception ex) {
				
				loading = false;
				ex.printStackTrace();
			}
			
			return;
		}

		// From here the image is ready and the view is rebuilt for print mode or preview mode.
		imageView.setImage(image);
		
		if(printMode) { // PRINT MODE
			
			// Área de impresión
			
			if(paperSize != null && paperSize != null) {
				
				// Si la orientación del área de impresión (hoja) y de la imagen no coinciden, girar 90 grados el layout.

				double paperAspectRatio = this.paperSize.getWidth() / this.paperSize.getHeight();
				
				// With a crop frame, the ratio is of the cropped region; a quarter turn inverts
				// it. Example: 4000 x 3000 image, crop width 0.5 and height 1, no rotation gives
				// 2000/3000 = 0.67.
				double imageAspectRatio = paperAspectRatio;
				if(cropFrame != null) {
					if(rotation % 180 == 0) {
						imageAspectRatio = (cropFrame.getWidth() * image.getWidth()) / (cropFrame.getHeight() * image.getHeight());
					} else {
						imageAspectRatio = (cropFrame.getHeight() * image.getHeight()) / (cropFrame.getWidth() * image.getWidth());
					}
				} else {
					if(rotation % 180 == 0) {
						imageAspectRatio = image.getWidth() / image.getHeight();
					} else {
						imageAspectRatio = image.getHeight() / image.getWidth();
					}
				}
				
				// Paper and image orientations are matched by swapping the stored paperSize
				// itself, so the change persists. Example: paper 10 x 15 (0.67) and image ratio
				// 1.33 make the paper 15 x 10. A ratio of exactly 1 never causes a swap.
				if((paperAspectRatio > 1 && imageAspectRatio < 1) || (paperAspectRatio < 1 && imageAspectRatio > 1)) {
					paperSize = new Dimension2D(paperSize.getHeight(), paperSize.getWidth());
				}
				
				// Rebuilt each layout, so its style class and fill are set again; the fill shows
				// as the border colour around the image.
				printArea = FxProgressDialog.fitRectangle(imageArea, new Rectangle(paperSize.getWidth(), paperSize.getHeight()));
				printArea.getStyleClass().add("fx-thumbnail-print-area");
				if(borderColor == null) {
					borderColor = Color.WHITE;
				}
				printArea.setFill(borderColor);

				content.getChildren().add(printArea);
			}
			
			// Tamaño de imagen
			
			if(rotation % 180 == 0) {
				imageBounds = FxProgressDialog.fitRectangle(imageArea, new Rectangle(image.getWidth(), image.getHeight()));
			} else {
				imageBounds = FxProgressDialog.fitRectangle(imageArea, new Rectangle(image.getHeight(), image.getWidth()));
			}
				
			// Encuadre inicial
			
			if(cropFrame == null && autoFrame) {
				resetCropFrame();
			}
			
			if(cropFrame != null) {
				
				Rectangle2D cropViewport = getCropViewport();
				boolean fitOk = true;
				
								
				// A manual frame is checked against the inner paper shape. Example: paper 15 x 10
				// with border fractions 0.05 gives inset min(0.75, 0.5) = 0.5, inner 14 x 9 =
				// 1.56; a 3000 x 2000 viewport (1.5) differs by 0.06 > 0.05 and is regenerated.
				if(!autoFrame && paperSize != null) { // Si el encuadre no es automático, comprobar si el encuadre se ajusta a la hoja de salida.

					double width = paperSize.getWidth();
					double height = paperSize.getHeight();

					if(borderSize != null) {
						double borderSize = Math.min(width * this.borderSize.getWidth(), height * this.borderSize.getHeight());
						
						width -= (borderSize * 2);
						height -= (borderSize * 2);
					} 
					
					double cropViewportAspect = cropViewport.getWidth() / cropViewport.getHeight();
					
					double aspectRatio = 0;
					if(rotation % 180 == 0) {
						aspectRatio = width / height;
					} else {
						aspectRatio = height / width;
					}
					
					if(Math.abs(aspectRatio - cropViewportAspect) > 0.05) {
						System.err.println("[DEBUG]!! Encuadre no válido, generando uno nuevo...");
						fitOk = false;
					}
				}
				
				if(fitOk == false) { // Resetear encuadre.
					resetCropFrame();
					cropViewport = getCropViewport();
				}
				
				// Ajustar imagen
				
				if(rotation % 180 == 0) {
					imageBounds = FxProgressDialog.fitRectangle(imageArea, new Rectangle(cropViewport.getWidth(), cropViewport.getHeight()));
				} else {
					imageBounds = FxProgressDialog.fitRectangle(imageArea, new Rectangle(cropViewport.getHeight(), cropViewport.getWidth()));
				}
				
				// Viewport
				
				imageView.setViewport(cropViewport);
				
			} else {
				
				imageView.setViewport(null);
			}
			
			// Borde
			
			if(paperSize != null) {

				Rectangle printBorderArea = null;
				
				// Same uniform inset as above, applied to the on-screen print area: a 100 x 150
				// area with 0.05 fractions is inset by 5 on all sides, leaving 90 x 140.
				if(borderSize != null && paperSize != null) {
					
					double borderSize = Math.min(printArea.getWidth() * this.borderSize.getWidth(), printArea.getHeight() * this.borderSize.getHeight());
					printBorderArea = new Rectangle();
					printBorderArea.setX(printArea.getX() + borderSize);
					printBorderArea.setY(printArea.getY() + borderSize);
					printBorderArea.setWidth(printArea.getWidth() - (borderSize * 2));
					printBorderArea.setHeight(printArea.getHeight() - (borderSize * 2));
				}
				
				Rectangle targetArea = printArea;
				if(printBorderArea != null) {
					targetArea = printBorderArea;
				}
				
				// These bounds replace the earlier ones, so with paper the image fits inside the
				// border area instead of the whole image area.
				if(cropFrame != null) {
					Rectangle2D viewPort = imageView.getViewport();
					if(rotation % 180 == 0) {
						imageBounds = FxProgressDialog.fitRectangle(targetArea, new Rectangle(viewPort.getWidth(), viewPort.getHeight()));
					} else {
						imageBounds = FxProgressDialog.fitRectangle(targetArea, new Rectangle(viewPort.getHeight(), viewPort.getWidth()));
					}
					
				} else {
					
					if(rotation % 180 == 0) {
						imageBounds = FxProgressDialog.fitRectangle(targetArea, new Rectangle(image.getWidth(), image.getHeight()));
					} else {
						imageBounds = FxProgressDialog.fitRectangle(targetArea, new Rectangle(image.getHeight(), image.getWidth()));
					}
				}
			}
			
			// ImageView rotates about its centre, so for 90 or 270 degrees the fit size is swapped
			// and the node shifted by half the difference. Example: bounds x 10, y 20, 160 x 100
			// give offset 30, node at 40, -10 with fit 100 x 160; both centres are 90, 70.
			imageView.setRotate(rotation);
			if(rotation % 180 == 0) { // 0, 180
				imageView.setX(imageBounds.getX());
				imageView.setY(imageBounds.getY());
				imageView.setFitWidth(imageBounds.getWidth());
				imageView.setFitHeight(imageBounds.getHeight());
								
			} else { // 90, 270
				
				double offset = (imageBounds.getWidth() - imageBounds.getHeight()) / 2;
				
				imageView.setX(imageBounds.getX() + offset);
				imageView.setY(imageBounds.getY() - offset);
				imageView.setFitWidth(imageBounds.getHeight());
				imageView.setFitHeight(imageBounds.getWidth());
			}
			
			content.getChildren().add(imageView);
			
		} else {
			
			// The preview uses half the image area in each direction, except PDF pages, which fill
			// it.
			double aspect = 0.5;
			if(this.fileType == FileType.PDF) {
				aspect = 1;
			}
			
			imageView.setFitWidth(imageArea.getWidth() * aspect);
			imageView.setFitHeight(imageArea.getHeight() * aspect);
			
			// Add image view to pane
			
			BorderPane pane = new BorderPane();
			pane.getStyleClass().add("-fx-thumbnail-center-pane");
			pane.prefWidthProperty().bind(imageArea.widthProperty());
			pane.prefHeightProperty().bind(imageArea.heightProperty());
			pane.setCenter(imageView);
			content.getChildren().add(pane);
		}
		
		loader.setVisible(false);
	}
	
	/**
	 * Stops a background Image load still in progress; a finished image is not affected.
	 */
	private void cancelLoad() {
		
		if(image != null) {
			image.cancel();
		}
	}

	private void resetCropFrame() {
		
		// Needs paper; without it the frame stays as it is. The print area used below is the one
		// from the last layout.
		if(paperSize == null) {
			return;
		}
		
		double width = printArea.getWidth();
		double height = printArea.getHeight();
		
		if(borderSize != null) {
		
			double borderSize = Math.min(width * this.borderSize.getWidth(), height * this.borderSize.getHeight());

			width -= (borderSize * 2);
			height -= (borderSize * 2);
		}
		
		// Rotation becomes 90 when print area and image differ in orientation, the product of
		// their width-minus-height terms being negative. Example: a 100 x 150 area and 4000 x 3000
		// image give -50 * 1000 < 0, so rotation is 90 and width and height swap.
		rotation = 0;
		if((printArea.getWidth() - printArea.getHeight()) * (image.getWidth() - image.getHeight()) < 0) {
			rotation = 90;
			
			double bkpWidth = width;
			width = height;
			height = bkpWidth;
		}

		Rectangle targetFrame = FxProgressDialog.fitRectangle(new Rectangle(image.getWidth(), image.getHeight()), new Rectangle(width, height));
		
		// An existing frame limits the new one: the target shape is fitted inside the current
		// viewport and offset by its origin, so re-framing stays within the previous crop.
		if(cropFrame != null) {
		
			Rectangle2D cropViewport = getCropViewport();
			Rectangle targetCropFrame = FxProgressDialog.fitRectangle(new Rectangle(cropViewport.getWidth(), cropViewport.getHeight()), new Rectangle(width, height));
			
			targetFrame.setX(cropViewport.getMinX() + targetCropFrame.getX());
			targetFrame.setY(cropViewport.getMinY() + targetCropFrame.getY());
			targetFrame.setWidth(targetCropFrame.getWidth());
			targetFrame.setHeight(targetCropFrame.getHeight());
		}
		
		// Pixel results are divided by image size, returning to fractions; autoFrame is cleared so
		// this automatic frame is then treated as explicit.
		cropFrame = new Rectangle(targetFrame.getX() / image.getWidth(), targetFrame.getY() / image.getHeight(), targetFrame.getWidth() / image.getWidth(), targetFrame.getHeight() / image.getHeight());
		autoFrame = false;

	}
	
	private Rectangle2D getCropViewport() {
		
		// Example: frame 0.1, 0, 0.5, 1 on a 4000 x 3000 image gives a viewport at 400, 0 sized
		// 2000 x 3000.
		return new Rectangle2D(cropFrame.getX() * image.getWidth(), cropFrame.getY() * image.getHeight(), cropFrame.getWidth() * image.getWidth(), cropFrame.getHeight() * image.getHeight());
	}

	private HashMap loadIcons() {
		
		icons = new HashMap();
		
		// Icons load in background mode; each put is guarded on its own, so one failing icon
		// leaves the others in the map.
		try { icons.put(FileType.UPLINK, new Image("/com/digitalatl/utils/jfx/icon-uplink.png", true)); } catch(Exception ex) {}
		try { icons.put(FileType.FOLDER, new Image("/com/digitalatl/utils/jfx/icon-folder.png", true)); } catch(Exception ex) {}
		try { icons.put(FileType.JPEG, new Image("/com/digitalatl/utils/jfx/icon-jpg.png", true)); } catch(Exception ex) {}
		try { icons.put(FileType.PDF, new Image("/com/digitalatl/utils/jfx/icon-pdf.png", true)); } catch(Exception ex) {}
		try { icons.put(FileType.IPF, new Image("/com/digitalatl/utils/jfx/icon-ipf.png", true)); } catch(Exception ex) {}
		try { icons.put(FileType.UNKNOWN, new Image("/com/digitalatl/utils/jfx/icon-error.png", true)); } catch(Exception ex) {}
		
		return icons;
	}

	private void fireOpen() {
		
		if(openListener != null) {
			openListener.OnOpen(this);
		}
	}
		
	public final void setSelectListener(SelectListener listener) {
	
		selectListener = listener;
	}
	
	public final void setOpenListener(OpenListener listener) {
		
		openListener = listener;
	}
	
	public final void setRemoveListener(RemoveListener listener) {
		
		removeListener = listener;
	}
	
	public final void setUpdateListener(ItemUpdateListener listener) {
		
		updateListener = listener;
	}
	
	public final void setDropListener(DropListener listener) {
		
		dropListener = listener;
	}
	
	private void notifyUpdate(ColumnType column) {
		
		if(updateListener != null) {
			updateListener.OnUpdate(this, column);
		}
	}
	
	@Override
	public final Object clone(){

		return copy();
	}
	
	
	/**
	 * Only sets the flag; the view changes on the next updateLayout, for example through refresh.
	 */
	static void enablePrintMode(Thumbnail item, boolean autoFrame) {
		
		item.printMode = true;
	}
	
	/**
	 * Clears the loading guard so a later refresh can lay out the loaded image; the loaded
	 * argument does not change what happens.
	 */
	static void finishLoading(Thumbnail item, boolean loaded) {
		
		item.loading = false;
	}
	
	/**
	 * Lets package code trigger updateLayout.
	 */
	static void refresh(Thumbnail item) {
		
		item.updateLayout();
	}
}
