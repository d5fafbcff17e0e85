/*
 * Checks a remote text file for a newer release and takes the user through getting it. run reads
 * the version line and compares it numerically with the installed one, stopping when nothing is
 * newer. Otherwise, unless the detected system code is 3, it downloads the installer through a
 * dialog and asks whether to install. installOrOpen then either runs the installer (code 0) or
 * offers the download page in the browser. Dialog outcomes come back through the downloaded and
 * confirmed fields, which are set inside lambdas handed to runOnFxThread.
 */
package es.qualavex.ATLmanager;

import com.app.templates.AbstractView;
import com.fx.thumbnail.BrowserLauncher;
import com.fx.thumbnail.DownloadDialog;
import com.fx.thumbnail.FxProgressDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;

public final class UpdateChecker implements Runnable {

    //**************************************************************************
    // Atributos
    //**************************************************************************
	public Thread worker = null;

	private String productName = null;
	private String currentVersion = null;
	
	private String versionUrl;
	private String downloadUrl;
	private String pageUrl;
        
	private File installerFile = null;
	
	/**
	 * When true, a no-update result is also shown to the user in an information alert; otherwise
	 * it is only logged.
	 */
	private boolean showResult = false;
	/**
	 * Outcome of the download dialog, written from inside the lambda in run and reset to false
	 * just before each dialog.
	 */
	private boolean downloaded = true;
	/**
	 * Result of the latest showAlert: true only when the user pressed the Aceptar button.
	 */
	private boolean confirmed = false;
	
    private SetupListener setupListener;
		
    //////////////////////////////////////////////////////////
    // Constructor
    //////////////////////////////////////////////////////////	
	public UpdateChecker(String product, String version, String urlRemoteVersion, String urlRemoteExe, String urlRemoteWeb,
                             File installerFile, boolean showResult) {
		// Guardar los datos:
		this.productName = product;
		this.currentVersion = version;
		this.downloadUrl = urlRemoteExe;
		this.pageUrl = urlRemoteWeb;
		this.versionUrl = urlRemoteVersion;
		this.installerFile = installerFile;
		this.showResult = showResult;
	}

