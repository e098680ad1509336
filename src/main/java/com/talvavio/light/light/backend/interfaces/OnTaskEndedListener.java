/*
 * Untyped success and error callback; receivers must cast the Object themselves.
 */
package com.talvavio.light.light.backend.interfaces;

public interface OnTaskEndedListener {
    void onSuccess(Object result);

    void onError(Object error);
}
