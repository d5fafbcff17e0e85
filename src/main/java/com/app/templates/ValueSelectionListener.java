/*
 * Single-method callback that receives one String value with each selection notification.
 */
package com.app.templates;

public interface ValueSelectionListener {
    void onValueSelected(final String value);
}
