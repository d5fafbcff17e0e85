package com.app.templates;

import es.qualavex.ATLmanager.ATLmanager;

import com.fx.thumbnail.BrowserLauncher;
import com.fx.thumbnail.FxProgressDialog;
import com.ralrezo.Product;
import com.ralrezo.ProductOrder;
import com.download.FileUtils;
import com.download.XmlDocument;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker.State;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Callback;

public class OrdersView extends BaseView {
	
	private final static String[] COLUMN_TITLES = {"Nº de PEDIDO", "FECHA", "DESCRIPCIÓN", "REFERENCIA", "ESTADO", "ENVIAR", "FACTURA", "ACTIVIDAD"};
	
	private List completedOrderIds = null;							//Lista de los IDs de pedidos completados en servidor
	
	TableView ordersTable = null;									//Elemento tabla donde se muestran los pedidos
	private Button viewBillsButton = null;							//Botón para abrir página de Facturas en web
	Button sendButton = null;										//Botón iniciar/cancelar envío de pedidos
	private Button updateButton = null;								//Botón actualizar la tabla
	private Button selectAllButton = null;							//Botón que selecciona todos los pedidos en la tabla
	private Label pendingCountLabel = null;							//Etiqueta que cuenta los pedidos pendientes
	private Label sendRateLabel = null;								//Etiqueta que muestra la velocidad de envío del archivo
	private Label fileSendingLabel = null;							//Etiqueta con el nombre del archivo siendo enviado
	private Label sendErrorLabel = null;							//Elemento de error que muestra si se desconecta durante el envío
	private ProgressBar fileProgressBar = null;						//Barra de progreso del envío del archivo actual
	ProgressBar sendProgressBar = null;								//Barra de progreso del envío de todos los pedidos
	
	OrderTableService scrollLoadService = null;						//Servicio que carga los pedidos locales y descargados del servidor
	OrderSenderTask orderSenderTask = null;							//Tarea donde se envían los pedidos
    private Queue pendingOrders;									//Cola de pedidos pendientes
    ScrollBar scrollBar = null;										//Barra de scroll de la tabla, para carga de más pedidos
    private Label sendingProgressLabel = null;						//Etiqueta de progreso de envío de los pedidos en cola
	
    /* PROPIEDAD PARA CAMBIOS DEL ESTADO DE ENVÍO DE PEDIDOS */
	BooleanProperty sendingProperty = new SimpleBooleanProperty(false);
	
	/* PEDIDO VACÍO USADO EN TABLA COMO "CARGANDO" */
	private static final ProductOrder LOADING_ROW = new ProductOrder(0, null, null, null, "LoadingRow", null);
	
	/* LISTENER QUE ACTIVA/DESACTIVA BOTONES SEGÚN EL ESTADO DE LA TAREA DE ENVÍO */
	private ChangeListener stateListener = (obs, oldVal, newVal) -> sendingProperty.set((State) newVal == State.RUNNING);
	
	/* LISTENER QUE ACTUALIZA LA VELOCIDAD DE ENVÍO EN KIB/S */
	private ChangeListener rateListener = (obs, oldVal, newVal) -> {
		if (sendRateLabel != null) {
			// Example: 12.345 becomes "12.3", padded on the left to 6 characters, giving "  12.3
			// KiB/s". This keeps the label width steady.
			String value = String.format("%.1f", (Number)newVal);
			sendRateLabel.setText(String.format("%6s KiB/s", value));
		}
	};
	
	/* LISTENER QUE ACTUALIZA EL INDICADOR DE ESTADO DE PEDIDOS EN COLA EN LA ETIQUETA */
	private ChangeListener sentCountListener = (obs, oldVal, newVal) -> {
		if (sendingProgressLabel != null)
			sendingProgressLabel.setText("Enviando "+ newVal + "...");
	};
	
	/* LISTENER QUE ACTUALIZA EL INDICADOR DE PROGESO DE LA COLA DE PEDIDOS */
	private ChangeListener progressUpdateListener = (obs, oldVal, newVal) -> updateSendingProgress();
	
	/* LISTENER QUE ACTUALIZA LA BARRA INDICADORA DE PROGRESO DE ENVÍO DEL PEDIDO ACTUAL */
	private ChangeListener progressListener = (obs, oldVal, newVal) -> {
		if (fileProgressBar != null)
			fileProgressBar.setProgress(((Number) newVal).doubleValue());

		/* RECUPERA ELEMENTO DEL PEDIDO ACTUAL EN ENVÍO Y SI CAMBIA EL ESTADO, ACTUALIZA EL ESTADO EN LA TABLA */
		ProductOrder current;
		// This listener is attached only while a task is bound, so orderSenderTask is set here.
		// getCurrentOrder can be null between orders.
		if ((current = orderSenderTask.getCurrentOrder()) != null) {
			
			ProductOrder match;
			// The task's order and the table row can be different instances after a reload, so the
			// row is found by folder path. The status is copied only when it differs, so the table
			// is not refreshed on every progress tick.
			if ((match = findMatchingOrder(current)) != null && !match.getStatus().equals(current.getStatus())) {
				match.setStatus(current.getStatus());
				ordersTable.refresh();
			}
		}
		
		/* ACTUALIZA INDICADOR DE PROGRESO DE SERIE DE PEDIDOS */
		updateSendingProgress();
	};
	
	/* LISTENER QUE ACTUALIZA EL ESTADO DEL PEDIDO ACTUAL EN LA ETIQUETA DE INFO DE PEDIDOS */
	private ChangeListener messageListener = (obs, oldVal, newVal) -> {
		if (pendingCountLabel != null)
			pendingCountLabel.setText((String)newVal);
	};
	
	/* LISTENER QUE INDICA EL ESTADO DE ERROR DURANTE EL ENVÍO, EN CASO DE QUE HUBIERA */
	private ChangeListener errorListener = (obs, oldVal, newVal) -> {
		if (sendErrorLabel != null) {
			// An empty or blank status clears the label. Any other text is shown as an error that
			// is being retried.
			String message = ((String)newVal).trim().isEmpty() ? "" : "ERROR: "+(String)newVal+" - Reintentando...";
			sendErrorLabel.setText(message);
		}
	};
	
	private CartOpenListener cartListener;
	private CartClearListener cartRequestListener;
	private SenderRegisteredListener senderListener;
	
	/**
	 * Constructor por defecto de la vista con los datos del XML de los parámetros del sistema y la tarea
	 * de envío de pedidos a servidor
	 * 
	 * @param document		XML con los parámetros del sistema
	 * @param sender		Tarea que realiza el envío de pedidos ATL a servidor
	 * @see OrderSenderTask		Clase de tarea de envío de pedidos
	 */
	public OrdersView(XmlDocument document, OrderSenderTask sender, Queue pendingOrders) {
		super(document);
		// The sender is only stored here. bindSender dereferences fileSendingLabel, which
		// createPane builds, so the binding is left to onEnter.
		this.orderSenderTask = sender;
		this.pendingOrders = pendingOrders;
		if (ATLmanager.debugMode)
			System.out.println(">>Generada Vista OrdersView con ID " + this.getInstanceId());
	}
	
	/**
	 * Actualiza barra y etiqueta de progreso de la tarea de envío de pedidos
	 */
	private void updateSendingProgress() {
		double prog = orderSenderTask.getTotalProgress();
		int num = orderSenderTask.getOrderNumber();
		if (sendProgressBar != null)
			sendProgressBar.setProgress(prog);
		if (sendingProgressLabel != null) {
			// prog runs from 0 to 1. Example: order 3 with 0.425 shows "Enviando 3 (42.5 %)". Any
			// progress update also clears the error label.
			sendingProgressLabel.setText(String.format("Enviando %d (%.1f %%)", num, prog * 100));
		}
		if (sendErrorLabel != null)
			sendErrorLabel.setText("");
	}

