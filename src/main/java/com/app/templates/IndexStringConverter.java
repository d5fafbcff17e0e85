package com.app.templates;

import javafx.util.StringConverter;

/**
 * Convertidor de números enteros a etiquetas de pago.
 * <p>Cada opción de pago tiene asociado un valor en la
 * variable 'PAYMENT_LABELS', por lo que se utiliza esta
 * variable para obtener los valores.</p>
 *
 */
final class IndexStringConverter extends StringConverter {

    IndexStringConverter(SummaryView owner) {}

    /**
     * Etiqueta de pago para el índice indicado.
     * @return Si el índice es nulo se devuelve una cadena vacía.
     */
    @Override
    public final String toString(Object object) {
        // A non-null index must be within PAYMENT_LABELS. A value of any other type fails the
        // Integer cast.
        Integer index = (Integer)object;
        return index != null
                ? SummaryView.PAYMENT_LABELS[index]
                : "";
    }

    /**
     * Identificador de la opción de pago.
     * <p>Cada opción de pago tiene asociado un
     * valor en la variable 'PAYMENT_LABELS'.</p>
     * @param str Cadena con la etiqueta
     * @return Identificador (Integer) del método de pago,
     * se devuelve por defecto 'PAYMENT_CASH'.
     */
    @Override
    public final Object fromString(String str) {
        // Exact, case-sensitive match. Null or unknown text falls through to PAYMENT_CASH.
        for (int i = 0; i < SummaryView.PAYMENT_LABELS.length; i++) {
            if (str != null && str.equals(SummaryView.PAYMENT_LABELS[i])) {
                return i;
            }
        }
        return SummaryView.PAYMENT_CASH;
    }
}
