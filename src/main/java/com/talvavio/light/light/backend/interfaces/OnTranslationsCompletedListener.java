/*
 * Delivers translations as a JSONObject on success, or an error message string.
 */
package com.talvavio.light.light.backend.interfaces;

import org.json.JSONObject;

public interface OnTranslationsCompletedListener {
    void onSuccess(JSONObject translations);
    void onError(String error);
}