    //**************************************************************************
    // Implementación de la interfaz Runnable
    //**************************************************************************
	@Override
    public final void run() {
		try {		
			// Si el servidor responde con el número de la última versión se aplica:
			String latestVersion = fetchLatestVersion();		
			// A null version means the server could not be read or sent an empty file, so the
			// check ends without telling the user.
			if (latestVersion == null)
				return;
					
			System.out.println("Versión actual: " + currentVersion + " - Última versión: " + latestVersion);
			// Zero or a positive value means the installed version is equal or newer, so there is
			// nothing to do.
			if (compareVersions(currentVersion, latestVersion) >= 0) {
				if (showResult)
					showAlert("Actualización " + productName, "No se han encontrado nuevas versiones de " + productName + ".", AlertType.INFORMATION);
				
				System.out.println("\t> No hay actualizaciones disponibles.");
				return;
			}
			
			// Hay actualizaciones, según la plataforma:
			int os = AtlConfig.detectOperatingSystem();
			// Code 3 skips both the download and the confirmation and goes straight to
			// installOrOpen, which sends every code other than 0 down the manual browser route.
			if (os != 3) {
				// Intentar descargar el instalador:
				boolean download;
				// The installer's folder is created first; if it is still not writable, the
				// download counts as failed and is never attempted.
				installerFile.getParentFile().mkdirs();
				if (!installerFile.getParentFile().canWrite())
					download = false;
				else {
                                    downloaded = false;
                                    FxProgressDialog.runOnFxThread(() -> {
                                        DownloadDialog dlg = new DownloadDialog(downloadUrl, installerFile, "Actualización " + productName);
					URL url = getClass().getResource("/com/digitalatl/atlmanager/css/Wizard.css");
					if (url != null)
                                            dlg.addStylesheet(url);

                                        // An empty result from the dialog counts as not
                                        // downloaded.
                                        downloaded = dlg.showAndWait().orElse(false);
                                    });
                                    download = downloaded;
				}
					
				if (!download) {
					System.out.println("\t> La actualización no se ha descargado.");
					return;
				} else if (!showAlert("Actualización descargada", "Se ha descargado una nueva versión de " + productName + ".\n¿Quieres instalarla ahora?", AlertType.CONFIRMATION)) { 
					System.out.println("\t> Instalación de la actualización cancelada.");
					return;
				}
			}
                        
			if (!installOrOpen(os)) {
				System.out.println("\t> La actualización no ha sido instalada.");
				return;
			}								
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the trimmed first line of the file at versionUrl, or null when that file is empty or
	 * any error occurs; failures are logged, never thrown.
	 */
	private String fetchLatestVersion() {
		String newVersion = null;
		BufferedReader in = null;

		try {
			URL remoteFileUrl = new URL(versionUrl);
			in = new BufferedReader(new InputStreamReader(remoteFileUrl.openStream())); 
			String input = in.readLine();
			if (input != null)
				newVersion = input.trim();
		} catch (Exception ex) {
			System.err.println("Error de conexión al servidor para comprobar número de versión: " + ex.getMessage());
			ex.printStackTrace();
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception ex) { }
		}
		
		return newVersion;		
	}

	/**
	 * Compares dotted versions part by part as integers and returns the first non-zero difference,
	 * which is negative when latest is newer. A missing or non-numeric part counts as 0, so "1.2"
	 * against "1.10" gives 2 − 10 = −8, and "1.2" against "1.2.0" gives 0. Any other failure, such
	 * as a null argument, also yields 0, meaning no update.
	 */
	private static int compareVersions(String installed, String latest) {
		int installedSub, latestSub;
		
		try {
			String[] a = installed.split("\\.");
			String[] b = latest.split("\\.");
			for (int i = 0, n = Math.max(a.length, b.length); i < n; i++) {				
				try {
					installedSub = Integer.parseInt(a[i]);
				} catch (Exception ex) {
					installedSub = 0;
				}
				
				try {
					latestSub = Integer.parseInt(b[i]);
				} catch (Exception ex) {
					latestSub = 0;
				}
				
				if (installedSub != latestSub) {
					return installedSub - latestSub;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return 0;
	}

	/**
	 * Opens the download page and notifies the setup listener only if the user confirms, yet
	 * returns true either way.
	 */
	private boolean offerManualUpdate() {
		String msg = "Existe una versión más reciente de ATL Manager.\n";
		msg += "A continuación se abrirá tu navegador para descargar el instalador.";
		msg += " Una vez descargado, abre el instalador y sigue las instrucciones para actualizar el programa.";
		msg += "\n\n¿Quieres actualizar ahora?";		
		if (showAlert("Actualización manual", msg, AlertType.CONFIRMATION)) {
			BrowserLauncher.open(pageUrl);
			launchInstaller();
		}
		
		return true;
	}
	
	// Abrir el instalador o la página de descarga:
	private boolean installOrOpen(int os) {
		// Code 0 runs the downloaded installer file directly, and any other code takes the manual
		// browser route. The result is false only when the installer fails to start, after an
		// error alert.
		int confirmExit = 1;
		
		String filePath = installerFile.getAbsolutePath();
        if (os == 0) {
            try {
                Runtime.getRuntime().exec(new String[] { filePath });
                launchInstaller();
            } catch (Exception ex) {
                System.err.println("Error abriendo instalador: " + ex.getMessage());

                showAlert("Error de Actualización", 
                        "No se puede ejecutar el actualizador automático.\nPor favor, descargue la última versión desde\nhttp://www.vendor.example/descargas/", AlertType.ERROR);
                return false;
            }
        } else confirmExit = offerManualUpdate() ? 1 : 0;
		    
		return (confirmExit == 1);
	}
	
	private boolean showAlert(String title, String message, AlertType type) {
            FxProgressDialog.runOnFxThread(() -> {
                Optional<ButtonType> response;
                List<ButtonType> buttons = new ArrayList<>();
                ButtonType ok = new ButtonType("Aceptar", ButtonData.OK_DONE);
                buttons.add(ok);

                // Only confirmations get a Cancelar button; other alerts show just Aceptar.
                if (type == AlertType.CONFIRMATION) {
                    ButtonType cancel = new ButtonType("Cancelar", ButtonData.CANCEL_CLOSE);
                    buttons.add(cancel);
                }

                // When no button comes back, confirmed keeps whatever value an earlier call left
                // in it.
                if ((response = FxProgressDialog.showAlert(type, title, "", message, buttons, AbstractView.dialogStyleSheet, null, ATLmanager.primaryStage)).isPresent())
                     confirmed = response.get().equals(ok);
            });
		
		return confirmed;
	}
	
    //**************************************************************************
    // Métodos públicos
    //**************************************************************************
	public final void setSetupListener(SetupListener listener) {
            this.setupListener = listener;
	}
	
    //**************************************************************************
    // Métodos auxiliares
    //**************************************************************************	
	private void launchInstaller() {
            // The listener is told first, then the favourites folder is removed.
            if (setupListener != null)
		setupListener.onSetupStarted();
		
            // Borrar carpeta de favoritos:
            File folder = ATLmanager.getConfig().getFavsFolder();
            if (folder.exists()) deleteRecursively(folder);
	}
	
	/**
	 * Deletes depth-first, children before their folder, because File.delete removes a directory
	 * only once it is empty.
	 */
	private static void deleteRecursively(File folder) {
		if (folder.isDirectory()) {
			for (File child : folder.listFiles()) {
				deleteRecursively(child);
			}
		}
		
		folder.delete();
	}
}
