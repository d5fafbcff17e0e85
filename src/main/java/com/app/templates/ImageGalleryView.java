/*
 * Modal gallery window that shows thumbnails for a list of image file paths. setImages stores the
 * paths, and createPane turns each existing file into a fixed-width thumbnail in a tile pane under
 * a warning label. show builds that pane into a scene, sizes the window from the primary screen
 * and opens it window-modal over a given parent. The paths are read only when the pane is built,
 * so setImages must be called before show for any thumbnails to appear.
 */
package com.app.templates;

import com.fx.thumbnail.FxProgressDialog;
import com.download.XmlDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.TilePane;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

public final class ImageGalleryView extends AbstractView {
    private Stage stage = null;
    private ArrayList imagePaths = null;
    /**
     * Thumbnail width in pixels; both the image view and the decoded image are scaled to it.
     */
    private double thumbWidth = 300D;

    public ImageGalleryView(final XmlDocument _xDoc) {
        super(_xDoc);
    }

    @Override
    public final String getPageName() {
        return "ImageGalleryView";
    }

    @Override
    public final void onEnter() {
        ;
    }

    @Override
    public final Pane createPane() {
        final Label infoLabel = new Label(
                "ATENCIÓN: estas miniaturas sirven sólo de referencia y no contienen información sobre el perfil de tus imágenes,\n"
                        + "por lo que no debes preocuparte si el color que ves no se corresponde con el color real de tus imágenes.");
        infoLabel.setId("gallery-info");

        final ScrollPane scrollPane = new ScrollPane();
        scrollPane.setId("gallery-root-scroll");
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setFitToWidth(true);

        final TilePane tilePane = new TilePane();
        tilePane.setId("gallery-tile-pane");

        scrollPane.setContent(tilePane);

        final BorderPane borderPane = new BorderPane();
        borderPane.setTop(infoLabel);
        borderPane.setCenter(scrollPane);

        // With no paths set, the pane holds only the label and an empty tile pane. Each element is
        // cast to String, so the list must contain only strings.
        if (imagePaths != null) {
            for (final String filePath: (ArrayList<String>)imagePaths) {
                final File file = new File(filePath);

                // Paths that do not exist are skipped without any message.
                if (file.exists()) {
                    try (InputStream input = new FileInputStream(file)) {
                        final ImageView view = new ImageView();

                        view.setFitWidth(thumbWidth);
                        // A height of 0 with preserve ratio set lets the height follow the aspect
                        // ratio, so a 1200 by 800 image decodes at 300 by 200. The stream is
                        // closed by try-with-resources once the image has been read.
                        view.setImage(new Image(input, thumbWidth, 0, true, true));

                        final BorderPane thumbBox = new BorderPane();
                        thumbBox.getStyleClass().add("gallery-image-thumb");
                        thumbBox.setCenter(view);
                        Tooltip.install(thumbBox, new Tooltip(file.getName()));

                        tilePane.getChildren().addAll(thumbBox);

                    } catch (final Exception ex) {
                        // A file that fails to load is printed and skipped, so the rest of the
                        // gallery still builds.
                        ex.printStackTrace();
                    }
                }
            }
        }

        return borderPane;
    }

    public final void setImages(final ArrayList images){
        imagePaths = images;
    }

    public final void show(final Window parent) {
        FxProgressDialog.runOnFxThread(() -> stage = new Stage());

        final Scene scene = new Scene(createPane());

        // The stylesheet is optional; when the resource is missing, the scene keeps default
        // styling.
        final URL cssURL = getClass().getResource("/com/digitalatl/atlmanager/css/" + "ImageGalleryView.css");
        if (cssURL != null) {
            scene.getStylesheets().add(cssURL.toExternalForm());
        }

        FxProgressDialog.runOnFxThread(() -> stage.setScene(scene));

        final Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        // The window is inset by 10 percent and covers 80 percent of the primary screen's visual
        // bounds. For bounds of 1920 by 1040 at the origin, it sits at 192, 104 with a size of
        // 1536 by 832.
        stage.setX(bounds.getMinX() + bounds.getWidth() * 0.1D);
        stage.setY(bounds.getMinY() + bounds.getHeight() * 0.1D);
        stage.setWidth(bounds.getWidth() * 0.8D);
        stage.setHeight(bounds.getHeight() * 0.8D);
        // Owner and modality must be set before the stage is first shown, so these calls come
        // before the deferred show below.
        stage.initOwner(parent);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setTitle("Vista previa de imágenes");

        // Showing is queued on the JavaFX application thread.
        Platform.runLater(stage::show);
    }
}
