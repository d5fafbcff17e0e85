package com.app.templates;

import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;

/**
 * Gestor de dibujado para el árbol de categorías y productos del catálogo
 */
final class CategoryTreeCell extends TreeCell<CatalogueItem> {
	
	/**
	 * The view argument is not kept.
	 */
	CategoryTreeCell(CatalogueView view) {}
	
	
	@Override
	public final void updateItem(CatalogueItem newItem, boolean isEmpty) {
		try {
			// Operación heredada sobre el ítem a actualizar
			super.updateItem(newItem, isEmpty);
			// Si el ítem está vacío se limpia la visualización (texto y/bien gráfico)
			if (isEmpty) {
				// Cells are reused, so an empty cell must clear both its text and its graphic, or
				// stale content stays visible.
				this.setText("");
				this.setGraphic(null);
			} else {
				// Se muestra la etiqueta del ítem como gráfico de la celda
				Label cellLabel = new Label(newItem.getLabel().trim());
				cellLabel.getStyleClass().add("category-tree-label");
				// Only the styled label is shown. Text is set to null so it does not appear beside
				// the graphic.
				this.setGraphic(cellLabel);
				this.setText(null);
			}
		} catch (Exception ex) {
			// Excepción no controlada produciendo un fallo inesperado
			ex.printStackTrace();
		}
	}


}// CategoryTreeCell
