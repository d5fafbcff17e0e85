package com.app.templates;

public interface CloseListener2 {
    void onClose(final boolean cancelled);
}
