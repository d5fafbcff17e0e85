/*
 * A JavaFX page shows one image, turns it in quarter turns, and lets the user move and resize a
 * crop frame over it. createPane builds the layout and reads the configuration flags while it
 * builds the buttons. onEnter then loads either the single imageFile or the current ImageMarker of
 * imageList; loadImage starts a background load, and onImageLoaded places the result. redraw fits
 * the image into workPane and rebuilds the crop overlay from the crop field, which holds fractions
 * of the unrotated displayed image; every drag converts the pixel rectangle back through
 * setCropFromScreen. In list mode, saveEntry writes rotation and crop back into the marker before
 * navigation and on save.
 */
package com.app.templates;

import java.io.File;
import java.util.ArrayList;

import com.download.XmlDocument;
import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.transform.Rotate;

/**
 * Settings, scene nodes and editing state all live in this one instance, so createPane must run
 * before loadEntry, which touches the title label and the navigation, flip and reset buttons.
 */
public final class ImageEditorView extends AbstractView
{

    //------------------------------------------------------------------------------
    // Crop colors
    //------------------------------------------------------------------------------
    private Paint handleFill = Color.WHITE;

    /**
     * Outline colour of the small resize handles; handleFill above gives their inside colour.
     */
    private Paint handleStroke = Color.BLACK;

    /**
     * Stroke of the crop frame itself, drawn 1 pixel wide over a fully transparent fill so the
     * image shows through.
     */
    private Paint cropStroke = Color.YELLOW;

    //------------------------------------------------------------------------------
    // Configuration
    //------------------------------------------------------------------------------
    private ArrayList imageList = null;

    /**
     * Position of the marker being edited in imageList; -1 until setImages is called, and
     * loadEntry and saveEntry refuse any index outside 0..size-1.
     */
    private int imageIndex = -1;

    /**
     * When this is non-null at onEnter, it is loaded directly and imageList is not consulted;
     * loadEntry also sets it, so later onEnter calls in list mode reload the current file instead
     * of re-reading the marker.
     */
    File imageFile = null;

    /**
     * Replaced by each loadImage call and loaded in the background, so its width and height are
     * usable only once loading has finished.
     */
    Image image = null;

    /**
     * Degrees, a multiple of 90 as changed by rotate, which keeps it between -270 and 270; redraw
     * swaps width and height only for absolute values 90 and 270.
     */
    int rotation = 0;

    /**
     * Read only when createPane builds the rotate buttons, so changing it afterwards leaves their
     * disabled state as it was.
     */
    private boolean rotateDisabled = false;

    /**
     * Crop as fractions of the displayed, unrotated image (x and width over fit width, y and
     * height over fit height); null means no overlay is drawn and flip and reset stay disabled.
     * The view never changes this object in place, it only replaces it.
     */
    private Rectangle crop = null;

    /**
     * When true, no drag handlers or handles are added to the overlay and the flip and reset
     * buttons are disabled.
     */
    private boolean cropLocked = false;

    /**
     * Defaults to true: only the four corner handles are built, and a corner drag keeps the
     * current width-to-height ratio by deriving width from height.
     */
    private boolean aspectLocked = true;

    /**
     * Off by default, so no cancel button is created unless disableCancel(false) is called before
     * createPane.
     */
    private boolean cancelEnabled = false;

    
    //------------------------------------------------------------------------------
    // GUI
    //------------------------------------------------------------------------------
    private Label titleLabel;

    /**
     * Sits underneath workPane in a StackPane; loadImage shows it and onImageLoaded hides it.
     */
    ProgressIndicator loadingIndicator;

    /**
     * Its current width and height form the box that redraw fits the image into.
     */
    Pane workPane;

    /**
     * Its x, y, fit width and fit height are the unrotated screen rectangle that the crop
     * fractions are measured against.
     */
    ImageView imageView;

    /**
     * Holds the crop frame and its handles; redraw clears and refills it each time.
     */
    private Group cropGroup;

    private Button rotateCwButton;

    private Button rotateCcwButton;

    private Button flipButton;

    private Button resetButton;

    /**
     * Next and back are created only when imageList is already set at createPane time, and
     * loadEntry enables or disables them for each entry.
     */
    private Button nextButton;

    private Button backButton;

    private Button saveButton;

    private Button cancelButton;

    //------------------------------------------------------------------------------
    // Variables
    //------------------------------------------------------------------------------
    private double dragStartX;

    /**
     * Together with dragStartX, the last mouse position of a crop-body drag in the frame's local
     * coordinates; each drag step resets it so the next delta is incremental.
     */
    private double dragStartY;

    //------------------------------------------------------------------------------
    // Listeners
    //------------------------------------------------------------------------------
    private SaveListener saveListener;

    /**
     * Optional callbacks; a click on save or cancel does nothing extra while the matching listener
     * is null.
     */
    private CancelListener cancelListener;

    
    //------------------------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------------------------
    public ImageEditorView( final XmlDocument xmldoc )
    {
        // The XML document is passed on unchanged to AbstractView.
        super( xmldoc );
        
        Color.color(0.0, 0.0, 0.0, 0.7);
        
        // The keys registered here are looked up with getImage in createPane; if a lookup gives
        // null, the buttons fall back to text-only arrows.
        registerImage("BACK_ARROW_CIRCLE_S", "/com/digitalatl/atlmanager/img/Back-Arrow-Circle-S.png");
        registerImage("FORWARD_ARROW_CIRCLE_S", "/com/digitalatl/atlmanager/img/Forward-Arrow-Circle-S.png");

    }

    //------------------------------------------------------------------------------
    // Actions
    //------------------------------------------------------------------------------
    @Override
    public final String getPageName()
    {
        // Fixed name returned to the AbstractView page machinery.
        return "ImageEditorView";
    }

