/*
 * Delivers a loaded User, or an error text with a code and error_code.
 */
package com.talvavio.light.light.backend.interfaces;

import com.talvavio.light.light.domain.User;

public interface OnUserArrivedListener {
    void OnComplete(User user);
    void OnError(String error, int code, int error_code);
}
