package com.fx.thumbnail;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Clase encargada de detectar los cambios del slider.
 */
final class SliderListener implements ChangeListener {
	
	/**
	 * Slider a observar.
	 */
	private ZoomSlider slider;
	
	
	/**
	 * Constructor.
	 * 
	 * @param slider Slider a observar.
	 */
	SliderListener(ZoomSlider slider) {
		this.slider = slider;
	}
	
	
	@Override
	public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
		Number num = (Number) newValue;
		
		// value is stored before refresh so the label and the UpdateListener see the new value.
		this.slider.value = num.doubleValue();
		this.slider.refresh();
	}

}