    /**
     * On each entry the four bottom buttons are hidden, and then an image is loaded according to
     * which source is configured.
     */
    @Override
    public final void onEnter()
    {
        // Buttons
        super.fireBottomButtonsShow(false, null,
                                    false, null,
                                    false, null,
                                    false, null);

        // A single file wins over a list; after the first loadEntry the file is set, so this
        // branch is also taken on later entries in list mode.
        if (this.imageFile != null)
        {
            this.loadImage();
        }
        else if (this.imageList != null)
        {
            loadEntry();
        }

        super.fireTopBarUpdate(true, false, false, false, false, false);
    }

    /**
     * Builds the title bar on top, the stacked work area in the centre and the button column on
     * the right, and wires each button to rotate, navigate, saveEntry or the listeners.
     * Configuration flags and the image source must be set before this call, because they are read
     * only here.
     */
    @Override
    public final Pane createPane()
    {
        //
        // Main Pane
        //
        BorderPane editPane = new BorderPane();
        editPane.setId("image-editor-pane");

        // Top Pane
        String titleText = "EDITOR IMÁGENES";
        // The title comes from the file known at build time; in list mode loadEntry rewrites it
        // for each entry.
        if (this.imageFile != null)
        {
            titleText = "EDITANDO IMAGEN: " + this.imageFile.getName();
        }
        titleLabel = new Label(titleText);
        HBox topBox = new HBox();
        topBox.setId("editor-title");
        topBox.getChildren().add(titleLabel);
        editPane.setTop(topBox);

        // Main Pane
        this.imageView = new ImageView();
        this.imageView.setId("image-editor-image-view");
        this.imageView.setSmooth(false);
        // redraw sets both fit width and fit height in the image's own ratio, so preserving the
        // ratio does not shrink the fitted size further.
        this.imageView.setPreserveRatio(true);
        this.cropGroup = new Group();
        this.cropGroup.setId("image-editor-crop-group");
        this.workPane = new Pane();
        this.workPane.setId("image-editor-work-pane");
        // The image view is added first so that the crop group is drawn on top of it.
        this.workPane.getChildren().addAll(this.imageView, this.cropGroup);
        this.workPane.autosize();

        // Loading indicator
        this.loadingIndicator = new ProgressIndicator();
        this.loadingIndicator.setVisible(true);
        this.loadingIndicator.setId("image-loading-indicator");

        StackPane mainPane = new StackPane();
        mainPane.setId("image-stack-pane");
        // Later StackPane children are drawn over earlier ones, so the work pane lies above the
        // centred loading indicator.
        mainPane.getChildren().addAll(this.loadingIndicator, this.workPane);

        editPane.setCenter(mainPane);

        // Right Pane
        VBox buttonsBox = new VBox();
        buttonsBox.setId("image-editor-buttons-box");

        GridPane topButtonsGrid = new GridPane();
        topButtonsGrid.setId("image-action-buttons-grid");

        // Button (1, 0)
        this.rotateCwButton = new Button("rotar derecha");
        this.rotateCwButton.getStyleClass().add("image-button");
        this.rotateCwButton.setId("image-editor-button-cw");
        // Both rotate buttons take their disabled state from rotateDisabled once, here.
        this.rotateCwButton.setDisable(this.rotateDisabled);
        this.rotateCwButton.setOnAction(
                (ActionEvent e) ->
                {
                    rotate(RotationDirection.CW);
                }
        );
        topButtonsGrid.add(this.rotateCwButton, 1, 0);

        // Button (0, 0)
        this.rotateCcwButton = new Button("rotar izquierda");
        this.rotateCcwButton.getStyleClass().add("image-button");
        this.rotateCcwButton.setId("image-editor-button-ccw");
        this.rotateCcwButton.setDisable(this.rotateDisabled);
        this.rotateCcwButton.setOnAction(
                (ActionEvent e) ->
                {
                    rotate(RotationDirection.CCW);
                }
        );
        topButtonsGrid.add(this.rotateCcwButton, 0, 0);

        // Button (0, 1)
        this.flipButton = new Button("invertir encuadre");
        this.flipButton.getStyleClass().add("image-button");
        this.flipButton.setId("image-editor-button-flip");
        // Flipping and restoring need an existing, unlocked crop; loadEntry refreshes this state
        // whenever it loads a marker with a different crop.
        this.flipButton.setDisable(this.cropLocked || this.crop == null);
        this.flipButton.setOnAction(
                (ActionEvent e) ->
                {
                    // Square crop
                    if (crop.getWidth() * imageView.getFitWidth() == crop.getHeight() * imageView.getFitHeight())
                    {
                        System.err.println("Encuadre cuadrado!");
                        return;
                    }

                    // Get crop rectangle
                    Rectangle cropRect = getScreenCrop();

                    // Swap width and height
                    Rectangle newCrop = new Rectangle(0.0, 0.0, cropRect.getHeight(), cropRect.getWidth());

                    // Update crop
                    Bounds layoutBounds = this.imageView.getLayoutBounds();
                    // ImageView's rotate property is a transform and is not part of its layout
                    // bounds, so this is the unrotated x, y, fit width and fit height.
                    Rectangle imageLayoutBounds = new Rectangle(layoutBounds.getMinX(), layoutBounds.getMinY(), layoutBounds.getWidth(), layoutBounds.getHeight());
                    Rectangle finalCrop = fitInside(imageLayoutBounds, newCrop);

                    // The new frame is stored as fractions first, then redraw rebuilds the overlay
                    // from them.
                    this.setCropFromScreen(finalCrop);
                    this.redraw();
                }
        );
        topButtonsGrid.add(this.flipButton, 0, 1);

        // Button (1, 1)
        this.resetButton = new Button("restaurar encuadre");
        this.resetButton.getStyleClass().add("image-button");
        this.resetButton.setId("image-editor-button-reset");
        this.resetButton.setDisable(this.cropLocked || this.crop == null);
        // Restore keeps the crop's width-to-height ratio but grows it to the largest centred frame
        // of that ratio inside the image; a 200x150 crop on a 400x300 image becomes the full
        // 400x300.
        this.resetButton.setOnAction(
                (ActionEvent e) ->
                {
                    // Get crop rectangle
                    Rectangle cropRect = getScreenCrop();

                    // Keep width and height
                    Rectangle newCrop = new Rectangle(0.0, 0.0, cropRect.getWidth(), cropRect.getHeight());

                    // Update crop
                    Bounds imageViewBounds = this.imageView.getBoundsInLocal();
                    // Local bounds also ignore the rotate property, so this gives the same
                    // unrotated rectangle the flip handler uses.
                    Rectangle imageLayoutBounds = new Rectangle(imageViewBounds.getMinX(), imageViewBounds.getMinY(), imageViewBounds.getWidth(), imageViewBounds.getHeight());
                    Rectangle finalCrop = fitInside(imageLayoutBounds, newCrop);

                    this.setCropFromScreen(new Rectangle(finalCrop.getX(), finalCrop.getY(), finalCrop.getWidth(), finalCrop.getHeight()));
                    this.redraw();
                }
        );
        topButtonsGrid.add(this.resetButton, 1, 1);

        // Add grid
        buttonsBox.getChildren().add(topButtonsGrid);

        // Filler
        VBox buttonsBoxFiller = new VBox();
        buttonsBoxFiller.setId("image-editor-button-filler");
        buttonsBox.getChildren().add(buttonsBoxFiller);

        // Next and back buttons!
        if (this.imageList != null)
        {
            HBox changeImageButtonsBox = new HBox();
            changeImageButtonsBox.setId("change-image-box");
            // If loading the arrow images throws, the error is printed and the row is still added,
            // without the buttons that were not yet created.
            try
            {
                // Back button
                this.backButton = new Button();
                this.backButton.getStyleClass().add("image-button");
                Image backImage = getImage("BACK_ARROW_CIRCLE_S");
                // With no registered arrow image, the direction is shown in the button text
                // instead.
                if (backImage != null)
                {
                    this.backButton.setText("anterior");
                    this.backButton.setContentDisplay(ContentDisplay.LEFT);
                    this.backButton.setGraphic(new ImageView(backImage));
                    this.backButton.setId("image-editor-button-back");
                }
                else
                {
                    this.backButton.setText("< anterior");
                }
                this.backButton.setOnAction(
                        (ActionEvent e) ->
                        {
                            // Moves one entry back; navigate saves the current entry before
                            // moving.
                            navigate(-1);
                        }
                );

                // Next button
                this.nextButton = new Button();
                this.nextButton.getStyleClass().add("image-button");
                Image nextImage = getImage("FORWARD_ARROW_CIRCLE_S");
                if (nextImage != null)
                {
                    this.nextButton.setText("siguiente");
                    this.nextButton.setContentDisplay(ContentDisplay.RIGHT);
                    this.nextButton.setGraphic(new ImageView(nextImage));
                    this.nextButton.setId("image-editor-button-next");
                }
                else
                {
                    this.nextButton.setText("siguiente >");
                }
                this.nextButton.setOnAction(
                        (ActionEvent e) ->
                        {
                            navigate(1);
                        }
                );

                // Add buttons
                changeImageButtonsBox.getChildren().addAll(this.backButton, this.nextButton);
            }
            catch (Exception e)
            {
                System.err.println("[ImageEditorView] Fallo al cargar imagenes para botones");
                e.printStackTrace();
            }
            
            // Add hbox
            buttonsBox.getChildren().add(changeImageButtonsBox);
        }

        // Save/Cancel edition
        HBox confBox = new HBox();
        confBox.setId("confirm-edition-box");

        // Cancel
        if (this.cancelEnabled)
        {
            this.cancelButton = new Button("CANCELAR");
            this.cancelButton.setId("image-editor-button-cancel");
            this.cancelButton.setOnAction(
                    (ActionEvent e) ->
                    {
                        if (this.cancelListener != null)
                        {
                            this.cancelListener.onCancel();
                        }
                    }
            );
            confBox.getChildren().add(this.cancelButton);
        }
        
        // Save Changes
        this.saveButton = new Button("GUARDAR");
        this.saveButton.getStyleClass().add("blue-button");
        this.saveButton.setId("image-editor-button-ok");
        this.saveButton.setOnAction(
                (ActionEvent e) ->
                {
                    // In list mode the current rotation and crop go into the current marker before
                    // the save listener runs, so the listener sees the updated list.
                    if (this.imageList != null)
                    {
                        this.saveEntry();
                    }

                    if (this.saveListener != null)
                    {
                        this.saveListener.onSave();
                    }
                }
        );
        confBox.getChildren().add(this.saveButton);

        buttonsBox.getChildren().add(confBox);

        editPane.setRight(buttonsBox);

        //
        // return final Pane
        //
        return editPane;
    }

