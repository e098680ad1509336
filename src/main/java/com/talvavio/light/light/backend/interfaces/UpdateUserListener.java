/*
 * Delivers the result of a user update, or only an integer error code on failure.
 */
package com.talvavio.light.light.backend.interfaces;

import com.talvavio.light.light.domain.UpdateUserResult;

public interface UpdateUserListener {
    void OnComplete(UpdateUserResult updateUserResult);
    void OnError(int error_code);
}
