/*
 * Background task that fills the TemplatesView while a progress dialog is open. With a current
 * group, it creates one combo per rule of that group; otherwise it adds each group as a family on
 * the JavaFX thread. Both branches report progress as items done over the total, and then each
 * group's archive is preloaded. Closing the progress dialog cancels the task: the loops check it
 * before each item and return false. A true result means the run finished and the dialog was
 * closed.
 */
package com.app.templates;

import com.fx.thumbnail.FxProgressDialog;

import javafx.concurrent.Task;

final class LoadTemplatesTask extends Task {

    private TemplatesView owner;

    private final FxProgressDialog progressDialog;

    LoadTemplatesTask(final TemplatesView _owner, final FxProgressDialog _progressDialog) {
        owner = _owner;

        progressDialog = _progressDialog;
    }

    private Boolean loadTemplates() {
        try {
            // busy is set for the run and cleared only at the end of the successful path.
            owner.busy = true;
            if (owner.currentGroup != null) { // Estamos escogiendo opciones en un grupo
                FxProgressDialog.runOnFxThread(() -> updateMessage("Cargando '" + owner.currentGroup.getLabel() + "' ... "));

                int i = 0;

                for (final OptionId optionId: owner.currentGroup.getRules()) {
                    if (!progressDialog.isShowing()) { // El proceso ha sido cancelado
                        return false;
                    }

                    owner.createNewCombo(optionId);

                    // The lambda needs a fresh final copy of the counter; after the third of five
                    // rules, progress reads 3 of 5.
                    final int done = ++i;
                    FxProgressDialog.runOnFxThread(() -> updateProgress(done, owner.currentGroup.getRules().size()));
                }
            } else { // Mostramos las familias de plantillas
                FxProgressDialog.runOnFxThread(() -> updateMessage("Cargando tipos de plantillas ... "));

                int i = 0;

                for (final OptionDefinition groupOption: owner.groups) {
                    if (!progressDialog.isShowing()) { // El proceso ha sido cancelado
                        return false;
                    }
                    FxProgressDialog.runOnFxThread(() -> owner.addFamily(groupOption));

                    final int done = ++i;
                    FxProgressDialog.runOnFxThread(() -> updateProgress(done, owner.groups.size()));
                }
            }

            // Ahora precargamos los grupos
            try {
                for (final OptionDefinition groupOption: owner.groups) {
                    if (!progressDialog.isShowing()) { // El proceso ha sido cancelado
                        return false;
                    }
                    // The archive name joins key, description and ".zip", so key "a" with
                    // description "b" gives "a.b.zip".
                    owner.preloadTemplateGroup(groupOption.getKey() + "." + groupOption.getDescription() + ".zip", groupOption.getLabel(), owner.hasProductId());
                }
            } catch (Throwable t) {
                // A preload failure is printed and ends preloading, but the load still counts as
                // complete.
                t.printStackTrace();
            }

            progressDialog.closeIfShowing();

            owner.busy = false;

            return true;
        } catch (Throwable t) {
            // Any other failure is printed and yields false.
            t.printStackTrace();

            return false;
        }
    }

    @Override
    protected final Object call() {
        // The task value is the Boolean returned by loadTemplates.
        return loadTemplates();
    }

}