    /**
     * The list itself is kept, not copied; its entries must be ImageMarker objects, because
     * loadEntry and saveEntry cast them and saveEntry changes them. The index is checked only when
     * an entry is loaded or saved.
     */
    public final void setImages(final ArrayList images, final int index)
    {
        this.imageList = images;
        this.imageIndex = index;
    }

    /**
     * Affects only the rotate buttons built by a later createPane.
     */
    public final void enableRotation(boolean enableRotation)
    {
        this.rotateDisabled = !enableRotation;
    }

    /**
     * Inverted into cropLocked, which createPane, redraw, loadEntry and the handle drag handler
     * all read.
     */
    public final void enableCrop(boolean enableCrop)
    {
        this.cropLocked = !enableCrop;
    }

    /**
     * Takes effect at the next redraw, which decides which handles to build, and on each handle
     * drag, where the ratio is applied.
     */
    public final void lockAspect(boolean lock)
    {
        this.aspectLocked = lock;
    }

    /**
     * Inverted into cancelEnabled, so passing false enables the cancel button at the next
     * createPane.
     */
    public final void disableCancel(boolean disableCancel)
    {
        this.cancelEnabled = !disableCancel;
    }

    /**
     * Shows the indicator, then starts a background load (the second Image argument) of imageFile
     * through a file URL and watches its progress with an EditorLoadListener. With no file set,
     * the indicator is left showing.
     */
    private void loadImage()
    {
        if (this.loadingIndicator != null)
        {
            this.loadingIndicator.setVisible(true);
        }

        if (this.imageFile == null)
        {
            return;
        }

        // Image to display
        this.image = new Image("file:///" + imageFile.getAbsolutePath(), true);
        this.image.progressProperty().addListener(new EditorLoadListener(this));
    }

