package com.lannonia.api.gui;

/** Handle to a shown toast. */
public interface ToastHandle {
    /**
     * Both methods act only on the toast this handle belongs to.
     */
    boolean visible();
    void dismiss();
}
