package com.app.templates;

/**
 * Listener para las vistas instanciadas mediante la plantilla {@link com.app.templates.AbstractView AbstractView}. Permitirá
 * a la vista controlar diferentes eventos de interacción.
 *
 */
public interface ViewListener {
	
	/**
	 * Evento de solicitud de retroceso a la pantalla anterior en el historial.
	 */
	public void onBackEvent();
	
	/**
	 * Evento de solicitud de actualización del panel superior mostrando/ocultando los botones solicitados.
	 * 
	 * @param showRoot <em>true</em> para mostrar el botón de ir a la pantalla inicial, <em>false</em> en caso contrario.
	 * @param showInfo <em>true</em> para mostrar el botón de información de la vista, <em>false</em> en caso contrario.
	 * @param showLogo <em>true</em> para mostrar el logo de la aplicación, <em>false</em> en caso contrario.
	 * @param showUpdate Muestra el icono para lanzar la comprobación de actualizaciones de la aplicación.
	 * @param showCurrentOrder Muestra el icono para ver el pedido actual como albarán en pantalla.
	 * @param showFilter Activa el botón de apertura del panel lateral con el filtro de productos de la vista.
	 */
	public void onTopBarUpdate(boolean showRoot, boolean showInfo, boolean showLogo, boolean showUpdate, boolean showCurrentOrder, boolean showFilter);
	
	/**
	 * Evento de solicitud de actualización del panel inferior de la vista.
	 * 
	 * @param showLeft <em>true</em> para mostrar el botón izquierdo inferior, <em>false</em> en caso contrario.
	 * @param leftButtonText Label del botón inferior izquierdo, si lo hay.
	 * @param showCenter <em>true</em> para mostrar el botón central inferior, <em>false</em> en caso contrario.
	 * @param centerButtonText Label del botón inferior central, si lo hay.
	 * @param showRightPartial <em>true</em> para mostrar el tercer botón inferior, <em>false</em> en caso contrario.
	 * @param rightPartialButtonText Label del tercer botón inferior, si lo hay.
	 * @param showRightTotal <em>true</em> para mostrar el cuarto botón inferior, <em>false</em> en caso contrario.
	 * @param rightTotalButtonText Label del cuarto botón inferior, si lo hay.
	 */
	public void onBottomButtonsShow(boolean showLeft, String leftButtonText, boolean showCenter, String centerButtonText, boolean showRightPartial, String rightPartialButtonText, boolean showRightTotal, String rightTotalButtonText);
	
}
