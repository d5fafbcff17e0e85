/*
 * String converter between a Boolean direction and its labels: "Horario" for true, "Anti Horario"
 * for false, and an empty string for null.
 */
package com.app.templates;

import javafx.util.StringConverter;

final class DirectionConverter extends StringConverter {

    DirectionConverter(final TemplatesView _owner) {
        ;
    }

    @Override
    public final String toString(final Object object) {
        Boolean direction;

        if ((direction = (Boolean) object) == null) {
            return "";
        } else {
            return direction ? "Horario" : "Anti Horario";
        }
    }

    @Override
    public final Object fromString(final String string) {
        // Only the exact text "Horario" gives true; null, "Anti Horario" and any other text give
        // false, so both values convert back unchanged.
        return string != null && string.equals("Horario") ? true : false;
    }

}