    // Shows the loaded image and redraws whenever the work pane is resized
    void onImageLoaded()
    {
        // The image must be set first, because redraw returns early while the view has no image.
        this.imageView.setImage(this.image);
        // The view turns about its own centre; redraw then places it so that the turned result
        // fills the computed placement.
        this.imageView.setRotate(this.rotation);
        this.redraw();

        if (this.loadingIndicator != null)
        {
            this.loadingIndicator.setVisible(false);
        }

        EditorChangeListener resizeListener = new EditorChangeListener(this);
        this.workPane.widthProperty().addListener(resizeListener);
        this.workPane.heightProperty().addListener(resizeListener);
    }

    /**
     * Fits the image, with its sides swapped for quarter turns, into workPane, then rebuilds the
     * crop frame and handles from the crop fractions. Example: pane 800x600, image 1000x500,
     * rotation 90; the swapped 500x1000 fits as 300x600 at (250,0); the unrotated view becomes
     * 600x300 at (100,150) and, turned 90 degrees about its centre (400,300), covers that
     * placement.
     */
    final void redraw()
    {
        Image currentImage = this.imageView.getImage();

        if (currentImage == null)
        {
            System.err.println("ACTUALIZAR IMAGEN: La imagen aún no se ha cargado!");
            return;
        }

        // Calculate x, y, width and height for the image
        Rectangle box = new Rectangle(0.0, 0.0, this.workPane.getWidth(), this.workPane.getHeight());
        Rectangle realImageSize = new Rectangle(0.0, 0.0, currentImage.getWidth(), currentImage.getHeight());
        // Only quarter turns swap sides; 0 and plus or minus 180 keep the image's own width and
        // height.
        if (Math.abs(this.rotation) == 90 || Math.abs(this.rotation) == 270)
        {
            // Rotate it!
            realImageSize = new Rectangle(0.0, 0.0, currentImage.getHeight(), currentImage.getWidth());
        }

        Rectangle placement = fitInside(box, realImageSize);
        double x = placement.getX();
        double y = placement.getY();
        double w = placement.getWidth();
        double h = placement.getHeight();

        if (Math.abs(this.rotation) == 90 || Math.abs(this.rotation) == 270)
        {
            // Unrotated geometry with the same centre as the placement but swapped sides, so that
            // setRotate turns it onto the placement.
            x = placement.getX() + placement.getWidth() / 2.0 - placement.getHeight() / 2.0;
            y = placement.getY() + placement.getHeight() / 2.0 - placement.getWidth() / 2.0;
            w = placement.getHeight();
            h = placement.getWidth();
        }

        // Place the image
        this.imageView.setX(x);
        this.imageView.setY(y);
        this.imageView.setFitWidth(w);
        this.imageView.setFitHeight(h);

        // Without a crop, the image is still placed, but the crop group is neither cleared nor
        // rebuilt.
        if (this.crop == null)
        {
            System.err.println("No CROP set");
            return;
        }

        // Crop box!
        // Remove old
        this.cropGroup.getChildren().clear();

        // Draw rectangle
        Rectangle cropRect = this.getScreenCrop();
        cropRect.setStroke(this.cropStroke);
        cropRect.setStrokeWidth(1.0);
        cropRect.setStrokeLineCap(StrokeLineCap.ROUND);
        cropRect.setFill(Color.color(1.0, 1.0, 1.0, 0.0));

        // Rotate it!
        Rotate rotateTransform = new Rotate(this.rotation, placement.getX() + placement.getWidth() / 2.0, placement.getY() + placement.getHeight() / 2.0);
        cropRect.getTransforms().add(rotateTransform);

        this.cropGroup.getChildren().add(cropRect);
        // A locked crop is drawn with no handles and no mouse handlers.
        if (!this.cropLocked)
        {
            // Mouse handlers
            cropRect.addEventHandler(
                    MouseEvent.MOUSE_ENTERED,
                    (MouseEvent evt) ->
                    {
                        cropRect.getParent().setCursor(Cursor.HAND);
                    }
            );
            cropRect.addEventHandler(
                    MouseEvent.MOUSE_EXITED,
                    (MouseEvent evt) ->
                    {
                        cropRect.getParent().setCursor(Cursor.DEFAULT);
                    }
            );
            cropRect.addEventHandler(
                    MouseEvent.MOUSE_PRESSED,
                    (MouseEvent evt) ->
                    {
                        cropRect.getParent().setCursor(Cursor.MOVE);
                        // Event coordinates are local to the frame, before its Rotate transform,
                        // so drag deltas are measured in the same unrotated space as the crop.
                        this.dragStartX = evt.getX();
                        this.dragStartY = evt.getY();
                    }
            );
            cropRect.addEventHandler(
                    MouseEvent.MOUSE_RELEASED,
                    (MouseEvent evt) ->
                    {
                        cropRect.getParent().setCursor(Cursor.HAND);
                    }
            );
            // Each axis moves only if the whole frame would stay inside the image; otherwise that
            // axis stays put for this step. Example: a 100-wide frame at x 550 in an image from
            // 100 to 700, dragged 80 right, would end at 730, so x stays and only y can change.
            cropRect.addEventHandler(
                    MouseEvent.MOUSE_DRAGGED,
                    (MouseEvent evt) ->
                    {
                        double newX = evt.getX();
                        double newY = evt.getY();

                        double drag_deltaX = newX - this.dragStartX;
                        double drag_deltaY = newY - this.dragStartY;

                        double finalX = cropRect.getX() + drag_deltaX;
                        double finalY = cropRect.getY() + drag_deltaY;

                        Bounds layoutBounds = this.imageView.getBoundsInLocal();

                        // Check X
                        if ((finalX >= layoutBounds.getMinX()) && (finalX + cropRect.getWidth() <= layoutBounds.getMaxX()))
                        {
                            cropRect.setX(finalX);
                        }

                        // Check Y
                        if ((finalY >= layoutBounds.getMinY()) && (finalY + cropRect.getHeight() <= layoutBounds.getMaxY()))
                        {
                            cropRect.setY(finalY);
                        }

                        // Update position
                        this.dragStartX = newX;
                        this.dragStartY = newY;

                        // Update variables
                        this.setCropFromScreen(cropRect);
                    }
            );

            // Each handle is a 12-pixel square whose centre is bound to a corner or edge midpoint
            // of the frame, so it moves with every change the frame gets.
            double handleSize = 12.0;

            // Resize NW
            Rectangle nwRect = new Rectangle(handleSize, handleSize);
            nwRect.setFill(this.handleFill);
            nwRect.setStroke(this.handleStroke);
            nwRect.xProperty().bind(cropRect.xProperty().subtract(nwRect.widthProperty().divide(2.0)));
            nwRect.yProperty().bind(cropRect.yProperty().subtract(nwRect.heightProperty().divide(2.0)));
            // configureHandle adds the cursor and resize handlers and gives the handle the frame's
            // rotation.
            this.configureHandle(cropRect, nwRect, CardinalPoint.NW);
            this.cropGroup.getChildren().add(nwRect);

            // cw resizer
            if (!this.aspectLocked)
            {
                Rectangle cwRect = new Rectangle(handleSize, handleSize);
                cwRect.setFill(this.handleFill);
                cwRect.setStroke(this.handleStroke);
                cwRect.xProperty().bind(cropRect.xProperty().subtract(cwRect.widthProperty().divide(2.0)));
                cwRect.yProperty().bind(cropRect.yProperty().add((cropRect.heightProperty().divide(2.0).subtract(cwRect.heightProperty().divide(2.0)))));
                this.configureHandle(cropRect, cwRect, CardinalPoint.CW);
                this.cropGroup.getChildren().add(cwRect);
            }
            
            // Resize SW
            Rectangle swRect = new Rectangle(handleSize, handleSize);
            swRect.setFill(this.handleFill);
            swRect.setStroke(this.handleStroke);
            swRect.xProperty().bind(cropRect.xProperty().subtract(swRect.widthProperty().divide(2.0)));
            swRect.yProperty().bind(cropRect.yProperty().add((cropRect.heightProperty().subtract(swRect.heightProperty().divide(2.0)))));
            this.configureHandle(cropRect, swRect, CardinalPoint.SW);
            this.cropGroup.getChildren().add(swRect);
            
            // cs resizer
            if (!this.aspectLocked)
            {
                Rectangle csRect = new Rectangle(handleSize, handleSize);
                csRect.setFill(this.handleFill);
                csRect.setStroke(this.handleStroke);
                csRect.xProperty().bind(cropRect.xProperty().add((cropRect.widthProperty().divide(2.0).subtract(csRect.widthProperty().divide(2.0)))));
                csRect.yProperty().bind(cropRect.yProperty().add((cropRect.heightProperty().subtract(csRect.heightProperty().divide(2.0)))));
                this.configureHandle(cropRect, csRect, CardinalPoint.CS);
                this.cropGroup.getChildren().add(csRect);
            }

            // Resize SE
            Rectangle seRect = new Rectangle(handleSize, handleSize);
            seRect.setFill(this.handleFill);
            seRect.setStroke(this.handleStroke);
            seRect.xProperty().bind((cropRect.xProperty().add(cropRect.widthProperty())).subtract(seRect.widthProperty().divide(2.0)));
            seRect.yProperty().bind(cropRect.yProperty().add((cropRect.heightProperty().subtract(seRect.heightProperty().divide(2.0)))));
            this.configureHandle(cropRect, seRect, CardinalPoint.SE);
            this.cropGroup.getChildren().add(seRect);

            // ce resizer
            if (!this.aspectLocked)
            {
                Rectangle ceRect = new Rectangle(handleSize, handleSize);
                ceRect.setFill(this.handleFill);
                ceRect.setStroke(this.handleStroke);
                ceRect.xProperty().bind((cropRect.xProperty().add(cropRect.widthProperty())).subtract(ceRect.widthProperty().divide(2.0)));
                ceRect.yProperty().bind(cropRect.yProperty().add((cropRect.heightProperty().divide(2.0).subtract(ceRect.heightProperty().divide(2.0)))));
                this.configureHandle(cropRect, ceRect, CardinalPoint.CE);
                this.cropGroup.getChildren().add(ceRect);
            }
            
            // Resize NE
            Rectangle neRect = new Rectangle(handleSize, handleSize);
            neRect.setFill(this.handleFill);
            neRect.setStroke(this.handleStroke);
            neRect.xProperty().bind((cropRect.xProperty().add(cropRect.widthProperty())).subtract(neRect.widthProperty().divide(2.0)));
            neRect.yProperty().bind(cropRect.yProperty().subtract(neRect.heightProperty().divide(2.0)));
            this.configureHandle(cropRect, neRect, CardinalPoint.NE);
            this.cropGroup.getChildren().add(neRect);

            // cn resizer
            if (!this.aspectLocked)
            {
                Rectangle cnRect = new Rectangle(handleSize, handleSize);
                cnRect.setFill(this.handleFill);
                cnRect.setStroke(this.handleStroke);
                cnRect.xProperty().bind(cropRect.xProperty().add((cropRect.widthProperty().divide(2.0).subtract(cnRect.widthProperty().divide(2.0)))));
                cnRect.yProperty().bind(cropRect.yProperty().subtract(cnRect.heightProperty().divide(2.0)));
                this.configureHandle(cropRect, cnRect, CardinalPoint.CN);
                this.cropGroup.getChildren().add(cnRect);
            }
        }
    }

