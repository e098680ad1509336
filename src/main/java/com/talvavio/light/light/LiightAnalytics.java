/*
 * Collects one analytics event through chained setters (type, two values, optional JSON params and
 * an external flag) and hands it all to AddAnalytics when send() runs, stamped with the current
 * time. with() creates a fresh builder, every setter returns that same object, and send() is the
 * last call for an event.
 */
package com.talvavio.light.light;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.talvavio.light.light.backend.AddAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one analytics event and sends it to the server (AddAnalytics), and to the external sink
 * when asked. Custom params travel as the event's val3.
 */
public class LiightAnalytics {

    private static final String TAG = "LiightAnalytics";

    private final Context context;
    private String type;
    private String val1;
    private String val2;
    /**
     * A key put twice keeps its last value; a key or value that JSONObject rejects is logged and
     * skipped, and the builder is still returned.
     */
    private final JSONObject params = new JSONObject();
    private boolean sendToExternal = false;

    private LiightAnalytics(Context context) {
        this.context = context;
    }

    public static LiightAnalytics with(Context context) {
        return new LiightAnalytics(context);
    }

    public LiightAnalytics setType(String type) {
        this.type = type;
        return this;
    }

    public LiightAnalytics setVal1(String val1) {
        this.val1 = val1;
        return this;
    }

    public LiightAnalytics setVal2(String val2) {
        this.val2 = val2;
        return this;
    }

    public LiightAnalytics setVal2(long val2) {
        // A long is sent as its decimal text, e.g. 1500 becomes "1500".
        return setVal2(String.valueOf(val2));
    }

    /**
     * value: a text or a number.
     */
    public LiightAnalytics setParam(String key, Object value) {
        try {
            params.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public LiightAnalytics sendToExternal(boolean sendToExternal) {
        this.sendToExternal = sendToExternal;
        return this;
    }

    public void send() {
        // The timestamp is read when send() runs, not when the builder was made.
        new AddAnalytics(context, System.currentTimeMillis(), type, false, val1, val2, "", null, sendToExternal)
                .setCustomParams(params)
                .send();
    }

    /**
     * The external analytics sink is the system log.
     */
    public static void sendEventToExternal(Context context, String type, Bundle extras, JSONObject params) {
        Log.i(TAG, "event " + type + " " + extras + " " + params);
    }
}
