// Stand-in for Firebase Auth (a sign-in service, not served): holds the accounts the sign-in service has been handed.
package com.google.firebase.auth;

public final class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