    /**
     * Turns the stored fractions into screen pixels using the view's current placement. Example:
     * view at (100,150) fitted 600x300 and crop (0.25, 0.1, 0.5, 0.8) give (250, 180, 300, 240).
     * Returns null while no crop is set.
     */
    private Rectangle getScreenCrop()
    {
        if (this.crop == null)
        {
            return null;
        }

        // Coordinates of rectangle
        double rectanglePlacementX = imageView.getX() + crop.getX() * imageView.getFitWidth();
        double rectanglePlacementY = imageView.getY() + crop.getY() * imageView.getFitHeight();
        double rectanglePlacementWidth = crop.getWidth() * imageView.getFitWidth();
        double rectanglePlacementHeight = crop.getHeight() * imageView.getFitHeight();

        return new Rectangle(rectanglePlacementX, rectanglePlacementY, rectanglePlacementWidth, rectanglePlacementHeight);
    }

    /**
     * Sets up one resize handle: the hover cursor matching its on-screen direction, a drag handler
     * that resizes the frame from that point, and the frame's rotation so that the handle lines up
     * with it.
     */
    private void configureHandle(final Rectangle cropRect, final Rectangle handle, final CardinalPoint point)
    {
        // cursors
        Rotate cropRotation = null;
        // The only transform redraw adds to the frame is its Rotate, which is read back here.
        if (!cropRect.getTransforms().isEmpty())
        {
            cropRotation = (Rotate) cropRect.getTransforms().get(0);
        }

        Cursor primaryCursor = Cursor.DEFAULT;
        Cursor secondaryCursor = Cursor.DEFAULT;

        // Assign anchor based on arguments
        switch (point)
        {
            // The secondary cursor is the direction the handle faces after a quarter turn, for
            // example north becomes east and north-east becomes south-east.
            case CN:
                primaryCursor = Cursor.N_RESIZE;
                secondaryCursor = Cursor.E_RESIZE;
                break;

            case NE:
                primaryCursor = Cursor.NE_RESIZE;
                secondaryCursor = Cursor.SE_RESIZE;
                break;

            case CE:
                primaryCursor = Cursor.E_RESIZE;
                secondaryCursor = Cursor.S_RESIZE;
                break;

            case SE:
                primaryCursor = Cursor.SE_RESIZE;
                secondaryCursor = Cursor.SW_RESIZE;
                break;

            case CS:
                primaryCursor = Cursor.S_RESIZE;
                secondaryCursor = Cursor.E_RESIZE;
                break;

            case SW:
                primaryCursor = Cursor.SW_RESIZE;
                secondaryCursor = Cursor.NW_RESIZE;
                break;

            case CW:
                primaryCursor = Cursor.W_RESIZE;
                secondaryCursor = Cursor.N_RESIZE;
                break;

            case NW:
                primaryCursor = Cursor.NW_RESIZE;
                secondaryCursor = Cursor.NE_RESIZE;
                break;

            default:
                System.err.print("Unkown cardinal point");
                break;
        }

        final Cursor finalPrimaryCursor = primaryCursor;
        final Cursor finalSecondaryCursor = secondaryCursor;

        // Check rotation of rectangle
        if ((cropRotation != null) && (cropRotation.getAngle() / 90.0 % 2.0 != 0.0))
        {
            handle.addEventHandler(MouseEvent.MOUSE_ENTERED, (MouseEvent evt) ->
            {
                handle.getParent().setCursor(finalSecondaryCursor);
            });
        }
        else
        {
            handle.addEventHandler(MouseEvent.MOUSE_ENTERED, (MouseEvent evt) ->
            {
                handle.getParent().setCursor(finalPrimaryCursor);
            });
        }

        handle.addEventHandler(MouseEvent.MOUSE_EXITED, (MouseEvent evt) ->
        {
            handle.getParent().setCursor(Cursor.DEFAULT);
        });

        // The handle carries the same rotation as the frame, so its local mouse coordinates are in
        // the frame's unrotated space and can be compared with the frame's x and y directly.
        handle.addEventHandler(MouseEvent.MOUSE_DRAGGED, (MouseEvent evt) ->
        {
            final double newX = evt.getX();
            final double newY = evt.getY();

            if (this.cropLocked)
            {
                return;
            }

            // Old values
            final double originX = cropRect.getX();
            final double originY = cropRect.getY();
            final double originWidth = cropRect.getWidth();
            final double originHeight = cropRect.getHeight();

            // Check aspect
            double aspectRatio = 0.0;
            // Zero marks a free ratio; otherwise corner drags derive width from the new height.
            if (this.aspectLocked)
            {
                aspectRatio = cropRect.getWidth() / cropRect.getHeight();
            }

            // Assign anchor based on arguments
            double finalX = originX;
            double finalY = originY;
            double finalWidth = originWidth;
            double finalHeight = originHeight;

            switch (point)
            {
                // Center-North
                case CN:
                    finalY = newY;
                    finalHeight = cropRect.getHeight() + (cropRect.getY() - newY);
                    break;

                // NorthEast
                case NE:
                    // With the ratio locked, the top edge follows the mouse and the width follows
                    // the height, so the mouse x is not used. Example: frame (100,100,200,100),
                    // ratio 2, dragged to y 80, gives height 120 and width 240 with x still 100.
                    finalWidth = newX - cropRect.getX();
                    finalY = newY;
                    finalHeight = cropRect.getHeight() + (cropRect.getY() - newY);

                    // Change final width if needed
                    if (aspectRatio != 0)
                    {
                        finalWidth = finalHeight * aspectRatio;
                    }
                    break;

                // Center-East
                case CE:
                    finalWidth = newX - cropRect.getX();
                    break;

                // SouthEast
                case SE:
                    // Top-left stays fixed; with the ratio locked, only the mouse y decides the
                    // size.
                    finalWidth = newX - cropRect.getX();
                    finalHeight = newY - cropRect.getY();

                    // Change final width if needed
                    if (aspectRatio != 0)
                    {
                        finalWidth = finalHeight * aspectRatio;
                    }
                    break;

                // Center-South
                case CS:
                    finalHeight = newY - cropRect.getY();
                    break;

                // SouthWest
                case SW:
                    // The right edge stays fixed. Example: frame (100,100,200,100), ratio 2, mouse
                    // y 250, gives height 150, width 300 and x = 300 - 300 = 0.
                    finalX = newX;
                    finalWidth = cropRect.getWidth() + (cropRect.getX() - newX);
                    finalHeight = newY - cropRect.getY();

                    // Change final width if needed
                    if (aspectRatio != 0)
                    {
                        finalWidth = finalHeight * aspectRatio;
                        // x is computed again from the fixed right edge, because the width no
                        // longer comes from the mouse.
                        finalX = (cropRect.getX() + cropRect.getWidth()) - finalWidth;
                    }
                    break;

                // Center-West
                case CW:
                    finalX = newX;
                    finalWidth = cropRect.getWidth() + (cropRect.getX() - newX);
                    break;

                // NorthWest
                case NW:
                    // Right and bottom edges stay fixed; with the ratio locked, the height sets
                    // the width and x is moved to match.
                    finalX = newX;
                    finalY = newY;
                    finalWidth = cropRect.getWidth() + (cropRect.getX() - newX);
                    finalHeight = cropRect.getHeight() + (cropRect.getY() - newY);

                    // Change final width if needed
                    if (aspectRatio != 0)
                    {
                        finalWidth = finalHeight * aspectRatio;
                        finalX = (cropRect.getX() + cropRect.getWidth()) - finalWidth;
                    }
                    break;

                default:
                    System.err.print("Unkown origin cardinal point");
                    break;
            }

            // Change value
            Rectangle newCropRect = new Rectangle(finalX, finalY, finalWidth, finalHeight);

            // Unrotated view geometry; its width and height are used as extents from the minimum
            // corner, not as maximum coordinates.
            Bounds layoutBounds = this.imageView.getLayoutBounds();

            // Everything is rounded to whole pixels, so a frame flush with the image edge is not
            // refused over a fraction of a pixel.
            int MINX = (int) Math.round(layoutBounds.getMinX());
            int MINY = (int) Math.round(layoutBounds.getMinY());
            int MAXX = (int) Math.round(layoutBounds.getWidth());
            int MAXY = (int) Math.round(layoutBounds.getHeight());
            int NEWX = (int) Math.round(newCropRect.getX());
            int NEWY = (int) Math.round(newCropRect.getY());
            int NEWW = (int) Math.round(newCropRect.getWidth());
            int NEWH = (int) Math.round(newCropRect.getHeight());

            // Check the new crop stays inside the image
            boolean insideImage = (NEWX >= MINX && NEWY >= MINY && (NEWX + NEWW) <= (MINX + MAXX) && (NEWY + NEWH) <= (MINY + MAXY));

            // A step that would leave the image is dropped as a whole; the frame is not clamped to
            // the edge.
            if (insideImage)
            {
                // Update
                cropRect.setX(finalX);
                cropRect.setY(finalY);
                cropRect.setWidth(finalWidth);
                cropRect.setHeight(finalHeight);

                // Update variables
                this.setCropFromScreen(cropRect);
            }
        });

        // Handle rotation
        if ((cropRotation != null) && (cropRotation.getAngle() != 0))
        {
            // Rotate it!
            handle.getTransforms().add(cropRotation);
        }
    }

