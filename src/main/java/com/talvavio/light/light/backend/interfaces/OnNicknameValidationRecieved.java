/*
 * Reports whether a nickname exists, is free, or is invalid with a reason, or a request error.
 */
package com.talvavio.light.light.backend.interfaces;

public interface OnNicknameValidationRecieved {
    void onNicknameExists();
    void onNicknameNotExists();
    void onNicknameNotValid(String reason);
    void onError(String error, int code, int status);
}
