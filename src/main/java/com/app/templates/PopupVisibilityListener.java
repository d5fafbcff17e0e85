/*
 * Single-method callback that receives one boolean, visible, with each notification.
 */
package com.app.templates;

public interface PopupVisibilityListener {
    void onPopupVisible(final boolean visible);
}
