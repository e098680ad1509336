/*
 * Delivers a Google sign-in account on success; the error callback carries no details.
 */
package com.talvavio.light.light.backend.interfaces;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public interface OnUserRecievedListener {
    void OnReceived(GoogleSignInAccount googleSignInAccount);

    void OnError();
}
