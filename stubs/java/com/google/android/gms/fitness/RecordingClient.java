// Stand-in for Google Fit (not served): records subscriptions and serves, bucketed, the history that has been handed to it.
package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Subscription;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class RecordingClient {
    /** The device's subscriptions. */
    static final Set<DataType> SUBSCRIBED = new LinkedHashSet<>();
    private final GoogleSignInAccount account;

    RecordingClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /** Fails, as Fit does, without a signed-in account that granted the type's read scope. */
    static Exception checkAccess(GoogleSignInAccount account, DataType dataType) {
        if (account == null) return new Exception("4: The user must be signed in to make this API call.");
        if (!GoogleSignIn.hasPermissions(account, new Scope(dataType.getReadScope())))
            return new Exception("5000: Application needs OAuth consent from the user");
        return null;
    }

    public Task<Void> subscribe(DataType dataType) {
        Exception denied = checkAccess(account, dataType);
        if (denied != null) return Tasks.forException(denied);
        // One set serves every account and client, so a subscription made under one account is
        // listed for all. Fit keeps subscriptions per account.
        synchronized (SUBSCRIBED) {
            SUBSCRIBED.add(dataType);
        }
        return Tasks.forResult(null);
    }

    public Task<Boolean> unsubscribe(DataType dataType) {
        if (account == null) return Tasks.forException(checkAccess(null, dataType));
        synchronized (SUBSCRIBED) {
            return Tasks.forResult(SUBSCRIBED.remove(dataType));
        }
    }

    public Task<List<Subscription>> listSubscriptions() {
        List<Subscription> subscriptions = new ArrayList<>();
        synchronized (SUBSCRIBED) {
            for (DataType dataType : SUBSCRIBED) subscriptions.add(new Subscription(dataType));
        }
        return Tasks.forResult(subscriptions);
    }
}