	/**
	 * Vincula las propiedades de barras de progreso e indicadores con la tarea en ejecución para el envío
	 * de los pedidos a servidor. Se debe vincular cada vez que se genere una tarea de envío de pedidos
	 */
	private void bindSender(OrderSenderTask sender) {
		/* DESVINCULA EL ACTUAL, SI EXISTE */
		if (orderSenderTask != null) {
			// Every listener and callback is detached from the old task before the field is
			// replaced. Otherwise the old task would keep writing into the labels, and its
			// finished callback would call bindSender(null) over a newer task.
			orderSenderTask.stateProperty().removeListener(stateListener);
			fileSendingLabel.textProperty().unbind();
			orderSenderTask.progressProperty().removeListener(progressListener);
			orderSenderTask.messageProperty().removeListener(messageListener);
			orderSenderTask.statusProperty().removeListener(errorListener);
			orderSenderTask.fileProgressProperty().removeListener(rateListener);
			orderSenderTask.orderNumberProperty().removeListener(sentCountListener);
			orderSenderTask.totalProgressProperty().removeListener(progressUpdateListener);
			orderSenderTask.setStateListener(null);
			orderSenderTask.setSentListener(null);
			orderSenderTask.setFinishedListener(null);
		}
		orderSenderTask = sender;
		/* VINCULA PROPIEDADES E INDICADORES DEL NUEVO TAREA */
		if (orderSenderTask != null) {
			orderSenderTask.stateProperty().addListener(stateListener);
			fileSendingLabel.textProperty().bind(orderSenderTask.currentFileNameProperty());
			orderSenderTask.progressProperty().addListener(progressListener);
			orderSenderTask.messageProperty().addListener(messageListener);
			orderSenderTask.statusProperty().addListener(errorListener);
			orderSenderTask.fileProgressProperty().addListener(rateListener);
			orderSenderTask.orderNumberProperty().addListener(sentCountListener);
			orderSenderTask.totalProgressProperty().addListener(progressUpdateListener);
			
			// The callback sets the status on the task's instance right away. The table row is
			// updated inside Platform.runLater, so row changes and refresh happen on the FX
			// thread.
			orderSenderTask.setStateListener( (current, state) -> {
				current.setStatus(state);
				Platform.runLater( () -> {
					ProductOrder match;
					if ((match = findMatchingOrder(current)) != null) {
						if (match != current)			//Solo actualiza el estado si es una instancia distinta
							match.setStatus(state);
						ordersTable.refresh();
					}
				});
			});
			// The row is removed before getPreparingOrdersNum is called, so its old position does
			// not affect the count. The sent order is then placed as the first completed row.
			// Example: [cart, A, B, C1], and A is sent; the list becomes [cart, B, C1], the count
			// is 2, and A is inserted at index 2.
			orderSenderTask.setSentListener( (order, file) -> {
				Platform.runLater( () -> {
					if (completedOrderIds != null)
						completedOrderIds.add(Integer.toString(order.getOrderNumber()));
					ProductOrder row = findOrderInTable(order, file);
					if (ordersTable != null) {
						if (row != null)
							ordersTable.getItems().remove(row);
						// Obtiene el número de pedidos no completados para añadir el pedido enviado tras ellos
						ordersTable.getItems().add(getPreparingOrdersNum(), order);
						ordersTable.refresh();
					}
					// The info label is cleared after each order is sent.
					pendingCountLabel.setText("");
				});
			});
			// Order matters here: bindSender(null) must run before sendQueuedOrders, because
			// sendQueuedOrders only starts a new task while orderSenderTask is null. Orders queued
			// during the finished run are picked up at this point.
			orderSenderTask.setFinishedListener( () ->
				Platform.runLater( () -> {
					/* INDICA QUE NO HAY TAREA DE ENVÍO TRAS FINALIZAR */
					bindSender(null);
					/* SI QUEDAN PEDIDOS EN COLA EN ESTE MOMENTO, DEBE ENVIARLOS,
					 * POR LO QUE VUELVE A VINCULAR TAREA Y LA LANZA */
					sendQueuedOrders();
					/* SOLO SI LA VISTA SIGUE ABIERTA: canLeave ANULA EL SERVICIO Y onEnter RECARGA LA TABLA */
					if (scrollLoadService != null)
						reloadOrders();
				}));
			// A task that is rebound (for example from onEnter) may already be running. The
			// property takes its current state here instead of waiting for a state change.
			sendingProperty.set(orderSenderTask.getState() == State.RUNNING);
		}
		else
			sendingProperty.set(false);
		// The listener is told about every binding, including null when no task remains.
		if (senderListener != null)
			senderListener.onSenderRegistered(orderSenderTask);
	}
	
	/**
	 * Busca entre los pedidos en la tabla OrdersTable aquel que sea la misma instancia o coincida con la
	 * ruta de directorio del ejemplar de la clase ProductOrder que se le proporciona
	 * 
	 * @param order			Ejemplar de ProductOrder a buscar
	 * @return				Referencia al ejemplar del pedido en la tabla o null si no se encuentra
	 */
	private ProductOrder findMatchingOrder(ProductOrder order) {
		return findOrderInTable(order, order.getFolder());
	}
	
	/**
	 * Método sobrecargado que busca entre los pedidos en la tabla OrdersTable aquel que sea la misma
	 * instancia que el pedido o coincida con la referencia al directorio local que se le proporciona.
	 * La búsqueda se detiene en la fila de "cargando"
	 * 
	 * @param order			Ejemplar de ProductOrder a buscar
	 * @param folder		Ruta de directorio local del pedido
	 * @return				Referencia al ejemplar del pedido en la tabla o null si no se encuentra
	 */
	private ProductOrder findOrderInTable(ProductOrder order, File folder) {
		if (ordersTable != null) {
			for (Object o : ordersTable.getItems()) {
				ProductOrder row = (ProductOrder) o;
				// The loading row marks the end of real rows, so nothing after it is searched. A
				// row matches either by identity or by the absolute path of its folder. A null
				// folder argument can only match by identity.
				if (row == LOADING_ROW)
					return null;
				if (order == row)
					return order;
				File rowFold = row.getFolder();
				if (folder != null && folder.getAbsolutePath().equals(rowFold.getAbsolutePath()))
					return row;
			}
		}
		return null;
	}
	
	/**
	 * Cuenta los pedidos no completados (sin número de pedido) que hay al principio de la tabla, antes del
	 * primer pedido completado o de la fila de "cargando"
	 * 
	 * @return				Número de pedidos en preparación al principio de la tabla
	 */
	private int getPreparingOrdersNum() {
		if (ordersTable == null) {
			System.err.println("[OrdersView.getPreparingOrdersNum] La referencia a la tabla es null.");
			return 0;
		}
		int num = 0;
		for (Object o : ordersTable.getItems()) {
			ProductOrder ord = (ProductOrder) o;
			// Counting stops at the first row with an order number or at the loading row. Example:
			// [cart(0), P1(0), P2(0), C1(123), ...] gives 3. With an empty table the result is 0,
			// so the insert goes at the top.
			if (ord.getOrderNumber() > 0 || ord == LOADING_ROW)
				break;
			num++;
		}
		return num;
	}
	
	/**
	 * Cuando se muestra la pantalla, carga los datos de pedidos enviados, en preparacion y en borrador,
	 * activa la barra superior y vincula la tarea de cola de pedidos. Inicia también el servicio de carga
	 * progresivo de pedidos y el hilo para recuperar el indicador de scroll...
	 */
	@Override
	public final void onEnter() {
		fireTopBarUpdate(false, false, true, true, true, true);
		fireBottomButtonsShow(false, null, false, null, false, null, false, null);
		loadLocalOrders();
		// A new service is made on each entry because canLeave cancels the old one and sets the
		// field to null.
		scrollLoadService = new OrderTableService(ordersTable);
		if (!ATLmanager.getConfig().isOfflineMode()) {
			// The scroll lookup thread and the height listener run only online, where more orders
			// can be loaded from the server.
			ScrollBarLookupTask lookupTask = new ScrollBarLookupTask(this);
			Thread tLoadInit = new Thread(lookupTask);
			tLoadInit.setName("InfiniteScrollInit");
			tLoadInit.start();
			/* ESCUCHA LA ALTURA DE LA TABLA PARA AVISAR SI DEBE CARGAR MÁS PEDIDOS */
			ordersTable.heightProperty().addListener( (obs, oldVal, newVal) -> {
				if (scrollLoadService.getVisibleRowCount() >= ordersTable.getItems().size()) {
					if (scrollLoadService.getState() == State.READY)
						scrollLoadService.start();
				}
			});
		}
		// The existing task is rebound so that the labels built for this pane follow it. Queued
		// orders are then sent only if no task is left.
		if (orderSenderTask != null)
			bindSender(orderSenderTask);
		sendQueuedOrders();
	}
	
