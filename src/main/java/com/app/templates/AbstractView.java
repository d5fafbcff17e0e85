package com.app.templates;

import es.qualavex.ATLmanager.ATLmanager;

import com.download.XmlDocument;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.scene.Cursor;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;

/**
 * Plantilla para crear una Interfaz Gráfica en formato Vista. Este modelo define el comportamiento genérico obligatorio para 
 * este tipo de vistas y atributos comunes a cualquier vista debe disponer.
 * 
 * Este modelo está pensado para ser utilizado en apliaciones con una interfaz gráfica de tipo "pila" y "flecha atrás".
 *
 */
public abstract class AbstractView {
	
	/**
	 * Número máximo de hilos usados simultáneamente en el {@link java.util.concurrent.ExecutorService ExecutorService} de la vista. 
	 * Actualmente está configurado el valor definido por defecto, 4 hilos.
	 */
    private static int poolSize = 4;
    
    /**
     * Archivo de Hojas de Estilo CSS para los diálogos.
     */
    public static URL dialogStyleSheet = AbstractView.class.getResource("/com/digitalatl/atlmanager/css/CustomDialog.css");
    
    //Título
    private String title;
    /**
     * Id de instancia de la vista, se genera automáticamente con el formato UUID al instanciar la vista.
     * Utilizar el método {@link #getInstanceId() <strong>getInstanceId</strong>} para acceder a su valor.
     */
    private String instanceId;
    
    /**
     * Panel raíz de la vista, este es el panel devuelto cuando se llame por primera vez al método 
     * {@link #getPane() <strong>getPane</strong>}.
     */
    private Pane pane;
    
    /**
     * Listeners de la vista, solo los objetos que implementen la interfaz publicada {@link com.app.templates.ViewListener ViewListener}
     * podrán escuchar determinados eventos emitidos por la vista.
     */
    private ArrayList<ViewListener> listeners = null;
    
    /**
     * Modelo de la vista.
     */
    protected XmlDocument model = null;
	
	/**
	 * Vista padre de la vista actual, esto permitirá en vistas compuestas por componentes, tener acceso fácil e intuitivo
	 * al componente que las haya instanciado esa vista.
	 */
	private AbstractView parent;
	
	/**
	 * Executor service de la vista, permitirá ejecutar multiples tareas en fondo.
	 */
	private ExecutorService executor;
    
    /**
     * Mapa que almacena las imágenes registradas en la vista.
     */
    private Map<String, es.qualavex.resources.LazyImage> images;
	
	/**
	 * Crea la vista a partir de un modelo.
	 *
	 * @param model Modelo de la vista
	 */
	public AbstractView(XmlDocument model) {
		//Guardamos el modelo de la vista
		this.model = model;
		
		//Generamos el id de instancia
		this.instanceId = UUID.randomUUID().toString();
        
        //Inicializamos los recursos
        this.images = new HashMap<String, es.qualavex.resources.LazyImage>();
	}
	
	/**
	 * Esta función debe devolver el nombre de archivo de la página web de ayuda, de manera que el botón de ayuda
	 * de la vista pueda enlazar a la ubicación de dicha página.
	 * 
	 * @return  String con el nombre del recurso web de ayuda.
	 */	
	public abstract String getPageName();
	
	/**
	 * Este método permite a la vista reestablecer un estado inicial al ser mostrada.
	 * 
	 * @see #createPane()
	 */
	public abstract void onEnter();

	/**
	 * Crea el panel raíz de la vista. Se llama desde {@link #getPane() <strong>getPane</strong>} la primera vez que
	 * se solicita el panel.
	 * 
	 * @return El panel de la vista, listo para añadirse en cualquier zona en la que se quiera
	 * @see #onEnter()
	 */
	public abstract Pane createPane();

	/**
	 * Devuelve el título de la vista.
	 * 
	 * @return Título de la vista
	 */
	public final String getTitle() {
        // May be null until setTitle is called; the constructor does not set it.
        return title;
    }
	
