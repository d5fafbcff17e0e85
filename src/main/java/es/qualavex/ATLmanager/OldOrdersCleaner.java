/*
 * Finds finished-order folders older than the configured number of maintenance days and, when
 * there is at least one, hands that list to a progress dialog titled for removing old orders.
 */
package es.qualavex.ATLmanager;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import com.fx.thumbnail.ProgressDialog;

public final class OldOrdersCleaner {

    public final void removeOldOrders() {
        ArrayList<File> list = new ArrayList<>();
        // Days become milliseconds: 30 days gives 30 × 86,400,000 = 2,592,000,000 ms, which is
        // subtracted from now to get the cutoff.
        long maintenance = ATLmanager.getConfig().getMaintenanceDays() * 24 * 60 * 60 * 1000L;
        final long timeLimit = Calendar.getInstance().getTimeInMillis() - maintenance;
        list.addAll(Arrays.asList(ATLmanager.getConfig().getCompletedFolder().listFiles((final File dir, final String cad) -> {
            // Se comprueba cada entrada de la carpeta, no la carpeta contenedora:
            File entry = new File(dir, cad);
            // Only subfolders count, and a folder modified exactly at the cutoff is included.
            if (entry.isDirectory() && entry.lastModified() <= timeLimit) {
                return true;
            }
            return false;
        })));
        
        if (!list.isEmpty()) {
            final ProgressDialog dlg = new ProgressDialog("Mantenimiento", "Borrando pedidos antiguos...", list);
            URL url = getClass().getResource("/com/digitalatl/atlmanager/css/Wizard.css");
            if (url != null)
                dlg.getDialogPane().getScene().getStylesheets().add(url.toExternalForm());
            dlg.show();
        }

    }	

}
