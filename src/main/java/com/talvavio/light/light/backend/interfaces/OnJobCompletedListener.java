/*
 * Parameterless callback that only signals a job has completed, with no result.
 */
package com.talvavio.light.light.backend.interfaces;

public interface OnJobCompletedListener {

    void onComplete();
}
