/*
 * Parameterless callback signalling that some task has finished, carrying no result.
 */
package com.talvavio.light.light.backend.interfaces;

public interface OnBasicTaskCompletedListener {
    void onComplete();
}