	/**
	 * Comprueba si hay una tarea de envío de pedidos activa. Si no la hay (orderSenderTask == null), recupera
	 * la lista de todos los pedidos en cola y si hay algún pedido, ejecuta una tarea que los envía
	 */
	private void sendQueuedOrders() {
		// Queued orders are drained only while no task exists. Otherwise they wait until the
		// finished callback calls this again. poll() is still checked for null after isEmpty().
		if (orderSenderTask == null) {
			List orders = new ArrayList();
			while (!pendingOrders.isEmpty()) {
				ProductOrder order;
				if ((order = (ProductOrder)pendingOrders.poll()) != null)
					orders.add(order);
			}
			if (!orders.isEmpty())
				sendOrders(orders);
		}
	}
	
	/**
	 * Al cerrar la pantalla para ir a otra cancela el servicio de scroll y vacía la lista de pedidos
	 * 
	 * @return			TRUE siempre... para permitir cambiar a otra vista y salir de esta
	 */
	@Override
	public final boolean canLeave(boolean selected) {
		// Setting the service to null marks the view as closed. The finished callback tests this
		// field before reloading the table.
		if (scrollLoadService != null)
			scrollLoadService.cancel();
		scrollLoadService = null;
		if (ordersTable != null)
			ordersTable.getItems().clear();
		return true;
	}

	/**
	 * Crea y devuelve el Panel Activo de la vista y su contenido
	 * 
	 * @return	Referencia al panel activo de la vista
	 */
	@Override
	public final Pane createPane() {

		final BorderPane root;
		root = new BorderPane();
		root.setId("main-orders-pane");
		
		ordersTable = new TableView();
		ordersTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);	
		
		/* PRIMERA COMLUMNA: NÚMERO DE PEDIDO */
		TableColumn orderNumberCol = new TableColumn(COLUMN_TITLES[0]);
		orderNumberCol.setSortable(false);
		orderNumberCol.getStyleClass().add("first-column");
		// The seven width fractions add up to 1.0, so together the columns fill the table width
		// minus 23 px. Change one fraction and rebalance the others. Example: a 1023 px table
		// gives 1000 px, split as 100, 120, 260, 260, 120, 60 and 80.
		orderNumberCol.prefWidthProperty().bind(ordersTable.widthProperty().subtract(23).multiply(0.1));
		orderNumberCol.setCellValueFactory((cellData) -> {
			return new ReadOnlyObjectWrapper((ProductOrder)((TableColumn.CellDataFeatures)cellData).getValue());
		});
		orderNumberCol.setCellFactory((col) -> {
			return new OrderNumberCell(this);
		});
		ordersTable.getColumns().add(orderNumberCol);
		
		/* SEGUNDA COLUMNA: FECHA */
		TableColumn dateCol = new TableColumn(COLUMN_TITLES[1]);
		dateCol.setSortable(false);
		dateCol.prefWidthProperty().bind(ordersTable.widthProperty().subtract(23).multiply(0.12));
		dateCol.setCellValueFactory((cellData) -> {
			Date fec = ((ProductOrder)((TableColumn.CellDataFeatures)cellData).getValue()).getOrderDate();
			String result;
			// The loading row is checked first because it has no date. After that: no date gives
			// "Sin Fecha", an unsent order (number <= 0) gives "Pendiente de envío", and anything
			// else gets the formatted date.
			if (((ProductOrder)((TableColumn.CellDataFeatures)cellData).getValue()).getStatus().equals("LoadingRow"))
				result = "";
			else if (fec == null)
				result = "Sin Fecha";
			else if (((ProductOrder)((TableColumn.CellDataFeatures)cellData).getValue()).getOrderNumber() <= 0)
				result = "Pendiente de envío";
			else {
				// A new SimpleDateFormat is made for each cell because instances are not
				// thread-safe.
				SimpleDateFormat formatFec = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				result = formatFec.format(fec);
			}
			return new ReadOnlyStringWrapper(result);
		});
		ordersTable.getColumns().add(dateCol);
		
		/* TERCERA COLUMNA: DESCRIPCIÓN */
		TableColumn descriptionCol = new TableColumn(COLUMN_TITLES[2]);
		descriptionCol.setSortable(false);
		descriptionCol.prefWidthProperty().bind(ordersTable.widthProperty().subtract(23).multiply(0.26));
		Callback descriptionValueFactory = (cellData) -> {
			return new ReadOnlyObjectWrapper((ProductOrder)((TableColumn.CellDataFeatures)cellData).getValue());
		};
		descriptionCol.setCellValueFactory(descriptionValueFactory);
		Callback descriptionCellFactory = (col) -> {
			return new OrderIdCell(this);
		};
		descriptionCol.setCellFactory(descriptionCellFactory);
		ordersTable.getColumns().add(descriptionCol);
		
		/* CUARTA COLUMNA: REFERENCIA O CÓDIGO */
		TableColumn referencesCol = new TableColumn(COLUMN_TITLES[3]);
		referencesCol.setSortable(false);
		referencesCol.prefWidthProperty().bind(ordersTable.widthProperty().subtract(23).multiply(0.26));
		referencesCol.setCellValueFactory((cellData) -> {
			return new ReadOnlyObjectWrapper((ProductOrder)((TableColumn.CellDataFeatures)cellData).getValue());
		});
		referencesCol.setCellFactory((col) -> {
			return new ReferenceCell(this);
		});
		ordersTable.getColumns().add(referencesCol);
		
		/* QUINTA COLUMNA: ESTADO */
		TableColumn statusCol = new TableColumn(COLUMN_TITLES[4]);
		statusCol.setSortable(false);
		statusCol.prefWidthProperty().bind(ordersTable.widthProperty().subtract(23).multiply(0.12));
		Callback statusValueFactory = (cellData) -> {
			return new ReadOnlyObjectWrapper((ProductOrder)((TableColumn.CellDataFeatures)cellData).getValue());
		};
		statusCol.setCellValueFactory(statusValueFactory);
		Callback statusCellFactory = (col) -> {
			return new ProgressBarCell(this);
		};
		statusCol.setCellFactory(statusCellFactory);
		ordersTable.getColumns().add(statusCol);
		
		/* SEXTA COLUMNA: CASILLA DE ENVIAR */
		TableColumn sendCol = new TableColumn(COLUMN_TITLES[5]);
		sendCol.setSortable(false);
		sendCol.prefWidthProperty().bind(ordersTable.widthProperty().subtract(23).multiply(0.06));
		Callback sendValueFactory = (cellData) -> {
			return new ReadOnlyObjectWrapper((ProductOrder)((TableColumn.CellDataFeatures)cellData).getValue());
		};
		sendCol.setCellValueFactory(sendValueFactory);
		Callback sendCellFactory = (col) -> {
			return new CheckCell(this);
		};
		sendCol.setCellFactory(sendCellFactory);
		ordersTable.getColumns().add(sendCol);
		
		/* SÉPTIMA COLUMNA: BOTONES DE ACTIVIDAD */		
		TableColumn actionsCol = new TableColumn(COLUMN_TITLES[7]);
		actionsCol.getStyleClass().add("last-column");
		actionsCol.setSortable(false);
		actionsCol.prefWidthProperty().bind(ordersTable.widthProperty().subtract(23).multiply(0.08));
		actionsCol.setCellValueFactory((cellData) -> {
			return new ReadOnlyObjectWrapper((ProductOrder)((TableColumn.CellDataFeatures)cellData).getValue());
		});
		actionsCol.setCellFactory((col) -> {
			return createCellButtons();
		});
		ordersTable.getColumns().add(actionsCol);				
		