	/**
	 * Establece el título de la vista.
	 * 
	 * @param title Título de la vista
	 */
	public final void setTitle(String title) {
        this.title = title;
    }
	
	/**
	 * Obtiene la ruta absoluta de la página web de ayuda, añadiendo a la ruta base de ayuda el
	 * nombre del recurso.html devuelto por el método {@link #getPageName() <strong>getPageName</strong>}.
	 * 
	 * @return URL ruta absoluta de la página de ayuda, o <code>null</code> si no es válida
	 */
	public final URL getPageUrl() {
		try {
			// The page name gets ".html" appended before the help base path is applied. A
			// malformed result returns null rather than throwing, so callers must handle null.
			return new URL(ATLmanager.getConfig().getHelpUrl(getPageName() + ".html"));
		}
		catch (MalformedURLException ex) {
			return null;
		}
    }
	
	/**
	 * Crea (si aún no lo está) y añade una nueva tarea al ExecutorService de la vista.
	 * 
	 * @param task Tarea a ejecutar
	 */
	protected final void submitTask(Runnable task) {
		//Comprobamos si el ExecutorService es nulo
		if (this.executor == null) {
			//Creamos el nuevo executor service de modo "pool fijo"
			this.executor = Executors.newFixedThreadPool(this.poolSize);
		}
		
		//Descartamos si ya ha sido cerrado
		if (this.executor.isShutdown()) return;
		
		//Añadimos la tarea al executor
		this.executor.submit(task);
	}
	
	/**
	 * Cierra (si lo hay, si no lo hay lo ignora) el ExecutorService de la vista.
	 * 
	 * @param leaveLastTasks Si es <code>true</code>, espera a que las tareas inminentes se completen, si es <code>false</code>
	 * ordena su cancelación inmediata.
	 */
	protected final void shutdownExecutor(boolean leaveLastTasks) {
		//Comprobamos primero si hay un executor levantado
		if (this.executor == null || this.executor.isShutdown()) return;
		
		//Lanzamos el shutdown
		if (leaveLastTasks) {
			// Waits at most 15 seconds. Tasks still running after that are not cancelled, and the
			// reference is dropped anyway.
			try {
				this.executor.shutdown();
				this.executor.awaitTermination(15, TimeUnit.SECONDS);
			} catch (InterruptedException ex) {
				// If interrupted while waiting, everything left is cancelled and the tasks that
				// never started are counted in the message.
				List rejectedTasks = this.executor.shutdownNow();
				System.err.println("Gestor de hilos de la vista interrumpido mientras gestionaba el cierre de hilos. " + rejectedTasks.size() + " hilos no han llegado a ejecutarse.");
			}
		}
		else {
			// Cancels at once. Queued tasks that never started are returned and reported only in
			// debug mode.
			List rejectedTasks = this.executor.shutdownNow();
			if (ATLmanager.debugMode && rejectedTasks.size() > 0) System.out.println ("[DEBUG] " + rejectedTasks.size() + " hilos no han llegado a ejecutarse al finalizar la vista actual");
		}
		
		//Liberamos el executor
		this.executor = null;
	}
	
	/**
	 * Obtiene el Id de Instancia de la vista actua, este Id se genera automáticamente al instanciar la vista.
	 * 
	 * @return  Id de instancia de la vista.
	 */
	protected final String getInstanceId() {
		// Fixed for the life of the instance; it is generated once in the constructor.
		return this.instanceId;
	}
	
	/**
	 * Registra una nueva imagen en el bufer de imágenes de la vista.
	 * 
	 * @param imageId Id asociado a la imagen en el buffer.
	 * @param FilePath Ruta del archivo de la imagen.
	 * 
	 * @see #getImage(String) getImage
	 * @see #clearImages() clearImages
	 */
	protected final void registerImage(String imageId, String FilePath) {
        // Only stores a LazyImage; the file is not read until getImage asks for it. Reusing an id
        // replaces the earlier entry.
        this.images.put(imageId, new es.qualavex.resources.LazyImage(FilePath));
    }
	
