/*
 * List cell that shows each font family name in its own font at size 14 in black, using one reused
 * label as graphic-only content.
 */
package com.app.templates;

import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

final class FontListCell extends ListCell<String> {

    private final Label label = new Label();

    FontListCell(final CellFactory factory) {
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    }

    @Override
    protected final void updateItem(final String family, final boolean empty) {
        // The superclass call comes first so the cell's item and empty state are current before
        // the graphic is chosen.
        super.updateItem(family, empty);

        if (family != null && !empty) {
            final Font font = new Font(family, 14);

            label.setFont(font);
            label.setTextFill(Color.BLACK);
            label.setText(family);

            setGraphic(label);
        } else {
            // Cells are reused for other rows, so an empty or null row must drop the label left
            // from an earlier item.
            setGraphic(null);
        }
    }

}
