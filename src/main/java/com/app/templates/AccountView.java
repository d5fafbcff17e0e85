/*
 * Shows a settings page for the customer account and the order preferences, and stores them in the
 * shared ATLmanager configuration and its INI file. onEnter copies the stored configuration into
 * the controls built by createPane and starts a background credential check. The VALIDAR button
 * starts the same check. Leaving forward through canLeave runs the check on its own thread behind
 * a modal progress dialog, then either offers to work offline or validates the orders folder and
 * saves every preference. Worker threads write credentialsValid, validating and errorMessage, and
 * the JavaFX thread reads them afterwards.
 */
package com.app.templates;

import com.download.XmlDocument;
import es.qualavex.ATLmanager.ATLmanager;
import es.qualavex.ATLmanager.AtlConfig;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.geometry.Orientation;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public final class AccountView extends BaseView
{
	/**
	 * The user and password fields are switched into this pseudo-class when validation fails, so
	 * the stylesheet can mark them.
	 */
	private static final PseudoClass errorPseudoClass = PseudoClass.getPseudoClass("error");

	@Override
	public final String getPageName()
	{
		return "AccountView";
	}

	public AccountView(XmlDocument configDoc)
	{
		super(configDoc);

		if(ATLmanager.debugMode) {System.out.println(">>Generada Vista AccountView con ID " + getInstanceId());}

		// These keys are later passed to getImage. CHECK_MINT_S is the neutral or success icon and
		// WARNING_S is the failure icon, and both are swapped into validateImage.
		registerImage("CHECK_MINT_S", "/com/digitalatl/atlmanager/img/Check-Mint-S.png");
		registerImage("WARNING_S", "/com/digitalatl/atlmanager/img/Warning-M.png");
	}

	@Override
	public final void onEnter()
	{
		fireTopBarUpdate(false, true, true, true, true, false);
		fireBottomButtonsShow(true, " GUARDAR ", true, " CANCELAR ", false, null, false, null);
		// loadSettings writes into the controls built by createPane. If they are not built yet,
		// its catch block shows the configuration error alert.
		loadSettings();
	}

	@Override
	public final boolean canLeave(boolean isForward)
	{
		// Runs for both directions. Going back then returns true with no check and nothing saved.
		shutdownExecutor(true);

		if(!isForward)
		{

			return true;
		}

		// Cleared so that only a message set during this leave attempt is reported below.
		errorMessage = null;
		// showAndWait below blocks the JavaFX thread until the worker closes this dialog.
		Stage progressDialog = Dialogs.showProgress("Comprobando datos de usuario...");

		Thread validateThread = new Thread(() ->
		{
			AtlConfig oldConfig = ATLmanager.getConfig();
			String oldUserCode = oldConfig.getUserCode();
			String oldUserPass = oldConfig.getUserPass();
			// True only when the typed user or password differs from the stored one. For example,
			// a stored "000123" typed again with the same password gives false, so
			// validateCredentials only checks the login and saves nothing.
			boolean callLogin = !userField.getText().equals(oldUserCode) || !passwordField.getText().equals(oldUserPass);

			validateCredentials(callLogin);
			// The dialog is a JavaFX window and this is a plain thread, so the close call is
			// posted to the FX thread.
			com.fx.thumbnail.FxProgressDialog.runOnFxThread(() -> progressDialog.close());
		});

		// Starting the worker only once the dialog is shown means its close cannot arrive before
		// showAndWait has opened the window.
		progressDialog.setOnShown((WindowEvent event) -> validateThread.start());
		progressDialog.setOnCloseRequest((WindowEvent event) -> validateThread.interrupt());
		progressDialog.showAndWait();

		// At this point errorMessage can only come from the failed save inside
		// validateCredentials.
		if(errorMessage != null)
		{
			Dialogs.showAlert(Alert.AlertType.WARNING, "ERROR", "Error de configuración", errorMessage);
			return false;
		}

		// credentialsValid is false both after a rejected login and after an exception inside
		// validateCredentials.
		if(!credentialsValid)
		{
			Optional<ButtonType> dlgResult = Dialogs.showAlert(Alert.AlertType.CONFIRMATION, "Error de identificación",
				"¿Quieres trabajar sin identificarte?", "Recuerda que no podrás enviar los pedidos al laboratorio ni ver "
				+ "el precio de los productos.");

			// Only the YES button continues. Any other button, or an empty result, keeps the user
			// on this page.
			if(dlgResult.isPresent() && dlgResult.get().getButtonData() == ButtonData.YES)
			{
				// Offline setup: the credentials are cleared, the client name, route and offline
				// mode are set, and the config is handed back. This path returns before the folder
				// check and the INI save below.
				AtlConfig tmpConfig;
				(tmpConfig = ATLmanager.getConfig()).setUserCode("");
				tmpConfig.setUserPass("");
				tmpConfig.setClientName("Ninguno");
				tmpConfig.setRoute("012");
				tmpConfig.setOnlineMode(false);
				ATLmanager.setConfig(tmpConfig);
				return true;
			}
			else {return false;}
		}

		errorMessage = null;
		boolean saveOk = true;
		AtlConfig tempConfig = ATLmanager.getConfig();
		// The previous folder is kept so it can be put back if the new one fails validation.
		String oldFolder = tempConfig.getOrdersFolder();
		tempConfig.setOrdersFolder(folderField.getText());

		// On failure only the folder is restored, and no other preference is applied or saved.
		if(!tempConfig.validateOrdersFolder())
		{
			tempConfig.setOrdersFolder(oldFolder);
			saveOk = false;
			errorMessage = "La carpeta dónde se guardarán los pedidos no se puede validar. Por favor, comprueba que la carpeta exista y que la aplicación puede crear ficheros en ella.";
		}
		else
		{
			tempConfig.setLastUserFolder(ATLmanager.getConfig().getLastUserFolder());
			// The Spinner is raw-typed, so its value needs this cast.
			tempConfig.setMaintenanceDays((Integer) maintenanceSpinner.getValue());
			tempConfig.setDisableFirstOrderMessage(disableFirstOrderAlertBox.isSelected());
			tempConfig.setDisableSortingMessage(disableOrderAlertBox.isSelected());
			tempConfig.setDisableFinishMessage(disableDeleteAlertBox.isSelected());
			tempConfig.setDisableTintMessage(disableTintedAlertBox.isSelected());
			// Checked is stored as FTP mode 1 and unchecked as 0. loadSettings shows any nonzero
			// mode as checked.
			tempConfig.setFtpMode(secureSendBox.isSelected() ? 1 : 0);

			// A failed write keeps the user on this page with an error alert.
			if(!tempConfig.saveConfig(ATLmanager.iniFile()))
			{
				errorMessage = "Se ha producido un error al guardar la configuración. Por favor, inténtalo de nuevo.";
				saveOk = false;
			}
			else
			{
				if(ATLmanager.debugMode) {System.out.println("Configuración guardada con éxito");}
			}
		}

		// Both failure paths set errorMessage, so the alert appears in either case.
		if(!saveOk)
		{
			if(errorMessage != null)
			{
				Dialogs.showAlert(Alert.AlertType.ERROR, "ERROR", "Error de configuración", errorMessage);
			}

			return false;
		}
		return true;
	}

	@Override
	public final Pane createPane()
	{
		// The title sits on top. A left box holds the client credentials and contact link, and a
		// right box holds the order preferences and support link.
		Label titleLabel = new Label(getTitle());
		titleLabel.setId("account-title-label");

		VBox titlePane = new VBox();
		titlePane.setId("account-title-box");
		titlePane.getChildren().addAll(titleLabel);

		//Caja principal izquierda
		VBox leftBox;
		(leftBox = new VBox()).setId("left-box");
		leftBox.getStyleClass().add("account-content-box");

			//Caja datos de Cliente del cliente
			TitledPane clientPane = new TitledPane();
			clientPane.getStyleClass().add("account-titled-pane");
			clientPane.setText("Datos de cliente");

			//Tabla de datos básicos de cliente
			GridPane clientTable;
			(clientTable = new GridPane()).setId("account-client-table");

			VBox clientPaneBox = new VBox();
			clientPaneBox.getStyleClass().add("account-titled-pane-content");
			clientPaneBox.getChildren().add(clientTable);
			clientPane.setContent(clientPaneBox);

			Label codeLabel;
			(codeLabel = new Label("Usuario: ")).getStyleClass().add("account-client-label");

			userField = new TextField();
			userField.getStyleClass().add("account-client-text");
			userField.setPromptText("Nº de Cliente");
			userField.setTooltip(new Tooltip("Escriba aquí su número de cliente, con 6 digitos"));
			// When the field loses focus, a non-empty user code is padded with leading zeros to
			// six characters, so "123" becomes "000123". Longer codes are kept as they are. The
			// padded text is what later gets compared and validated.
			userField.focusedProperty().addListener((est, ol, ne) ->
			{
				if(!ne)
				{
					if(userField.getText() == null || userField.getText().isEmpty()) {return;}

					String tmpStr = userField.getText();

					//Completa el código de cliente con ceros a la izquierda
					while(tmpStr.length() < 6)
					{
						tmpStr = '0' + tmpStr;
					}
					userField.setText(tmpStr);
				}
			});

			Label passwordLabel;
			(passwordLabel = new Label("Contraseña: ")).getStyleClass().add("account-client-label");

			passwordField = new TextField();
			passwordField.getStyleClass().add("account-client-text");
			passwordField.setPromptText("12345678-A");
			passwordField.setTooltip(new Tooltip("Escriba aquí su NIF/CIF, generalmente con guión y con la letra "
					+ "en mayúsculas"));

			Label nameLabel;
			(nameLabel = new Label("Nombre comercial: ")).getStyleClass().add("account-client-label");

			companyNameField = new TextField();
			companyNameField.getStyleClass().add("account-client-text");
			// Read-only. It is filled with the client name the server returns in
			// validateCredentials.
			companyNameField.setEditable(false);

			progressIndicator = new ProgressIndicator();
			progressIndicator.setId("account-validate-progress");
			// Hidden until a validation runs. It trades visibility with validateImage.
			progressIndicator.setVisible(false);

			// If building the image view throws, the trace is printed and validateImage stays
			// null, so the status label gets no graphic.
			try
			{
				validateImage = new ImageView(AccountView.this.getImage("CHECK_MINT_S"));
				validateImage.setId("account-validate-image");
				validateImage.setSmooth(true);
				validateImage.setPreserveRatio(true);
				validateImage.setFitWidth(30);
				validateImage.setFitHeight(30);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}

			statusLabel = new Label("");
			statusLabel.setId("account-validate-label");
			if(validateImage != null) {statusLabel.setGraphic(validateImage);}

			Button validateButton = new Button("VALIDAR");
			validateButton.setId("account-validate-button");
			// Clears earlier error marks, then checks the user and the password for blank text
			// (after trim) in that order. It stops at the first blank one, marks it and sets
			// credentialsValid to false.
			validateButton.setOnAction((ActionEvent event) ->
			{
				userField.pseudoClassStateChanged(errorPseudoClass, false);
				passwordField.pseudoClassStateChanged(errorPseudoClass, false);
				statusLabel.setText("");
				validateImage.setImage(AccountView.this.getImage("CHECK_MINT_S"));

				if(userField.getText() == null || userField.getText().trim().isEmpty())
				{
					userField.pseudoClassStateChanged(errorPseudoClass, true);
					statusLabel.setText("Usuario NO VÁLIDO");
					validateImage.setImage(AccountView.this.getImage("WARNING_S"));
					credentialsValid = false;
					return;
				}

				if(passwordField.getText() == null || passwordField.getText().trim().isEmpty())
				{
					passwordField.pseudoClassStateChanged(errorPseudoClass, true);
					statusLabel.setText("Contraseña NO VÁLIDA");
					validateImage.setImage(AccountView.this.getImage("WARNING_S"));
					credentialsValid = false;
					return;
				}

				validateImage.setVisible(false);
				progressIndicator.setVisible(true);
				// Stays true until validateCredentials resets it on the FX thread. isValidating
				// exposes it.
				validating = true;

				// Passing false makes this a check only: the global configuration is neither
				// changed nor saved.
				submitTask(() -> validateCredentials(false));
			});

			HBox validateBox = new HBox();
			validateBox.setId("account-validate-box");
			validateBox.getChildren().addAll(progressIndicator, statusLabel, validateButton);

			// Labels go in column 0 and fields in column 1. The company name spans four columns,
			// and the validate row at row 4 spans five. Row 3 is left empty.
			clientTable.add(codeLabel, 0, 0);
			clientTable.add(userField, 1, 0, 1, 1);

			clientTable.add(passwordLabel, 0, 1);
			clientTable.add(passwordField, 1, 1, 1, 1);

			clientTable.add(nameLabel, 0, 2);
			clientTable.add(companyNameField, 1, 2, 4, 1);

			clientTable.add(validateBox, 0, 4, 5, 1);

			// The first three columns get fixed widths of 150, 110 and 50. The fourth grows to
			// take the remaining width.
			ColumnConstraints firstColumn = new ColumnConstraints(150);
			ColumnConstraints secondColumn = new ColumnConstraints(110);
			ColumnConstraints thirdColumn = new ColumnConstraints(50);
			ColumnConstraints fourColumn;
			(fourColumn = new ColumnConstraints()).setHgrow(Priority.ALWAYS);
			fourColumn.setFillWidth(true);

			clientTable.getColumnConstraints().add(firstColumn);
			clientTable.getColumnConstraints().add(secondColumn);
			clientTable.getColumnConstraints().add(thirdColumn);
			clientTable.getColumnConstraints().add(fourColumn);

			//Caja de botón de Contacto
			Label contactLabel;
			(contactLabel = new Label("¿Olvidaste la contraseña o aún no eres cliente?")).setId("account-contact-label");

			Button contacButton;
			(contacButton = new Button("Contacta con nosotros")).setId("account-contact-button");
			contacButton.getStyleClass().add("blue-button");
			contacButton.setOnAction((ActionEvent event) -> {
				// Opens the contact page in the system browser.
				com.fx.thumbnail.BrowserLauncher.open("http://www.lens-lab.example/contacto");
			});

			HBox contactBox;
			(contactBox = new HBox()).setId("account-contact-box");
			contactBox.getChildren().addAll(contactLabel, contacButton);

		leftBox.getChildren().addAll(clientPane, contactBox);

		//Caja principal derecha
		VBox rightBox;
		(rightBox = new VBox()).setId("right-box");
		rightBox.getStyleClass().add("account-content-box");
		// rightBoxHidden is read only here, so setRightBoxHidden has effect only if called before
		// createPane.
		rightBox.setVisible(!rightBoxHidden);

			TitledPane otherPane = new TitledPane();
			otherPane.getStyleClass().add("account-titled-pane");
			otherPane.setText("Preferencias de pedidos");

			VBox otherPaneBox;
			(otherPaneBox = new VBox()).setId("account-preferences-box");

			VBox otherPaneContentBox = new VBox();
			otherPaneContentBox.getStyleClass().add("account-titled-pane-content");
			otherPaneContentBox.getChildren().add(otherPaneBox);
			otherPane.setContent(otherPaneContentBox);

				Label folderLabel;
				(folderLabel = new Label("Carpeta local de pedidos: ")).setId("account-folder-label");

				folderField = new TextField();
				folderField.setTooltip(new Tooltip("Carpeta en la que ATLManager guarda una copia de sus pedidos"));
				folderField.setId("account-folder-text");
				HBox.setHgrow(folderField, Priority.ALWAYS);

				folderButton = new Button("BUSCAR");
				folderButton.setId("account-folder-button");
				// The chooser has no owner window. Cancelling returns null and leaves the field
				// text unchanged.
				folderButton.setOnAction((ActionEvent event) ->
				{
					DirectoryChooser chooser;
					(chooser = new DirectoryChooser()).setTitle("Seleccione carpeta donde guardar los pedidos");
					File selectedDirectory;
					if((selectedDirectory = chooser.showDialog(null)) != null)
					{
						folderField.setText(selectedDirectory.getAbsolutePath());
					}
				});

			HBox folderBox;
			(folderBox = new HBox()).getStyleClass().add("account-preferences-row");
			folderBox.getChildren().addAll(folderLabel, folderField, folderButton);

				Label maintenanceLabel;
				(maintenanceLabel = new Label("Limpiar pedidos con una antigüedad mayor de ")).setId("account-maintenance-label");

				// Range 0 to 366, starting at 0 with step 1. canLeave stores the value as the
				// maintenance days.
				maintenanceSpinner = new Spinner(0, 366, 0, 1);
				maintenanceSpinner.setId("account-maintenance-spin");
				maintenanceSpinner.setEditable(true);
				String maintenanceTooltipStr = "- Escriba un número entre 0 y 366.\n"
						+ "- Un cero índica que no se eliminarán los pedidos antiguos.";
				maintenanceSpinner.setTooltip(new Tooltip(maintenanceTooltipStr));

				Label maintenanceDaysLabel;
				(maintenanceDaysLabel = new Label("días. ")).setId("account-maintenance-days");

			HBox maintenanceBox;
			(maintenanceBox = new HBox()).getStyleClass().add("account-preferences-row");
			maintenanceBox.getChildren().addAll(maintenanceLabel, maintenanceSpinner, maintenanceDaysLabel);

			disableOrderAlertBox = new CheckBox("Deshabilitar alerta de ordenación");
			disableOrderAlertBox.getStyleClass().add("account-checkbox");

			HBox disableOrderAlertRow;
			(disableOrderAlertRow = new HBox()).getStyleClass().add("account-preferences-row");
			disableOrderAlertRow.getChildren().add(disableOrderAlertBox);

			disableDeleteAlertBox = new CheckBox("Deshabilitar alerta de eliminación");
			disableDeleteAlertBox.getStyleClass().add("account-checkbox");

			HBox disableDeleteAlertRow;
			(disableDeleteAlertRow = new HBox()).getStyleClass().add("account-preferences-row");
			disableDeleteAlertRow.getChildren().add(disableDeleteAlertBox);

			disableTintedAlertBox = new CheckBox("Deshabilitar alerta de grabados tintados");
			disableTintedAlertBox.getStyleClass().add("account-checkbox");

			HBox disableTintedAlertRow;
			(disableTintedAlertRow = new HBox()).getStyleClass().add("account-preferences-row");
			disableTintedAlertRow.getChildren().add(disableTintedAlertBox);

			disableFirstOrderAlertBox = new CheckBox("Deshabilitar alerta de primer pedido");
			disableFirstOrderAlertBox.getStyleClass().add("account-checkbox");

			HBox disableFirstOrderAlertRow;
			(disableFirstOrderAlertRow = new HBox()).getStyleClass().add("account-preferences-row");
			disableFirstOrderAlertRow.getChildren().add(disableFirstOrderAlertBox);

			secureSendBox = new CheckBox("Enviar en modo seguro");
			secureSendBox.getStyleClass().add("account-checkbox");

			HBox secureSendRow;
			(secureSendRow = new HBox()).getStyleClass().add("account-preferences-row");
			secureSendRow.getChildren().add(secureSendBox);

			// Row order on screen differs from creation order: the first-order alert comes before
			// the sorting alert.
			otherPaneBox.getChildren().addAll(folderBox, maintenanceBox, disableFirstOrderAlertRow, disableOrderAlertRow,
				disableDeleteAlertRow, disableTintedAlertRow, secureSendRow);

			Label supLabel;
			(supLabel = new Label("¿Tienes problemas que la Ayuda no puede resolver?")).setId("account-contact-label");

			Button supButton;
			(supButton = new Button("Solicita Soporte Online")).setId("account-contact-button");
			supButton.getStyleClass().add("blue-button");
			// Asks for confirmation before opening the remote-support download page in the
			// browser.
			supButton.setOnAction((ActionEvent event) ->
			{
				String contenText;

				contenText = "Se le va a redirigir a la página de descarga del software AnyDesk."
					+ " Descarguelo y contacte con nuestro servicio técnico de Nordlab.\n¿Deseas continuar?";

				ButtonType confirmType = new ButtonType("Ir a descargar", ButtonData.OK_DONE);
				ButtonType cancelType = new ButtonType("Cancelar", ButtonData.CANCEL_CLOSE);
				List<ButtonType> buttonList = Arrays.asList(confirmType, cancelType);

				Optional<ButtonType> dlgResult = com.fx.thumbnail.FxProgressDialog.showAlert(AlertType.CONFIRMATION, "Solicitar Soporte Técnico", "",
					contenText, buttonList, AbstractView.dialogStyleSheet, null, ATLmanager.primaryStage);

				// Compared by identity with cancelType, so any other returned button opens the
				// page.
				if(dlgResult.isPresent() && dlgResult.get() != cancelType)
				{
					com.fx.thumbnail.BrowserLauncher.open("https://anydesk.com/es/downloads/");
				}
			});

			HBox supBox;
			(supBox = new HBox()).setId("account-contact-box");
			supBox.getChildren().addAll(supLabel, supButton);

		rightBox.getChildren().addAll(otherPane, supBox);

		ScrollPane sp = new ScrollPane();
		sp.setId("account-main-scroll-pane");
		sp.setFitToWidth(true);

		// A horizontal TilePane places the two boxes side by side and wraps them when space runs
		// short. The scroll pane fits its width to the viewport.
		TilePane tPane = new TilePane(Orientation.HORIZONTAL);
		tPane.setId("account-main-tile");
		tPane.getChildren().add(leftBox);
		tPane.getChildren().add(rightBox);

		sp.setContent(tPane);

		BorderPane mainPane;
		(mainPane = new BorderPane()).setId("account-pane");
		mainPane.setTop(titlePane);
		mainPane.setCenter(sp);

		return mainPane;
	}

	/**
	 * Runs off the FX thread, called from the canLeave worker or through submitTask. Checks the
	 * typed credentials against a fresh configuration loaded from the INI file, so the global
	 * configuration is touched only when saveSettings is true and the login succeeds. UI updates
	 * are posted back to the FX thread.
	 */
	private void validateCredentials(boolean saveSettings)
	{
		try
		{
			// Se valida sobre una configuración aparte, con los servidores del fichero INI
			AtlConfig testConfig = new AtlConfig();
			testConfig.load(ATLmanager.iniFile());
			testConfig.setUserCode(userField.getText());
			testConfig.setUserPass(passwordField.getText());
			testConfig.setOrdersFolder(folderField.getText());

			if(testConfig.login())
			{
				if(saveSettings)
				{
					// Cleared so that only a failure of the save below is reported to canLeave.
					errorMessage = null;
					AtlConfig config = ATLmanager.getConfig();
					// Only the credentials are copied. The second login on the global
					// configuration then fills in the rest from the server.
					config.setUserCode(testConfig.getUserCode());
					config.setUserPass(testConfig.getUserPass());
					// La configuración del programa recoge el nombre, la ruta y el modo que responde el servidor
					config.login();

					// The message is shown by canLeave after its progress dialog closes.
					if(!config.saveConfig(ATLmanager.iniFile()))
					{
						errorMessage = "Se ha producido un error al guardar la configuración. Por favor, inténtalo de nuevo.";
					}
				}

				// Written on the worker thread and read later by the FX-thread block below and by
				// canLeave.
				credentialsValid = true;
			}
			else {credentialsValid = false;}

			com.fx.thumbnail.FxProgressDialog.runOnFxThread(() ->
			{
				if(!credentialsValid)
				{
					userField.pseudoClassStateChanged(errorPseudoClass, true);
					passwordField.pseudoClassStateChanged(errorPseudoClass, true);
					statusLabel.setText("Usuario y/o contraseña NO VÁLIDOS");
					validateImage.setImage(AccountView.this.getImage("WARNING_S"));
				}
				else {companyNameField.setText(testConfig.getClientName());}

				// Restores the icon and hides the spinner in both outcomes, ending the state the
				// VALIDAR button set up.
				validateImage.setVisible(true);
				progressIndicator.setVisible(false);
				validating = false;
			});
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// Sin comprobar, los datos no quedan como válidos
			credentialsValid = false;
			com.fx.thumbnail.FxProgressDialog.runOnFxThread(() ->
			{
				statusLabel.setText("Error al comprobar los datos de usuario");
				validateImage.setImage(AccountView.this.getImage("WARNING_S"));
				validateImage.setVisible(true);
				progressIndicator.setVisible(false);
				validating = false;
			});
		}
	}

	/**
	 * Returns false after showing a warning if any step throws. onEnter ignores the returned
	 * value.
	 */
	private boolean loadSettings()
	{
		try
		{
			AtlConfig config = ATLmanager.getConfig();
			userField.setText(config.getUserCode());
			passwordField.setText(config.getUserPass());
			folderField.setText(config.getOrdersFolder());

			maintenanceSpinner.getValueFactory().setValue(config.getMaintenanceDays());

			disableOrderAlertBox.setSelected(config.isDisableSortingMessage());
			disableDeleteAlertBox.setSelected(config.isDisableFinishMessage());
			disableTintedAlertBox.setSelected(config.isDisableTintMessage());
			disableFirstOrderAlertBox.setSelected(config.isDisableFirstOrderMessage());

			// Any nonzero FTP mode shows as checked.
			secureSendBox.setSelected(config.getFtpMode() != 0);

			// The company name field is filled only when this background check finishes.
			submitTask(() -> validateCredentials(false));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Dialogs.showAlert(Alert.AlertType.WARNING, "ERROR", "Error de configuración", "Error al cargar los datos de configuración");
			return false;
		}
		return true;
	}

	/**
	 * Writes the typed user and password into the global configuration and saves the INI file
	 * without any login check. Returns whether the save succeeded.
	 */
	public final boolean saveCredentials()
	{
		AtlConfig config = ATLmanager.getConfig();
		config.setUserCode(userField.getText());
		config.setUserPass(passwordField.getText());

		if(!config.saveConfig(ATLmanager.iniFile()))
		{
			return false;
		}
		return true;
	}

	public final void setRightBoxHidden(boolean isRightBoxHidden)
	{
		// Affects only panes built by later createPane calls.
		this.rightBoxHidden = isRightBoxHidden;
	}

	public final boolean isCredentialsValid()
	{
		// Reflects the last finished validation, and false before any has run.
		return credentialsValid;
	}

	public final boolean isValidating()
	{
		// Set to true only by the VALIDAR button; the check started by loadSettings leaves it
		// unchanged.
		return validating;
	}

	@Override
	protected final void finalize() throws Throwable
	{
		// In debug mode, logs when the garbage collector finalizes this view.
		if(ATLmanager.debugMode)
		{
			System.out.println("Vista '" + AccountView.class.getSimpleName() + "' con ID " + getInstanceId() + " sin referencias");
			super.finalize();
		}
	}

	/**
	 * All controls stay null until createPane builds them.
	 */
	private TextField userField = null;
	private TextField passwordField = null;
	private TextField companyNameField = null;
	private Label statusLabel = null;
	private ImageView validateImage = null;
	private ProgressIndicator progressIndicator = null;
	private TextField folderField = null;
	private Button folderButton = null;
	private Spinner maintenanceSpinner = null;
	private CheckBox disableOrderAlertBox = null;
	private CheckBox disableDeleteAlertBox = null;
	private CheckBox disableTintedAlertBox = null;
	private CheckBox disableFirstOrderAlertBox = null;
	private CheckBox secureSendBox;
	private boolean rightBoxHidden = false;
	/**
	 * credentialsValid, validating and errorMessage are written by background validation and read
	 * on the FX thread.
	 */
	private boolean credentialsValid = false;
	private boolean validating = false;
	private String errorMessage = null;
}
