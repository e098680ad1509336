// Stand-in for Firebase Auth (a sign-in service, not served): holds the accounts the sign-in service has been handed.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private final Map<String, String[]> accounts = new HashMap<>();
    /** The addresses a password-reset mail was sent to. */
    public final List<String> resetMailsSent = new ArrayList<>();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The sign-in service's part: an account it holds. */
    public void addAccount(String email, String password, String uid) {
        accounts.put(email, new String[]{password, uid});
    }

    /**
     * The task is already complete when it is returned, while the real call finishes later over
     * the network.
     */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("Given String is empty or null"));
        }
        String[] account = accounts.get(email);
        if (account == null || !account[0].equals(password)) {
            return Tasks.forException(new Exception("The password is invalid or the user does not have a password."));
        }
        return Tasks.forResult(new AuthResult(new FirebaseUser(account[1])));
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (!accounts.containsKey(email)) {
            return Tasks.forException(new Exception("There is no user record corresponding to this identifier."));
        }
        resetMailsSent.add(email);
        return Tasks.forResult(null);
    }
}
