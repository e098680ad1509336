/*
 * Reports an email check's outcome: exists with a uid, absent, registered under another provider,
 * invalid, or a request error.
 */
package com.talvavio.light.light.backend.interfaces;

public interface OnEmailValidationRecieved {
    void onEmailExists(String uid);
    void onEmailNotExists();
    void onEmailOnAnotherProvider(String provider);
    void onEmailNotValid();
    void onError(String error, int code, int status);
}