		root.setCenter(ordersTable);
		
		HBox topMenuBox = new HBox();
		topMenuBox.setId("top-menu-box");
		
		VBox topLeftBox = new VBox();
		topLeftBox.setId("top-left-box");
		
		Label viewTitleLabel = new Label("HISTORIAL DE PEDIDOS");
		viewTitleLabel.setId("view-title-label");
		
		updateButton = new Button("actualizar tabla");
		updateButton.setId("update-tab-button");
		
		topLeftBox.getChildren().addAll(viewTitleLabel, updateButton);
		
		HBox topRightBox = new HBox();
		topRightBox.setId("top-right-box");
		HBox.setHgrow(topRightBox, Priority.ALWAYS);
		topRightBox.setAlignment(Pos.TOP_RIGHT);
		
		VBox sendInfoBox = new VBox();
		sendInfoBox.setAlignment(Pos.TOP_CENTER);
		sendInfoBox.setId("send-info-box");
		
		fileSendingLabel = new Label("Enviando ficheros...");
		fileSendingLabel.setId("file-sending-label");
		fileSendingLabel.visibleProperty().bind(sendingProperty);
		
		HBox fileProgressBox = new HBox();
		fileProgressBox.setId("file-progress-box");
		
		fileProgressBar = new ProgressBar(0.38);
		fileProgressBar.getStyleClass().add("file-progress-bar");
		fileProgressBar.visibleProperty().bind(sendingProperty);
		
		HBox fileSendingRateBox = new HBox();
		fileSendingRateBox.setId("file-sending-rate-box");
		
		// This is placeholder text until the first rate update. "%-7s" pads "0.0" to 7 characters
		// on the right.
		sendRateLabel = new Label(String.format("%-7s%s", "0.0", "KBPS"));
		sendRateLabel.setId("file-sending-rate");
		sendRateLabel.visibleProperty().bind(sendingProperty);
		
		fileSendingRateBox.getChildren().add(sendRateLabel);
		
		fileProgressBox.getChildren().addAll(fileProgressBar, fileSendingRateBox);
		
		pendingCountLabel = new Label("INFO PEDIDOS");
		pendingCountLabel.setId("sending-state-label");
		
		sendingProgressLabel = new Label("Enviando...");
		sendingProgressLabel.setId("sending-progress-label");
		sendingProgressLabel.visibleProperty().bind(sendingProperty);
		
		sendInfoBox.getChildren().addAll(fileSendingLabel, fileProgressBox, pendingCountLabel, sendingProgressLabel);
		
		HBox topButtonsBox = new HBox();
		topButtonsBox.setId("top-buttons-box");
		
		selectAllButton = new Button("Seleccionar todo");
		selectAllButton.setId("select-all-button");
		selectAllButton.getStyleClass().add("top-menu-button");
		selectAllButton.setContentDisplay(ContentDisplay.TOP);
		
		sendButton = new Button();
		sendButton.getStyleClass().add("top-menu-button");
		sendButton.setContentDisplay(ContentDisplay.TOP);
		// The text is set from the sending state at build time. Later changes go through
		// refreshSendButton.
		if (sendingProperty.getValue()) {
			sendButton.setText(getStopSendLabel());
			sendButton.setId("send-stop-button");
		}
		else {
			sendButton.setText(getStartSendLabel());
			sendButton.setId("send-start-button");
		}
		
		viewBillsButton = new Button("Ver facturas");
		viewBillsButton.setId("open-bills-button");
		viewBillsButton.getStyleClass().add("top-menu-button");
		viewBillsButton.setContentDisplay(ContentDisplay.TOP);
		
		topButtonsBox.getChildren().addAll(selectAllButton, sendButton, viewBillsButton);
		
		topRightBox.getChildren().addAll(sendInfoBox, topButtonsBox);
		
		topMenuBox.getChildren().addAll(topLeftBox, topRightBox);
		
		sendErrorLabel = new Label("");
		sendErrorLabel.setId("sending-error-label");
		
		VBox topContainer = new VBox();
		topContainer.setAlignment(Pos.TOP_CENTER);
		topContainer.getChildren().addAll(topMenuBox, sendErrorLabel);
		
		root.setTop(topContainer);
		
		viewBillsButton.setOnAction((event) -> {
			try {
				String host;
				// A null host means no server was picked, and the user gets an alert instead.
				if ((host = ATLmanager.getConfig().pickServer("info/login.php")) != null) {
					URL alternative = new URL("http://"+ host + "/info/login.php"
							+ "?u=" + ATLmanager.getConfig().getUserCode()
							+ "&p=" + ATLmanager.getConfig().getUserPass());
					BrowserLauncher.open(alternative.toString());
				} else
					showAlert("Error al conectar con servidor", "Se ha producido un error al intentar contactar con el servidor.\nInténtelo más tarde o contacte con el servicio técnico.");
			} catch (MalformedURLException ex) {
				System.err.println("[OrdersView] Error al generar URL a la página web de consulta de facturas");
			} catch (Exception ex) {
				System.err.println("[OrdersView] Error al abrir navegador web por defecto para mostrar facturas");
			}
		} );
		
		sendButton.setOnAction((event) -> {
			// The same button cancels a running task or starts a new one. With nothing checked,
			// only an alert is shown.
			if (orderSenderTask != null && orderSenderTask.isRunning()) {
				orderSenderTask.cancel();
				sendErrorLabel.setText("");
			}
			else {
				List selectedOrders = new ArrayList();
				// Only check boxes that currently exist as cell nodes are found by lookupAll. Each
				// one must carry its ProductOrder as user data.
				Set boxes = ordersTable.lookupAll(".table-check-box");
				for (Iterator it = boxes.iterator(); it.hasNext();) {
					Node cb = (Node) it.next();
					if (((CheckBox) cb).isSelected())
						selectedOrders.add((ProductOrder) ((CheckBox) cb).getUserData());
				}
				if (selectedOrders.size() == 0)
					showAlert("Ningun pedido para enviar", "Selecciona los pedidos que quieras enviar marcando la "
						+ "casilla correspondiente.\nSi no hay ninguna casilla en la columna ENVIAR, el pedido no se puede"
						+ " enviar o ya se ha enviado.");
				else
					sendOrders(selectedOrders);
			}
		} );
		
		updateButton.setOnAction((event) -> {
			reloadOrders();
		});
		
		selectAllButton.setOnAction((event) -> {
			Set boxes = ordersTable.lookupAll(".table-check-box");
			for (Iterator it = boxes.iterator(); it.hasNext();) {
				Node cb = (Node) it.next();
				((CheckBox) cb).setSelected(true);
			}
		} );
		
		// Reloading clears the table that the sender's row matching depends on, so the update
		// button stays disabled while sending.
		updateButton.disableProperty().bind(sendingProperty);
		
		// When sending stops, the pending count is recalculated, and the send button text is
		// always updated.
		sendingProperty.addListener( (obs, oldVal, newVal) -> {
			if (!(boolean)newVal)
				refreshPendingCount();
			refreshSendButton();
		} );
		
		refreshSendButton();
		refreshPendingCount();
		// The button is explicitly enabled here only when not in offline mode.
		if (!ATLmanager.getConfig().isOfflineMode())
			sendButton.setDisable(false);
		
