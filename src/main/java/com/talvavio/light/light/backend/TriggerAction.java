/*
 * Asks the Java host to trigger one action, identified by atid, through /triggerAction with up to
 * 100 retries. When the call succeeds it refreshes actions with GetActions and then informs an
 * optional callback. On failure the codes are passed to the callback unchanged.
 */
package com.talvavio.light.light.backend;

import android.content.Context;
import android.net.Uri;

import com.talvavio.light.light.backend.interfaces.OnTaskCompletedListener;

public class TriggerAction extends MyServerClass implements OnTaskCompletedListener {

    private Context context;
    private String atID;
    private OnTaskCompletedListener mCallback;

    public TriggerAction(Context context) {
        super(context);
        this.context = context;

    }

    public static TriggerAction with(Context context) {
        return new TriggerAction(context);
    }

    public void send(String atID) {
        this.atID = atID;
        setUp();
        execute();
    }


    /**
     * Stores the callback before send(atID) runs, so onComplete can reach it.
     */
    public void send(String atID, OnTaskCompletedListener onTaskCompletedListener) {
        this.mCallback = onTaskCompletedListener;
        send(atID);
    }


    private void setUp() {
        // appendQueryParameter encodes atID, so any characters in the id arrive as one query
        // value.
        Uri.Builder builder = Uri.parse(getJavaHost() + "/triggerAction?").buildUpon()
                .appendQueryParameter("atid", this.atID);

        super.setMaxRetries(100);
        super.setUri(builder);
        super.setListener(this);

    }

    @Override
    public void onComplete(String response, int responseCode, int customResponseCode) {
        if (customResponseCode != SUCCESS) {
            if (mCallback != null) {
                mCallback.onComplete(response, responseCode, customResponseCode);
            }
        } else {
            // The action refresh starts before the callback is told of success.
            GetActions.with(context).send();
            if (mCallback != null) {
                // Success is reported with both codes set to SUCCESS, whatever responseCode held.
                mCallback.onComplete(response, SUCCESS, SUCCESS);
            }
        }
    }


}
