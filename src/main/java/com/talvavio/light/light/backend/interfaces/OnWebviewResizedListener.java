package com.talvavio.light.light.backend.interfaces;

public interface OnWebviewResizedListener {
    /**
     * Reports only the new height of the page, not its width.
     */
    void onResize(int newHeight);
}
