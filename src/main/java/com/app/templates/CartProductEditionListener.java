package com.app.templates;

import com.ralrezo.Product;
import com.ralrezo.ProductClass;

/**
 * The edited product comes first and the old one second, the reverse of the javadoc order.
 */
public interface CartProductEditionListener {
    
    /**
	 * Evento de edición de un producto.
	 * 
     * @param oldProduct El producto antiguo, si se estaba editando
	 * @param newProduct El producto editado que se debe gestionar
	 * @param focusClass La clase que tenía el foco cuando se solicitó la acción
	 */
	public void onProductEdition(Product newProduct, Product oldProduct, ProductClass focusClass);
    
}
