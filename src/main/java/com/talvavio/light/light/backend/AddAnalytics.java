/*
 * Records one analytics event. The constructor keeps the event fields as strings. When
 * sendToExternal is set, send first mirrors them to LiightAnalytics.sendEventToExternal as a
 * Bundle plus the custom parameters; it then builds the request URI and runs it through the
 * MyServerClass base. setCustomParams must be called before send, because it can overwrite val3
 * and it supplies the JSON handed to the external call. The outcome comes back through onComplete,
 * which forwards it to the caller's listener.
 */
package com.talvavio.light.light.backend;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.talvavio.light.light.LiightAnalytics;
import com.talvavio.light.light.backend.interfaces.OnTaskCompletedListener;

import org.json.JSONObject;

public class AddAnalytics extends MyServerClass implements OnTaskCompletedListener {
    private final OnTaskCompletedListener mCallback;
    private final Context mContext;
    /**
     * millis is kept as its decimal string, e.g. 1500L becomes "1500", since it only travels as a
     * query parameter and a Bundle string.
     */
    private final String type, millis, val1, val2;
    private String val3;
    private final boolean alarm;
    private final boolean sendToExternal;
    private JSONObject customParams = new JSONObject();

    public AddAnalytics(Context context, long millis, String type, boolean alarm, String val1, String val2, String val3,
                        OnTaskCompletedListener callback, boolean sendToExternal) {
        super(context);
        this.mCallback = callback;
        this.mContext = context;
        this.millis = String.valueOf(millis);
        this.type = type;
        this.alarm = alarm;
        this.val1 = val1;
        this.val2 = val2;
        this.val3 = val3;
        this.sendToExternal = sendToExternal;
    }

    private void setUp() {
        Uri.Builder builder = Uri.parse("https://php.backend.example/api/v2/app/add_analytics.php?").buildUpon();
        builder.appendQueryParameter("type", type)
                .appendQueryParameter("millis", millis)
                .appendQueryParameter("alarm", String.valueOf(alarm))
                .appendQueryParameter("val1", val1)
                .appendQueryParameter("val2", val2)
                .appendQueryParameter("val3", val3);
        // Both the URI and the listener are set here, before send calls execute, so the request
        // carries these six parameters and reports back to onComplete.
        super.setUri(builder);
        super.setListener(this);
    }

    @Override
    public void onComplete(String result, int responseCode, int customResponseCode) {
        // On the success path responseCode is also forced to SUCCESS, so a caller never sees the
        // HTTP status of a success.
        if (customResponseCode != SUCCESS) {
            // With a null callback the outcome is dropped on both paths.
            if (mCallback != null)
                mCallback.onComplete(result, responseCode, customResponseCode);
        } else {
            if (mCallback != null)
                mCallback.onComplete(result, SUCCESS, SUCCESS);
        }
    }

    public void send() {
        if (sendToExternal) {
            Bundle extras = new Bundle();
            extras.putString("type", type);
            extras.putString("millis", millis);
            extras.putString("alarm", String.valueOf(alarm));
            extras.putString("val1", val1);
            extras.putString("val2", val2);
            extras.putString("val3", val3);

            LiightAnalytics.sendEventToExternal(mContext, type, extras, customParams);
        }
        // setUp runs after the external send, so the request is built from the same val3 the
        // Bundle carried.
        setUp();
        execute();
    }

    /**
     * obj must be non-null because length() is called on it. An empty object leaves val3 as given
     * to the constructor but still replaces customParams; for {"a":1} val3 becomes the string
     * {"a":1}.
     */
    public AddAnalytics setCustomParams(JSONObject obj) {
        if (obj.length() > 0)
            val3 = obj.toString();
        customParams = obj;
        return this;
    }
}