    /**
     * Steps by 90 degrees and wraps plus or minus 360 to 0, so 270 + 90 gives 0 and -270 - 90
     * gives 0. The crop fractions stay in unrotated space, so redraw simply rebuilds the frame
     * with the new angle.
     */
    private void rotate(final RotationDirection direction)
    {
        if (direction == RotationDirection.CW)
        {
            this.rotation = this.rotation + 90;
        }
        else
        {
            this.rotation = this.rotation - 90;
        }

        if (Math.abs(this.rotation) == 360)
        {
            this.rotation = 0;
        }

        this.imageView.setRotate(this.rotation);

        redraw();
    }

    /**
     * Saves the current entry first and then checks the target index, so at either end of the list
     * the marker is still updated, even though the move is refused.
     */
    private void navigate(final int offset)
    {
        if (offset == 0)
        {
            return;
        }
        else if (this.imageList == null)
        {
            System.err.println("Lista de imágenes no disponible");
            return;
        }

        // Store current changes
        if (!this.saveEntry())
        {
            System.err.println("No se puede guardar la información actual");
            return;
        }
        
        if (this.imageIndex + offset < 0 || this.imageIndex + offset >= this.imageList.size())
        {
            System.err.println("Final de la lista");
            return;
        }

        // Update
        this.imageIndex = this.imageIndex + offset;
        loadEntry();
    }
    