	/**
	 * Obtiene una imagen de la vista, cargándola si aún no lo está.
	 * 
	 * @param imageId Id asociado a la imagen en el buffer.
	 * 
	 * @see #registerImage(String, String) registerImage
	 * @see #clearImages() clearImages
	 */
    protected final Image getImage(String imageId) {
        es.qualavex.resources.LazyImage image;
        // An unknown id returns null after logging, so callers must check the result.
        if (!this.images.containsKey(imageId)) {
            System.err.println("El ID de la imagen no existe");
            return null;
        }
        // Loads on first access only; later calls reuse the loaded image.
        if (!(image = this.images.get(imageId)).isLoaded()) {
            image.load();
        }
        return image.getImage();
    }
	
	/**
	 * Libera la memoria de las imágenes previamente cargadas en el bufer.
	 */
	protected final void clearImages() {
        // The map is left null after clearing, so repeated calls return at once.
        if (this.images == null) return;
        this.images.clear();
		this.images = null;
    }
	
	/**
	 * Método llamado cuando el usuario intenta abandonar la vista, este método determina si se cierra o se continua en ésta.
	 * 
	 * @param force Cuando es <em>true</em>, fuerza el cierre de la vista sin opción a las comprobaciones de cada vista. Si es
	 * <em>false</em>, realizará las comprobaciones según cada vista.
	 * <br>Como ejemplo, para una pantalla que contenga un formulario con campos, comprobará que la información es correcta
	 * antes de permitir abandonar la vista.
	 * 
	 * @return <em>true</em> si se permite abandonar la vista, <em>false</em> en caso contrario.
	 */
	public boolean canLeave(boolean force) {
		// By default the view can always be left. Subclasses override this to run their checks
		// when force is false.
		return true;
	}
	
	/**
	 * Retorna el panel principal de la vista, creándolo la primera vez que se solicita.
	 * 
	 * @return Panel principal de la vista.
	 */
	public final Pane getPane() {
		// createPane runs only on the first call and the same pane is returned afterwards.
		// Resetting state on each display belongs in onEnter, not createPane.
		if (pane == null) {
			pane = createPane();
		}
		return pane;
	}
	
	/**
	 * Obtiene la vista padre de la vista actual.
	 * 
	 * @return Vista padre de esta vista
	 */
	public final AbstractView getParent() {
		return this.parent;
	}
	
	/**
	 * Establece la vista padre de la vista actual.
	 * 
	 * @param parentView Vista padre de esta vista
	 */
	public final void setParent(AbstractView parentView) {
		this.parent = parentView;
	}
	
	/**
	 * Establece el modelo de la vista.
	 * 
	 * @param model Modelo de la vista
	 */
	public final void setModel(XmlDocument model) {
		this.model = model;
	}
	
