// Stand-in for Firebase Auth (a sign-in service, not served): holds the accounts the sign-in service has been handed.
package com.google.firebase.auth;

public final class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