    /**
     * Copies file, rotation and region from the marker at imageIndex, refreshes the button states
     * and title, and starts loading the image. Returns false, leaving the state unchanged, when
     * the index is out of range or the entry is null.
     */
    private boolean loadEntry()
    {
        if (this.imageIndex < 0 || this.imageIndex >= this.imageList.size())
        {
            System.err.println("No se puede cargar la imagen de la posición " + this.imageIndex);
            return false;
        }
        
        ImageMarker markerItem = (ImageMarker) this.imageList.get(this.imageIndex);
        if (markerItem == null)
        {
            System.err.println("Ninguna imagen a editar");
            return false;
        }

        // Fill variables
        this.imageFile = markerItem.getFile();
        this.rotation = markerItem.getRotation();
        this.crop = markerItem.getRegion();

        // Whether a crop exists can differ per marker, so the flip and reset buttons are
        // re-evaluated here.
        this.flipButton.setDisable(this.cropLocked || this.crop == null);
        this.resetButton.setDisable(this.cropLocked || this.crop == null);

        // Loading runs in the background; the new rotation and crop appear in the overlay once
        // onImageLoaded calls redraw.
        loadImage();

        // Navigation buttons
        if (this.imageIndex == 0)
        {
            // Back is disabled on the first entry and next on the last; in a one-entry list both
            // are disabled.
            this.backButton.setDisable(true);
        }
        else
        {
            this.backButton.setDisable(false);
        }

        if (this.imageIndex == this.imageList.size() - 1)
        {
            this.nextButton.setDisable(true);
        }
        else
        {
            this.nextButton.setDisable(false);
        }

        // Title
        this.titleLabel.setText("EDITANDO IMAGEN: " + this.imageFile.getName());

        return true;
    }
    