		return root;
	}
	
	@Override
	public final String getPageName() {
		return "OrdersView";
	}
	
	/**
	 * Genera un contenedor automático de botones de actividad para cada fila de la tabla. Al generarlos les
	 * da elementos gráficos (íconos adecuados), tooltips y eventos de acción... Incluye
	 * un contenedor de tipo Action Cell para disponer los botones en una barra de navegación
	 * 
	 * @return	Referencia a contenedor Action Cell de los botones de actividad
	 */
	private TableCell createCellButtons() {
		
			/* VER DETALLES DEL PEDIDO */
		final Button detailsButton = new Button("Ver");
		detailsButton.setTooltip(new Tooltip("Ver detalles del pedido"));
		detailsButton.setId("see-cell-button");
		detailsButton.getStyleClass().add("cell-button");
		
			/* CONFIRMAR PEDIDO */
		final Button confirmButton = new Button("Confirmar");
		confirmButton.setTooltip(new Tooltip("Confirmar pedido"));
		confirmButton.setId("confirm-cell-button");
		confirmButton.getStyleClass().add("cell-button");
		
			/* EDITAR (MODIFICAR PEDIDO) */
		final Button editButton = new Button("Editar");
		editButton.setTooltip(new Tooltip("Modificar pedido"));
		editButton.setId("edit-cell-button");
		editButton.getStyleClass().add("cell-button");
		
			/* REALIZAR COPIA DE PEDIDO */
		final Button copyButton = new Button("Copiar");
		copyButton.setTooltip(new Tooltip("Relizar copia del pedido"));
		copyButton.setId("copy-cell-button");
		copyButton.getStyleClass().add("cell-button");
		
			/* ELIMINAR PEDIDO */
		final Button removeButton = new Button("X");
		removeButton.setTooltip(new Tooltip("Eliminar pedido"));
		removeButton.setId("delete-cell-button");
		removeButton.getStyleClass().add("cell-button");
		
			/* VER MÁS DETALLES (TRACKING) DEL PEDIDO */
		final Button trackButton = new Button("TRACKING");
		trackButton.setTooltip(new Tooltip("Seguimiento del pedido"));
		trackButton.setId("see-cell-button");
		trackButton.getStyleClass().add("cell-button");
		
		// try-with-resources skips closing a null stream. A missing image keeps the button's text
		// caption, and an existing image replaces it.
		try (InputStream detailsImageStream = OrdersView.class.getResourceAsStream("/com/digitalatl/atlmanager/img/Open-Order-Grey-XS.png"); 
				InputStream copyImageStream = OrdersView.class.getResourceAsStream("/com/digitalatl/atlmanager/img/Orders-Copy-Grey-XS.png");
				InputStream editImageStream = OrdersView.class.getResourceAsStream("/com/digitalatl/atlmanager/img/Orders-Edit-Grey-XS.png");
				InputStream removeImageStream = OrdersView.class.getResourceAsStream("/com/digitalatl/atlmanager/img/Orders-Remove-Grey-XS.png");
				InputStream trackImageStream = OrdersView.class.getResourceAsStream("/com/digitalatl/atlmanager/img/Orders-Tracking-Black-XS.png");
				InputStream confirmImageStream = OrdersView.class.getResourceAsStream("/com/digitalatl/atlmanager/img/Orders-Bill-Grey-XS.png")) {
			if (detailsImageStream != null) {
				detailsButton.setGraphic(new ImageView(new Image(detailsImageStream)));
				detailsButton.setText("");
			}
			if (editImageStream != null) {
				editButton.setGraphic(new ImageView(new Image(editImageStream)));
				editButton.setText("");
			}
			if (copyImageStream != null) {
				copyButton.setGraphic(new ImageView(new Image(copyImageStream)));
				copyButton.setText("");
			}
			if (removeImageStream != null) {
				removeButton.setGraphic(new ImageView(new Image(removeImageStream)));
				removeButton.setText("");
			}
			if (trackImageStream != null) {
				trackButton.setGraphic(new ImageView(new Image(trackImageStream)));
				trackButton.setText("");
			}
			if (confirmImageStream != null) {
				confirmButton.setGraphic(new ImageView(new Image(confirmImageStream)));
				confirmButton.setText("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Every row action is disabled while a send is running.
		detailsButton.disableProperty().bind(sendingProperty);
		editButton.disableProperty().bind(sendingProperty);
		copyButton.disableProperty().bind(sendingProperty);
		removeButton.disableProperty().bind(sendingProperty);
		trackButton.disableProperty().bind(sendingProperty);
		confirmButton.disableProperty().bind(sendingProperty);
		
		final ActionsCell actionsCell;
		actionsCell = new ActionsCell(this, confirmButton, detailsButton, trackButton, editButton, copyButton, removeButton);
		
		detailsButton.setOnAction((event) -> {
			ProductOrder order = actionsCell.getItem();
			ProductOrder acceso = null;
			/* ASEGURARSE DE QUE EL DIRECTORIO EXISTE O RE-DESCARGAR FICHEROS DE SERVIDOR */
			File orderFolder;
			File billFile = null;
			boolean folderMissing = false;
			String errorText = null;
			final Stage wtStage = Dialogs.showProgress("Descargando datos del servidor. Espere, por favor...");
			wtStage.show();
			try {
				orderFolder = ATLmanager.getConfig().getOrderFolder(order);
				// A missing folder or a missing <number>.lac makes the order files download again,
				// then the completed folder's "svr-<number>" copy is read. Example: order 1234 is
				// read from svr-1234/1234.lac.
				File fOut = new File(orderFolder, order.getOrderNumber() + ".lac");
				if (orderFolder == null || !fOut.exists())
					folderMissing = true;
				if (folderMissing) {
					//Descargar archivos del pedido de servidor y apuntar a la carpeta de pedidos completados
					if (downloadOrderFiles(order.getOrderNumber()))
						orderFolder = new File(ATLmanager.getConfig().getCompletedFolder(), 
								("svr-" + order.getOrderNumber()));
					else {
						errorText = "No se ha podido descargar ficheros del pedido " + order.getOrderNumber()
								+ " del servidor, no se pueden mostrar los detalles";
						return;
					}
				}
				acceso = new ProductOrder(model);
				acceso.setOrderNumber(order.getOrderNumber());
				acceso.setOrderDate(order.getOrderDate());
				acceso.setDescription(order.getDescription());
				acceso.setFolder(orderFolder);
				File targetFile = new File(orderFolder, order.getOrderNumber() + ".lac");
				if (!acceso.loadOrder(new File(orderFolder, targetFile.getName()))) {
					System.err.println("[OrdersView.openOrder] Error al cargar archivo LAC: " + targetFile.getAbsolutePath());
					errorText = "Error al cargar pedido "+ order.getOrderNumber();
					return;
				}
				billFile = new File(orderFolder, "billing.xml");
			} catch (Exception e) {
				e.printStackTrace();
			} finally{
				// The progress window closes, and any error alert is shown, on every path,
				// including the early returns. Those returns also skip opening the cart window
				// below.
				wtStage.close();
				if (errorText != null)
					showAlert("Error", errorText);
			}
			CartView openCart = new CartView(model);
			openCart.setOrder(acceso);
			openCart.setBillingFile(billFile);
			openCart.setViewOnly(true);
			openCart.showWindow(ordersTable.getScene().getWindow());
		});
		
		editButton.setOnAction((event) -> {
			ProductOrder order = actionsCell.getItem();
			if (cartListener != null)
				cartListener.onCartOpen(order);
		});
		
		removeButton.setOnAction((event) -> {
			// The row to delete comes from the cell index and is removed by that index.
			int celdaActual = actionsCell.getIndex();
			ProductOrder order = (ProductOrder)ordersTable.getItems().get(celdaActual);
			boolean borrado = true;
			int orderNum = order.getOrderNumber();
			/* PREGUNTAR CONFIRMACIÓN PARA BORRADO DEL PEDIDO */
			Optional<ButtonType> result = Dialogs.showAlert(Alert.AlertType.CONFIRMATION, "Confirmar borrado",
					(orderNum > 0) ? "Pedido " + orderNum : "Pedido no enviado",
					"Se borrarán todos los datos del pedido. Esta acción no puede deshacerse.\n¿Quieres continuar?");
			if (result.isPresent() && result.get().getButtonData() != ButtonBar.ButtonData.NO) {
				/* BORRAR CARPETA LOCAL DEL PEDIDO */
				//La carpeta y fichero actual para el pedido en carrito no debe borrarse...
				boolean deleteFolder = true;
				if (order.getStatus().equals("En carrito"))
					deleteFolder = false;
				File folder;
				if ((folder = ATLmanager.getConfig().getOrderFolder(order)) == null) {
					System.err.println("[OrdersView.deleteOrder] No existe la carpeta local del pedido " + orderNum
							+ " (" + order.getDescription() +")");
				}
				else if (!FileUtils.deleteFolder(folder, deleteFolder)) {
					System.err.println("[OrdersView.deleteOrder] No se ha podido borrar la carpeta: " + folder.getAbsolutePath());
					borrado = false;
				}
				if (borrado) {
					if (order.getStatus().equals("En carrito")) {
						if(cartRequestListener != null)
							cartRequestListener.clearCartRequest();
					}
					/* BORRAR REGISTRO DE LA TABLA */
					ordersTable.getItems().remove(celdaActual);
					/* GESTIONAR CASO EN QUE SE ESTÉ BORRANDO UN PEDIDO COMPLETADO (CON ID) */
					if (orderNum > 0) {
						System.out.println("Pedido completado borrado");
						if (completedOrderIds != null)
							completedOrderIds.remove(Integer.toString(order.getOrderNumber()));
						ordersTable.getItems().add(celdaActual, order);
						if (!ATLmanager.getConfig().isDisableFinishMessage()) {
							Alert infoMsg = FxProgressDialog.buildAlert(Alert.AlertType.INFORMATION, "Eliminar pedido",
									"Pedido local eliminado", "Recuerda que esta acción solo afecta a los pedidos"
									+ " almacenados localmente en tu equipo. Para cancelar un pedido que ya ha"
									+ " sido enviado debes contactar con el laboratorio.",
									Arrays.asList(new ButtonType(" OK ", ButtonBar.ButtonData.OK_DONE)),
									(Boolean resp) -> Dialogs.savePreference("DISABLE_FINISH_MESSAGE", resp),
									"No volver a mostrar", dialogStyleSheet, null, ATLmanager.primaryStage);
							infoMsg.showAndWait();
						}
					}
					/* RECARGAR LA TABLA */
					reloadOrders();
					refreshPendingCount();
				}
			}
			if (!borrado)
				showAlert("Fallo al intentar borrar pedido", "Se ha producido un error al intentar borrar los archivos"
						+ " locales del pedido.");
		});
		
		copyButton.setOnAction((event) -> {
			int index = actionsCell.getIndex();
			boolean copied = false;
			FxProgressDialog copyProgress = new FxProgressDialog(getPane().getScene().getWindow(), "Copiando pedido");
			CopyOrderTask copyTask = new CopyOrderTask(this, index);
			copyProgress.show(copyTask, true);
			// The task value is read right after show. A null value counts as a failed copy.
			if (copyTask.getValue() != null && copyTask.getValue()) {
				// This uses the same counting rule as getPreparingOrdersNum. When the cart holds a
				// .lac file, the cart row stays at index 0 and one row fewer is removed. Example:
				// [cart, P1, P2, C1] gives idx 3, then ofsCart 1 and idx 2, so P1 and P2 are
				// removed and the cart stays.
				int idx = 0;
				copied = true;
				File preparingPath = ATLmanager.getConfig().getPreparingFolder();
				String[] orderFolders = preparingPath.list();
				for (Object itm : ordersTable.getItems()) {
					ProductOrder ord = (ProductOrder) itm;
					if (ord.getOrderNumber() > 0 || ord == LOADING_ROW)
						break;
					idx++;
				}
				String[] cartOrders;
				int ofsCart = 0;
				if (((cartOrders = ATLmanager.getConfig().getCartFolder().list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.endsWith(".lac");
					}
				})).length > 0)) {
					ofsCart = 1;
					idx -= 1;
				}
				for (int i = 0; i < idx; i++) { // Borra solamente los pedidos no completados
					ordersTable.getItems().remove(0 + ofsCart);
				}
				// Each reloaded order is inserted at the same index, ofsCart. The rows therefore
				// end up in the reverse of the order that list() returned.
				for (String s : orderFolders) {
					File actLacFile;
					if ((actLacFile = FileUtils.findNewestFile(new File(preparingPath, s),
							"(?i).*\\.lac")) != null){
						ProductOrder order = new ProductOrder(model);
						if (!order.loadOrder(actLacFile)) {
							System.err.println("Fallo al cargar pedido local " + s);
							continue;
						}
						order.setStatus("Pendiente de envío");
						if (!ordersTable.getItems().contains(order)) {
							/* AÑADE EL PEDIDO AL PRINCIPIO DE LA TABLA, TRAS EL CARRITO SI LO HAY */
							ordersTable.getItems().add(ofsCart, order);
						}
					} else
						System.err.println( "[OrdersView.refreshLocalOrders] Carpeta 'preparing' sin archivo LAC: " + s);
				}
				ordersTable.refresh();
				ordersTable.getSelectionModel().selectFirst();
				refreshPendingCount();
			} else{
				copied = false;
				System.err.println("Error al copiar pedido");
			}
			if (!copied)
				showAlert("Fallo al intentar copiar pedido", "Se ha producido un error al intentar realizar una copia"
						+ " del pedido en la carpeta local");
		});
		
		trackButton.setOnAction((event) -> {
			ProductOrder order = actionsCell.getItem();
			try {
				String trackingUrl;
				// A null or blank tracking URL falls back to a fixed base. The tracking ID is
				// appended with no separator.
				if ((trackingUrl = order.getTrackingUrl()) == null || trackingUrl.trim().length() == 0)
					trackingUrl = "http://parcelsapp.com/es/tracking/";
				URL input = new URL(trackingUrl + order.getTrackingId());
				BrowserLauncher.open(input.toURI().toString());
				} catch (Exception err) {
					err.printStackTrace();
			}
		} );
		
		confirmButton.setOnAction((event) -> {
			ProductOrder order = actionsCell.getItem();
			// Confirmation opens only for orders that have a local folder. A closed summary
			// reloads the table.
			if (order.getFolder() != null) {
				SummaryView summary = new SummaryView(model);
				summary.setTitle("Confirmación Pedido");
				summary.setParent(this);
				summary.setOrder(order);
				summary.show(ordersTable.getScene().getWindow());
				summary.setListener( (closed) -> {
					if (closed)
						reloadOrders();
				});
			}
		});
		
		return actionsCell;
	}
	
	private void refreshSendButton() {
		if (sendButton == null)
			return;
		// The button update is posted to the FX thread. It does nothing before createPane has
		// built the button.
		Platform.runLater(new SendButtonUpdater(this));
	}

	/**
	 * Crea una tarea de envío para los pedidos indicados, la vincula a la vista y la lanza en un hilo
	 * en segundo plano
	 * 
	 * @param selectedOrders			Lista de pedidos que se deben enviar al servidor
	 */
	private void sendOrders(List selectedOrders) {
		
		// The task is bound before its thread starts, so no property change is missed. A daemon
		// thread does not keep the JVM alive on exit.
		OrderSenderTask sender = new OrderSenderTask(selectedOrders);
		bindSender(sender);
		Thread th = new Thread(sender);
		th.setName("OrdersSenderTask");
		th.setDaemon(true);
		th.start();
	}

	/**
	 * Reconstruye la tabla de pedidos: si el servicio de carga progresiva está listo (reseteándolo si ya
	 * había terminado), vacía la tabla, vuelve a cargar los pedidos locales y relanza el servicio de carga
	 * 
	 * @see #loadLocalOrders()			Inserta todos los pedidos de carpetas locales
	 */
	private void reloadOrders() {
		
		/* ASEGURAR QUE EL SERVICIO DE SCROLL ESTÉ LISTO, RESETEÁNDOLO */
		if (scrollLoadService.getState() == State.SUCCEEDED || scrollLoadService.getState() == State.FAILED)
			scrollLoadService.reset();
		/* RELANZAR EL SERVICIO, SI ESTÁ LISTO */
		if (scrollLoadService.getState() == State.READY) {
			// The reload happens only when the service is READY. A SUCCEEDED or FAILED service is
			// reset first. A running or CANCELLED service is left alone, and the call then changes
			// nothing. The offset is reset so that paging starts again from the first page.
			ordersTable.getItems().clear();
			loadLocalOrders();
			ordersTable.refresh();
			scrollLoadService.resetOffset();
			scrollLoadService.start();
		}
	}

	/**
	 * Busca las carpetas locales de pedidos y añade los resultados a la tabla... Se ejecuta cada vez que se
	 * carga la vista.
	 * 
	 * @see #reloadOrders()				Vacía la tabla y vuelve a cargar los pedidos
	 */
	private void loadLocalOrders() {

		/* AÑADIR CARRITO DE COMPRA, SI EXISTE */
		File currentPath = ATLmanager.getConfig().getCartFolder();
		// The load order sets the table order: the cart first, then the preparing folders with
		// names in descending order, then the completed IDs. The counting and insert logic
		// elsewhere relies on this prefix.
		File actLacFile;
		if ((actLacFile = FileUtils.findNewestFile(currentPath, "(?i).*\\.lac")) != null) {
			ProductOrder order = new ProductOrder(model);
			order.setFolder(currentPath);
			if (order.loadOrder(actLacFile)) {
				order.setStatus("En carrito");
				ordersTable.getItems().add(order);
			} else
				System.err.println("[OrdersView.loadLocalOrders] Error al cargar fichero LAC de pedido en carrito ("
							+ actLacFile.getAbsolutePath() + ")");
		}
		/* AÑADIR PEDIDOS EN PREPARACIÓN, REUTILIZANDO LOS QUE ESTÉN EN LA TAREA DE ENVÍO */
		File preparingPath = ATLmanager.getConfig().getPreparingFolder();
		List selOrders = null;
		if (orderSenderTask != null)
			selOrders = orderSenderTask.getOrders();
		if (preparingPath.exists()) {
			String[] orderFolders = preparingPath.list();
			List sortingFolders = Arrays.asList(orderFolders);
			// Arrays.asList is backed by the array, so sorting and reversing happen in place.
			// Example: "b", "c", "a" becomes c, b, a.
			Collections.sort(sortingFolders);
			Collections.reverse(sortingFolders);				//Invertido...
			for (Object itm : sortingFolders) {
				ProductOrder order = null;
				// A folder that the current send task already holds reuses the task's own
				// instance. Progress and status changes then land on the same object the table
				// shows, instead of on a fresh copy read from disk that shows "Pendiente de
				// envío".
				if (selOrders != null) {
					for (Object obj : selOrders) {
						if (((ProductOrder)obj).getFolder().getName().equals((String)itm)) {
							order = (ProductOrder) obj;
							break;
						}
					}
				}
				if (order == null && (actLacFile = FileUtils.findNewestFile(new File(preparingPath, (String)itm),
												"(?i).*\\.lac")) != null && actLacFile.exists()) {
					order = new ProductOrder(model);
					order.setFolder(new File(preparingPath, (String)itm));
					order.setStatus("Pendiente de envío");
					if (!order.loadOrder(actLacFile)) {
						System.err.println("[OrdersView.loadLocalOrders] Fallo al cargar pedido local " + (String)itm);
						order = null;
					}
					// A preparing order that already has a number asks the server for its status.
					// A null answer or "No recibido" keeps "Pendiente de envío".
					if (order != null && order.getOrderNumber() > 0)
					{
						/* SI EL PEDIDO YA TIENE NÚMERO, CONSULTA SU ESTADO EN EL SERVIDOR */
						String currentStatus = fetchStatusName(order);
						if (currentStatus != null && !currentStatus.equals("No recibido"))
							order.setStatus(currentStatus);
					}
				}
				if (order != null)
					ordersTable.getItems().add(order);
			}
		} else {
			if (!preparingPath.mkdirs()) {
				System.err.println("[OrdersView.loadLocalOrders] No se ha podido crear la carpeta de pedidos en preparación: "
						+ preparingPath.getAbsolutePath());
			}
		}
		
		/* INICIA LA LISTA CON LOS NOMBRES DE CARPETAS DE PEDIDOS YA COMPLETADOS PARA BUSCAR COINCIDENCIAS */
		File serverPath = ATLmanager.getConfig().getCompletedFolder();
		// The ID list is rebuilt only when the completed folder exists. Its entries are folder
		// names that pass ServerFileFilter.
		if (serverPath.exists()) {
			completedOrderIds = new ArrayList();
			String[] ords = serverPath.list(new ServerFileFilter());
			for (String s : ords)
				completedOrderIds.add(s);
		}
		else if (!serverPath.mkdirs())
			System.err.println("[OrdersView.loadLocalOrders] No se ha podido crear la carpeta de pedidos completados: "
					+ serverPath.getAbsolutePath());
	}
	
	public static ProductOrder getLoadingRow() { return LOADING_ROW; }

	public static int getPageSize() { return 24; }

	/**
	 * <b>CONEXIÓN HTTP:</b> accede a la URL del script de consulta de estado del pedido y añade un parámetro
	 * en el que se indica el número del pedido que se quiere consultar. La respuesta es una línea con el
	 * estado del pedido.
	 * 
	 * @param order			Referencia al ejemplar del pedido para el que se quiere consultar el estado
	 * @return				Nombre del estado devuelto desde el servidor o null si no se ha podido consultar
	 */
	private static String fetchStatusName(ProductOrder order) {
		// Only the first line of the reply is used, trimmed. Example: " Recibido " gives
		// "Recibido". A missing URL, an empty reply or any exception gives null.
		try {
			String url;
			if ((url = ATLmanager.getConfig().buildServerUrl("atl/get_status_name.php")) == null)
				return null;
			URL input = new URL(url + "?order=" + order.getOrderNumber());
			/* LEE LA RESPUESTA DEL SERVIDOR (UNA LÍNEA CON EL ESTADO DEL PEDIDO) Y LA GUARDA */
			BufferedReader webIn = new BufferedReader(new InputStreamReader(input.openStream()));
			String lin;
			if ((lin = webIn.readLine()) == null) {
				webIn.close();
				return null;
			}
			webIn.close();
			return lin.trim();
		} catch (Exception err) {
			err.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Descarga los ficheros de pedido desde el servidor a una carpeta local. Crea una carpeta con el nombre
	 * del pedido en el directorio de pedidos ya finalizados y escribe en ella el fichero LAC y, si el servidor
	 * lo proporciona, el documento de facturación del pedido.
	 * 
	 * @param orderNumber			Número identificativo del pedido con el que se relaciona
	 * @return						TRUE si ha podido descargar correectamente o FALSE en caso contrario...
	 */
	private static boolean downloadOrderFiles(int orderNumber) {
		// The target is the completed folder + "svr-<number>" + "<number>.lac". Example: 1234
		// gives svr-1234/1234.lac. This is the same path the details button reads after a
		// download.
		String fname = ATLmanager.getConfig().getCompletedFolder() + File.separator
				+ "svr-" + orderNumber;
		File fOut = new File(fname, orderNumber + ".lac");
		// Empty target files are created first, and the real content is written later. A LAC file
		// that already exists is overwritten by the writer below.
		if (!fOut.exists()) {
			if (!FileUtils.createFile(fOut)) {
				System.err.println("Error al crear fichero LAC del pedido " + orderNumber
						+ ", no se ha llegado a descargar fichero");
				return false;
			}
		}
		File billFile = new File(fname, "billing.xml");
		if (!billFile.exists()) {
			if (!FileUtils.createFile(billFile))
				System.err.println("Aviso: No se ha podido crear fichero de facturación para el pedido "
						+ orderNumber);
		}
		String url;
		/* DESCARGA LINEAS (CONTENIDO DEL LAC) DEL PEDIDO */
		if ((url = ATLmanager.getConfig().buildServerUrl("atl/getLac.php")) == null) {
			System.err.println("No es posible comunicar con ningún servidor para recuperar archivo LAC.");
			return false;
		}
		try (BufferedWriter webOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fOut)));
				BufferedWriter billingOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(billFile)))) {
			/* RECUPERA LÍNEAS DEL MANIFIESTO DEL PEDIDO EN EL SERVIDOR */
			Map data = new HashMap();
			data.put("client", ATLmanager.getConfig().getUserCode());
			data.put("pass", ATLmanager.getConfig().getUserPass());
			data.put("order", Integer.toString(orderNumber));
			
			String lines;
			// The same form data (client, pass, order) is posted for both the LAC request and the
			// billing request.
			if ((lines = OptionLine.postForm(url, data)) == null) {
				System.err.println("Se ha producido algún error durante la consulta al servidor, pedido Nº "
						+ orderNumber);
				fOut.delete();
				return false;
			}
			// A reply starting with "[ERROR]" is logged with the text after its first colon. The
			// LAC file is then deleted, and the result is false.
			if (lines.startsWith("[ERROR]")) {
				String error = lines.split(":")[1];
				System.err.println("Error en la consulta al servidor: " + error);
				fOut.delete();
				return false;
			}
			/* ESCRIBE FICHERO CON LINEAS DE LAC OBTENIDAS DEL SERVIDOR */
			webOut.write(lines);
			webOut.flush();
			/* DESCARGA LINEAS (CONTENIDO DE LA FACTURA) DEL PEDIDO */
			if ((url = ATLmanager.getConfig().buildServerUrl("atl/getBillingdoc.php")) != null) {
				/* RECUPERA LÍNEAS DE LA FACTURA DEL PEDIDO EN EL SERVIDOR */
				if ((lines = OptionLine.postForm(url, data)) == null) {
					System.err.println("Se ha producido algún error durante la consulta al servidor, pedido Nº "
							+ orderNumber);
					billFile.delete();
				}
				else if (lines.startsWith("[ERROR]")) {
					String error = lines.split(":")[1];
					System.err.println("Error en la consulta al servidor: " + error);
					billFile.delete();
				}
				else {
						/* ESCRIBE FICHERO CON LINEAS DE FACTURA OBTENIDAS DEL SERVIDOR */
					billingOut.write(lines);
					billingOut.flush();
				}
			}
			
		} catch (FileNotFoundException ex) {
			System.out.println("No se encontró fichero donde escribir el LAC (" + fOut.getAbsolutePath() + ")");
			if (fOut.exists())
				fOut.delete();
			ex.printStackTrace();
			return false;
		} catch (IOException ex) {
			System.err.println("Error al cerrar buffer de escritura. Error producido durante la escritura del"
					+ " fichero( " + fOut.getAbsolutePath() + ")");
			if (fOut.exists())
				fOut.delete();
			return false;
		}
		return true;
	}
	
	/**
	 * Hace un showAndWait de una alerta con la cabecera y texto dados, evitando que cada vez que
	 * quiera mostrarla se tenga que describir lo mismo...
	 * 
	 * @param headline			Texto de la cabecera del panel del cuadro de diálogo
	 * @param text				Cuerpo principal del mensaje de la alerta
	 */
	private static void showAlert(String headline, String text) {
		Dialogs.showAlert(Alert.AlertType.WARNING, "ATLManager", headline, text);
	}
	
	/**
	 * Cuenta los pedidos de la tabla de OrdersView que no están completados (pendientes de envío, con error
	 * de envío, no recibidos, pagados y no enviados o que se estén enviando en este momento). Tras ello,
	 * actualiza el indicador general de pedidos que todavía no se han completado.
	 */
	private void refreshPendingCount() {
		// This runs later on the FX thread, so it counts the table after the current changes have
		// been applied.
		Platform.runLater(() -> {
			int nbr = 0;
			for (Object o : ordersTable.getItems()) {
				ProductOrder ord;
				if ((ord = (ProductOrder) o) == null || ord.getStatus() == "LoadingRow")
					break;
				String status = ord.getStatus();
				if (status.equals("Pendiente de envío") || status.equals("Error de envío")
						|| status.equals("No recibido") || status.equals("Pagado / No enviado")
						|| status.equals("Enviando pedido..."))
					nbr++;
			}
			// Example: 0 gives "Sin pedidos pendientes", 1 gives "1 pedido pendiente", and 3 gives
			// "3 pedidos pendientes".
			String nbrLit = nbr > 0 ? Integer.toString(nbr) : "Sin";
			String plural = (nbr != 1) ? "s" : "";
			pendingCountLabel.setText(nbrLit + " pedido" + plural + " pendiente" + plural);
		});
	}
	
	public static String getStartSendLabel() {
		return "Iniciar envío";
	}
	
	public static String getStopSendLabel() { return "Cancelar envío"; }
	
	
	@Override
	protected void finalize() throws Throwable {
		if (ATLmanager.debugMode) {
			System.out.println("Vista 'OrdersView' con ID " + this.getInstanceId() + " sin referencias");
			super.finalize();
		}
	}

	public final void setCartListener(CartOpenListener listener) {
		this.cartListener = listener;
	}
	
	public final void setCartRequestListener(CartClearListener listener) {
		this.cartRequestListener = listener;
	}

	public final void setSenderListener(SenderRegisteredListener listener) {
		this.senderListener = listener;
	}
	
	/**
	 * Crea la etiqueta de estado de un pedido para la tabla, con la clase de estilo propia de cada estado
	 * 
	 * @param status		Nombre del estado del pedido
	 * @return				Etiqueta con el estado
	 */
	Label createStatusLabel(String status) {
		Label label = new Label(status);
		label.getStyleClass().add("table-state-label");
		switch (status) {
			case "Cancelado":
				label.getStyleClass().add("table-state-cancelled-label");
				break;
			case "En carrito":
				label.getStyleClass().add("table-state-cart-label");
				break;
			case "Recibido":
				label.getStyleClass().add("table-state-recibed-label");
				break;
			case "Pagado / No enviado":
			case "Pendiente de envío":
				label.getStyleClass().add("table-state-pending-label");
				break;
			// "Error" is shown as "Recibido" with no extra style class. Unknown statuses keep only
			// the base class.
			case "Error":
				label.setText("Recibido");
				break;
			case "Facturado":
				label.getStyleClass().add("table-state-registred-label");
				break;
			case "Procesado":
				label.getStyleClass().add("table-state-procesed-label");
				break;
			case "Pago pendiente":
				label.getStyleClass().add("table-state-nopaid-label");
				break;
			default:
				break;
		}
		return label;
	}
	
	/**
	 * Muestra un aviso con la lista de productos del pedido que faltan por editar o completar y, si no tiene,
	 * el aviso de que falta el nombre de referencia del pedido
	 * 
	 * @param order			Pedido a revisar
	 */
	void showIncompleteOrderAlert(ProductOrder order) {
		int count = 0;
		String text = "";
		// One product can add two numbered lines, one for each failed check. Example: count 1
		// gives "FALTA 1 PRODUCTO POR EDITAR", and 3 gives "FALTAN 3 PRODUCTOS POR EDITAR".
		for (Product product : (ArrayList<Product>) order.getProducts()) {
			if (!product.validate()) {
				count++;
				text = text + count + ".- " + product.getDescription() + "\n";
			}
			if (!order.validateProduct(product)) {
				count++;
				text = text + count + ".- " + product.getMandatoryComplementsMessage() + "\n";
			}
		}
		// A missing reference adds a line marked "*" that is not counted.
		String message = text
				+ (order.getClientReference().equals("") ? "*.- Falta asignar nombre de referencia al pedido." : "");
		String headline;
		if (count > 0)
			headline = "FALTA" + (count > 1 ? "N " : " ") + count + " PRODUCTO" + (count > 1 ? "S " : " ")
					+ "POR EDITAR";
		else
			headline = "PASE POR LA VISTA DE RESUMEN PARA COMPLETAR EL PEDIDO";
		showAlert(headline, message);
	}
}
