package com.fx.thumbnail;

import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;

/**
 * Classe que encapsula el slider de ampliado.
 */
public final class ZoomSlider extends HBox {
	
	/**
	 * Valor mínimo del slider.
	 */
	private double min = 1.0;
	
	/**
	 * Valor máximo del slider.
	 */
	private double max = 100.0;
	
	/**
	 * Valor actual del slider.
	 */
	double value = 50.0;
	
	/**
	 * Texto del título del slider.
	 */
	private String title = "zoom";
	
	/**
	 * Posición del texto del título del slider.
	 */
	private Pos alignment = Pos.CENTER_LEFT;
	
	/**
	 * Indica si se ha de mostrar el valor del slider en tanto por 100.
	 */
	private boolean showPercent = false;
	
	/**
	 * Etiqueta del texto del título del slider.
	 */
	private Label label = null;
	
	/**
	 * Botón para disminuir el ampliado.
	 */
	private Button lessButton = null;
	
	/**
	 * Botón para aumentar el ampliado.
	 */
	private Button plusButton = null;
	
	/**
	 * Slider propiamente dicho.
	 */
	private Slider slider = null;
	
	/**
	 * Listener a invocar al detectar cambios.
	 */
	private UpdateListener listener = null;
	
	/**
	 * Constructor.
	 * 
	 * @param _title Texto del título del slider.
	 * @param _alignment Posición del título; con CENTER_LEFT se coloca delante del slider.
	 * @param _showPercent Sin efecto: el porcentaje no se muestra.
	 */
	public ZoomSlider(String _title, Pos _alignment, boolean _showPercent) {
		
		this.title = _title;
		this.alignment = _alignment;
		// showPercent is always false, whatever is passed, so the label shows only the title. With
		// value 50 and max 100 the suffix would have read " (50%)".
		this.showPercent = false;
		
		String slider_text = this.title + (this.showPercent ? " (" + Math.round((this.value / this.max) * 100.0) +"%)" : "");
		
		this.label = new Label(slider_text);
		this.label.getStyleClass().add("fx-cuxtom-slider-label");
		
		this.lessButton = new Button(" - ");
		this.lessButton.getStyleClass().addAll("fx-custom-slider-button", "fx-custom-slider-less");
		// Both buttons step by the block increment from the current value. The Slider keeps the
		// result within min and max.
		this.lessButton.setOnAction(event -> this.slider.setValue(this.value - this.slider.getBlockIncrement()));
		
		this.plusButton = new Button(" + ");
		this.plusButton.getStyleClass().addAll("fx-custom-slider-button", "fx-custom-slider-plus");
		this.plusButton.setOnAction(event -> this.slider.setValue(this.value + this.slider.getBlockIncrement()));
		
		this.slider = new Slider();
		this.slider.getStyleClass().add("fx-custom-slider");
		this.slider.setOrientation(Orientation.HORIZONTAL);
		this.slider.setMin(this.min);
		this.slider.setMax(this.max);
		this.slider.setValue(this.value);
		// Every value change, whether from dragging, the buttons or setValue, reaches value and
		// refresh through this listener.
		this.slider.valueProperty().addListener(new SliderListener(this));
		
		this.getChildren().addAll(this.lessButton, this.slider, this.plusButton);
		// CENTER_LEFT puts the label before the minus button. Any other alignment puts it after
		// the plus button.
		if (this.alignment == Pos.CENTER_LEFT)
			this.getChildren().add(0, this.label);
		else 
			this.getChildren().add(this.label);
		
	}
	
	
	/**
	 * Método invocado para modificar el valor mínimo del slider.
	 * 
	 * @param value Nuevo valor mínimo.
	 */
	public final void setMin(double value) {
		this.min = value;
		// refresh pushes the new limit to the slider and notifies the listener.
		this.refresh();
	}
	
	/**
	 * Método invocado para modificar el valor máximo del slider.
	 * 
	 * @param value Nuevo valor máximo.
	 */
	public final void setMax(double value) {
		this.max = value;
		this.refresh();
	}
	
	
	/**
	 * Método para obtener el valor actual del slider.
	 * 
	 * @return Valor actual del slider.
	 */
	public final double getValue() {
		return this.value;
	}
	
	/**
	 * Método invocado para modificar el valor actual del slider.
	 * 
	 * @param value Nuevo valor del slider.
	 */
	public final void setValue(double value) {
		// Goes through the slider, so SliderListener updates value and calls refresh.
		this.slider.setValue(value);
	}
	
	/**
	 * Configura las marcas del slider con valores fijos; los parámetros no se usan.
	 * 
	 * @param majorTickUnit Sin efecto.
	 * @param minorTick Sin efecto.
	 * @param showTickLabel Sin efecto.
	 * @param showTickMark Sin efecto.
	 * @param sliderSnap Sin efecto.
	 */
	public final void configureTicks(int majorTickUnit, int minorTick, boolean showTickLabel, boolean showTickMark, boolean sliderSnap) {
		// A block increment of 10 is the step of the minus and plus buttons. With a major unit of
		// 10 and 2 minor ticks, snapping uses steps of 10 / 3, about 3.33.
		this.slider.setBlockIncrement(10);
		this.slider.setMajorTickUnit(10);
		this.slider.setMinorTickCount(2);
		this.slider.setShowTickLabels(false);
		this.slider.setShowTickMarks(false);
		this.slider.setSnapToTicks(true);
	}
	
	
	/**
	 * Actualiza la etiqueta y los límites del slider, y notifica al listener.
	 */
	final void refresh() {
		String slider_text = title + (this.showPercent ? " (" + Math.round((this.value / this.max) * 100.0) +"%)" : "");
		
		this.label.setText(slider_text);
		this.slider.setMin(this.min);
		this.slider.setMax(this.max);
		
		// The listener is called on every value change and also when min or max changes.
		if (this.listener != null) {
			this.listener.onUpdate();
		}
	}
	
	/**
	 * Establece el listener de cambios.
	 * 
	 * @param listener Listener a invocar al detectar cambios.
	 */
	public final void setListener(UpdateListener listener) {
		this.listener = listener;
	}
	
}
