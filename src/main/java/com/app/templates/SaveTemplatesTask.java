/*
 * Background task that writes a set of templates into the order folder. It first deletes files
 * there whose names begin with the owner's base name. For each template, it can check how much of
 * the template's image would be cropped and ask the user to confirm. It then copies the template
 * and its companion files from the source folder, renaming a PX_ prefix to the next product
 * number, and checks the copies. Any failure sets owner.errorMessage, closes the progress dialog
 * and stops the task. Once every template is in place, the copied template files are passed to
 * generateSheets.
 */
package com.app.templates;

import com.ralrezo.MaskTemplate;
import com.ralrezo.ProductOrder;
import com.ralrezo.TemplateElement;
import com.fx.thumbnail.FxProgressDialog;
import com.image.ImageUtils;
import com.download.FileUtils;

import es.qualavex.ATLmanager.ATLmanager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;

import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

final class SaveTemplatesTask extends Task {

    private TemplatesView owner;

    private final FxProgressDialog progressDialog;

    SaveTemplatesTask(final TemplatesView _owner, final FxProgressDialog _progressDialog) {
        owner = _owner;

        progressDialog = _progressDialog;
    }

    @Override
    protected final Object call() {
        // Limpiamos los ficheros existentes que comiencen con el nombre base
        FxProgressDialog.runOnFxThread(() -> updateMessage("Limpiando plantillas obsoletas..."));

        // Only regular files whose names start with baseName are removed, which clears earlier
        // output before copying.
        final File[] files = owner.orderFolder.listFiles((final File file) -> file.isFile() && file.getName().startsWith(owner.baseName));

        for (final File file: files) {
            file.delete();
        }

        // Ahora copiamos los ficheros en la carpeta de destino
        FxProgressDialog.runOnFxThread(() -> updateMessage("Guardando plantillas..."));

        final ArrayList<File> allFiles = new ArrayList<> ();

        for (final File templateFile: owner.templateFiles) {
            // Comprobamos cuánto se recorta la imagen usada en esta plantilla
            if (owner.maxCrop >= 0D) { // Hay un límite de recorte definido
                // A negative maxCrop skips this check entirely.
                final MaskTemplate maskTemplate = new MaskTemplate(templateFile);

                // Only masks that load and cover the full image are measured, using their first
                // element.
                if (maskTemplate.load() && maskTemplate.isFullImageMask()) {
                    final TemplateElement p = maskTemplate.getFirstItem(0);

                    double scale = 0D;

                    // The ratio is measured only when that element's index is 0; otherwise scale
                    // stays 0 and no prompt can follow.
                    if (p.getIndex() == 0) {
                        // Both ratios are taken as long side over short side, so orientation does
                        // not matter.
                        double templateRatio = p.getWidth() / p.getHeight();

                        if (templateRatio < 1D) {
                            templateRatio = p.getHeight() / p.getWidth();
                        }

                        final int[] size = ImageUtils.getImageSize(p.getSource());
                        // The size must be two non-zero values; an unreadable image leaves scale
                        // at 0.
                        if (size != null && size.length == 2 && size[0] != 0 && size[1] != 0) {
                            double ratio = (double)size[0] / size[1];

                            if (ratio < 1D) {
                                ratio = (double) size[1] / (double)size[0];
                            }

                            // Scale is the relative difference between the two ratios, as a
                            // percentage. A 15 by 10 template gives 1.5 and a 4000 by 3000 image
                            // gives 1.333, so |1.333 - 1.5| / 1.5 * 100 is about 11.1, and a
                            // maxCrop of 10 triggers the prompt.
                            scale = Math.abs((ratio - templateRatio) / templateRatio) * 100D;
                        }
                    }

                    if (scale > owner.maxCrop) {
                        FxProgressDialog.runOnFxThread(() -> {
                            String maskName = maskTemplate.getMaskTypeName();

                            if (maskName == null || maskName.isEmpty()) {
                                // Without a mask type name, the template is named by its 1-based
                                // position in templateFiles, so the third file becomes "número 3".
                                maskName = "número " + (owner.templateFiles.indexOf(maskTemplate.getTemplateFile()) + 1);
                            }

                            // The limit is shown truncated to an integer, so a maxCrop of 12.7
                            // appears as 12.
                            final String msg = "Se cortará más de un " + String.format("%d", (int)owner.maxCrop) + "% de la imagen usada en la plantilla " + maskName + ". ¿Continuar?";

                            boolean force = false;
                            final ButtonType[] buttons = new ButtonType[] {
                                new ButtonType("Sí", ButtonBar.ButtonData.YES),
                                new ButtonType("Sí a Todo", ButtonBar.ButtonData.FINISH),
                                new ButtonType("No", ButtonBar.ButtonData.NO),
                            };

                            final Optional<ButtonType> result = FxProgressDialog.showAlert(Alert.AlertType.CONFIRMATION, "Confirmar recorte de imagen", "¡ATENCIÓN!", msg, Arrays.asList(buttons), AbstractView.dialogStyleSheet, null, ATLmanager.primaryStage);

                            // Yes and Yes to All accept the crop; No, or closing the dialog
                            // without a result, rejects it.
                            if (result.isPresent() && result.get().getButtonData() != ButtonBar.ButtonData.NO) {
                                if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.FINISH) {
                                    // Yes to All passes -1 to setMaxCrop; a negative limit is the
                                    // value that skips the check at the top of the loop.
                                    owner.setMaxCrop(-1D);
                                }
                                force = true;
                            }

                            owner.cropAccepted = force;
                        });

                        // The decision is read from cropAccepted as written by the dialog
                        // callback. A rejection refreshes the owner view and ends the save before
                        // any file of this template is copied.
                        if (!owner.cropAccepted) {
                            owner.attemptRefresh(true);
                            progressDialog.closeIfShowing();

                            return null;
                        }
                    }
                }
            }

            final String strippedName = FileUtils.stripExtension(templateFile.getName());

            // The stripped name is quoted so its characters match literally, and any suffix may
            // follow. A stripped name of PX_card matches PX_card.xml and PX_card_back.jpg.
            final String pattern = "\\Q" + strippedName + "\\E(.*)";

            final File[] paperFiles = owner.folder.listFiles((final File file) -> file.getName().matches(pattern));

            // Obtenemos el siguiente número de producto para cambiar los PX_ por el siguiente P.
            final File dataFolder = ATLmanager.getConfig().getCartFolder();

            final ProductOrder productOrder = new ProductOrder(owner.model);
            final String orderFile = productOrder.getFileName();

            // The cart's order file is loaded to find the product number that replaces the PX
            // prefix.
            productOrder.loadOrder(new File(dataFolder, orderFile));

            final int nextIndex = productOrder.nextProductIndex();

            for (File srcFile: paperFiles) {
                String fileName = srcFile.getName();

                // A PX_ prefix becomes P plus the next index, keeping everything from the first
                // underscore on. With index 7, "PX_card.jpg" becomes "P7_card.jpg".
                if (fileName.matches("PX_.*")) {
                    final int pos = fileName.indexOf("_");
                    fileName = "P" + nextIndex + fileName.substring(pos);
                }

                final File targetFile = new File(owner.orderFolder, fileName);

                // A source that no longer exists stops the save with a message that names it.
                if (!srcFile.exists()) {
                    owner.errorMessage = "No existe el fichero " + srcFile.getAbsolutePath();

                    progressDialog.closeIfShowing();

                    return null;
                }

                if (!FileUtils.copyFile(srcFile, targetFile)) {
                    owner.errorMessage = "No se puede guardar el fichero " + srcFile.getAbsolutePath() + " en "
                            + targetFile.getAbsolutePath();

                    progressDialog.closeIfShowing();

                    return null;
                } else if (targetFile.length() == 0) {
                    owner.errorMessage = targetFile.getAbsolutePath() + " (Tamaño 0 KB)";

                    progressDialog.closeIfShowing();

                    return null;
                }
            }

            String templateFileName = templateFile.getName();

            if (templateFileName.matches("PX_.*")) {
                final int pos = templateFileName.indexOf("_");
                templateFileName = "P" + nextIndex + templateFileName.substring(pos);
            }

            final File targetTemplate = new File(owner.orderFolder, templateFileName);

            // The template itself is expected among the matched files copied above; if its renamed
            // copy is absent, the save stops.
            if (!targetTemplate.exists()) {
                owner.errorMessage = "La plantilla " + templateFileName + " no se ha guardado correctamente";

                progressDialog.closeIfShowing();

                return null;
            }

            allFiles.add(targetTemplate);

            // Progress counts saved templates against the total number of templates.
            FxProgressDialog.runOnFxThread(() -> updateProgress(allFiles.size(), owner.templateFiles.size()));
        }

        // Sheets are generated only after every template has passed the crop check and been
        // copied.
        owner.generateSheets(allFiles);

        progressDialog.closeIfShowing();

        // Every path returns null, so the task value carries no outcome.
        return null;
    }

}
