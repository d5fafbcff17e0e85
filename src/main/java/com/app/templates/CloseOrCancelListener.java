/*
 * Single-method callback that receives one boolean, cancelled, with each close notification.
 */
package com.app.templates;

public interface CloseOrCancelListener {
    void onClose(final boolean cancelled);
}