    /**
     * Writes the view's rotation and crop into the current marker; the crop object is handed over
     * as it is, so later edits replace this.crop rather than change the marker's rectangle.
     */
    private boolean saveEntry()
    {
        if (this.imageIndex < 0 || this.imageIndex >= this.imageList.size())
        {
            System.err.println("No se puede cargar la imagen de la posición " + this.imageIndex);
            return false;
        }
        
        ImageMarker markerItem = (ImageMarker) this.imageList.get(this.imageIndex);
        if (markerItem == null)
        {
            System.err.println("Ninguna imagen a editar");
            return false;
        }

        // update
        markerItem.setRotation(this.rotation);
        markerItem.setRegion(this.crop);
        return true;
    }
    
    /**
     * Turns a pixel rectangle into fractions of the displayed image, after rounding both
     * rectangles to whole pixels. Example: frame (250.4, 180.6, 299.7, 240.2) over a view at
     * (100,150) fitted 600x300 becomes X 250, Y 181, W 300, H 240, and so (0.25, 0.1033, 0.5,
     * 0.8).
     */
    private void setCropFromScreen(final Rectangle cropRect)
    {
        int X = (int)Math.round(cropRect.getX());
        int Y = (int)Math.round(cropRect.getY());
        int W = (int)Math.round(cropRect.getWidth());
        int H = (int)Math.round(cropRect.getHeight());
        
        int x = (int)Math.round(this.imageView.getX());
        int y = (int)Math.round(this.imageView.getY());
        int w = (int)Math.round(this.imageView.getFitWidth());
        int h = (int)Math.round(this.imageView.getFitHeight());
        
        this.crop = new Rectangle(
                            ((double)(X - x)) / ((double)w),
                            ((double)(Y - y)) / ((double)h),
                            ((double)W) / ((double)w),
                            ((double)H) / ((double)h)
        );
    }

    /**
     * Returns the largest rectangle with rect2's width-to-height ratio that fits in rect1, centred
     * there; rect2's own position is ignored. Example: a 500x1000 rect2 in an 800x600 box gives
     * width min(800, 300) and height min(600, 1600), which is 300x600 at (250,0).
     */
    private static Rectangle fitInside(final Rectangle rect1, final Rectangle rect2)
    {
        // fit the rect2 into rect1
        double r2W = Math.min(rect1.getWidth(), rect1.getHeight() * rect2.getWidth() / rect2.getHeight());
        double r2H = Math.min(rect1.getHeight(), rect1.getWidth() * rect2.getHeight() / rect2.getWidth());

        double r2X = rect1.getX() + ((rect1.getWidth() - r2W) / 2.0);
        double r2Y = rect1.getY() + ((rect1.getHeight() - r2H) / 2.0);

        // Return
        return new Rectangle(r2X, r2Y, r2W, r2H);
    }

    /**
     * Called after every save click, after saveEntry in list mode.
     */
    public final void setSaveListener(SaveListener save)
    {
        this.saveListener = save;
    }
    
    /**
     * Called on a cancel click, which exists only when cancel was enabled before createPane.
     */
    public final void setCancelListener(CancelListener cancel)
    {
        this.cancelListener = cancel;
    }
}
