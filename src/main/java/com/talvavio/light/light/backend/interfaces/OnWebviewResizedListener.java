package com.talvavio.light.light.backend.interfaces;

public interface OnWebviewResizedListener {
    /**
     * Reports only the new width, not the height.
     */
    void onResize(int newWidth);
}
