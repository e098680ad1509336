/*
 * Receives a request's raw result string with two integer codes; ValidateActivity compares the
 * third with SUCCESS.
 */
package com.talvavio.light.light.backend.interfaces;

public interface OnTaskCompletedListener {
    void onComplete(String result, int code, int errorCode);
}