	/**
	 * Añade un Listener de la vista.
	 * 
	 * @param listener Nuevo listener de la vista
	 */
	public final void addListener(ViewListener listener) {
		//Comprobamos primero si existe el array
		if (this.listeners == null) {
			// The list is created on the first registration. A listener already present is not
			// added twice.
			this.listeners = new ArrayList<>();
		}
		
		//Añadimos el listener
		if (!this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}
	
	/**
	 * Cambia el cursor de la escena donde se haya incrustada la vista.
	 * 
	 * @param cursor Cursor nuevo o nulo.
	 */
	public final void setCursor(Cursor cursor) {
		// The pane must already have been built by getPane and attached to a scene; otherwise this
		// only logs and returns.
		if (this.pane == null || this.pane.getScene() == null) {
			System.err.println("CHANGE CURSOR ERROR: No se encuentra la escena en la que cambiar el cursor");
			return;
		}
		
		// Passing null restores the default cursor.
		if (cursor == null) {
			this.pane.getScene().setCursor(Cursor.DEFAULT);
		}
		else {
			this.pane.getScene().setCursor(cursor);
		}
    }
	
	//Evento cuando se solicita retroceder a la pantalla anterior en el historial
	/**
	 * Genera un evento de retroceder a la vista anterior.
	 * 
	 * @see ViewListener#onBackEvent()
	 */
	public final void fireBackEvent() {
		//Comprobamos primero si existe el array
		if (this.listeners == null) {
			// If no listener was ever added, the event is dropped with a message on stderr.
			System.err.println("View Back Event -> No listeners found...");
			return;
		}
		
		//Recorremos los listeners emitiendo el evento correspondiente
		for (ViewListener listener : this.listeners) {
			// Listeners are notified in the order they were added.
			listener.onBackEvent();
		}
	}
	
	/**
	 * Genera un evento de solicitud de actualización del panel superior mostrando/ocultando los botones solicitados.
	 * 
	 * @param showRoot <em>true</em> para mostrar el botón de ir a la pantalla inicial, <em>false</em> en caso contrario.
	 * @param showLogo <em>true</em> para mostrar el logo de la aplicación, <em>false</em> en caso contrario.
	 * @param showInfo <em>true</em> para mostrar el botón de información de la vista, <em>false</em> en caso contrario.
	 * @param showUpdate Muestra el icono para lanzar la comprobación de actualizaciones de la aplicación.
	 * @param showCurrentOrder Muestra el icono para ver el pedido actual como albarán en pantalla.
	 * @param showMyAddresses Muestra el icono para gestionar las direcciones de envío del usuario.
	 * 
	 * @see ViewListener#onTopBarUpdate(boolean, boolean, boolean, boolean, boolean, boolean)
	 */
	public final void fireTopBarUpdate(boolean showRoot, boolean showLogo, boolean showInfo, boolean showUpdate, boolean showCurrentOrder, boolean showMyAddresses) {
		//Comprobamos primero si existe el array
		if (this.listeners == null) {
			// Same rule as the back event: without listeners nothing is sent.
			System.err.println("TopBarUpdate Event -> No listeners found...");
			return;
		}
		
		//Recorremos los listeners emitiendo el evento correspondiente
		for (ViewListener listener : this.listeners) {
			listener.onTopBarUpdate(showRoot, showLogo, showInfo, showUpdate, showCurrentOrder, showMyAddresses);
		}
	}
	
	/**
	 * Genera un evento de solicitud de actualización del panel inferior de la vista.
	 * 
	 * @param showLeft <em>true</em> para mostrar el botón izquierdo inferior, <em>false</em> en caso contrario.
	 * @param leftButtonText Label del botón inferior izquierdo, si lo hay.
	 * @param showCenter <em>true</em> para mostrar el botón central inferior, <em>false</em> en caso contrario.
	 * @param centerButtonText Label del botón inferior central, si lo hay.
	 * @param showRightPartial <em>true</em> para mostrar el tercer botón inferior, <em>false</em> en caso contrario.
	 * @param rightPartialButtonText Label del tercer botón inferior, si lo hay.
	 * @param showRightTotal <em>true</em> para mostrar el cuarto botón inferior, <em>false</em> en caso contrario.
	 * @param rightTotalButtonText Label del cuarto botón inferior, si lo hay.
	 * 
	 * @see ViewListener#onBottomButtonsShow(boolean, String, boolean, String, boolean, String, boolean, String)
	 */
	public final void fireBottomButtonsShow(boolean showLeft, String leftButtonText, boolean showCenter, String centerButtonText, boolean showRightPartial, String rightPartialButtonText, boolean showRightTotal, String rightTotalButtonText) {
		//Comprobamos primero si existe el array
		if (this.listeners == null) {
			// Same rule as the back event: without listeners nothing is sent.
			System.err.println("BottomButtonsShow Event -> No listeners found...");
			return;
		}
		
		//Recorremos los listeners emitiendo el evento correspondiente
		for (ViewListener listener : this.listeners) {
			listener.onBottomButtonsShow(showLeft, leftButtonText, showCenter, centerButtonText, showRightPartial, rightPartialButtonText, showRightTotal, rightTotalButtonText);
		}
	}
	
}
