/*
 * Fetches a list of server-defined actions from get_actions and runs each one through
 * Utils.performAction. The constructor already builds the URI and registers the object as its own
 * listener, so callers only need with(context).send(). The response arrives in onComplete, which
 * walks the "actions" array in order.
 */
package com.talvavio.light.light.backend;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talvavio.light.light.Utils;
import com.talvavio.light.light.backend.interfaces.OnTaskCompletedListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetActions extends MyServerClass implements OnTaskCompletedListener {

    private static final String TAG = "GetActions";

    private Context mContext;
    private Uri.Builder builder;

    public GetActions(Context context) {
        super(context);
        this.mContext = context;
        setUp();
    }

    public static GetActions with(Context context) {
        return new GetActions(context);
    }

    private void setUp() {
        // The builder is only stored here; send passes it to setUri just before execute.
        builder = Uri.parse(getNodeHost() + "/api/user/get_actions").buildUpon();
        setListener(this);
    }

    public void send() {
        super.setUri(builder);
        execute();
    }

    @Override
    public void onComplete(String result, int responseCode, int customResponseCode) {
        if (customResponseCode != SUCCESS) {
            // A failed request is only logged; no action runs.
            Log.wtf(TAG, result);
        } else {

            try {
                Log.wtf(TAG, result);
                JSONObject obj = new JSONObject(result);
                JSONArray jsArr = obj.getJSONArray("actions");
                for (int i = 0; i < jsArr.length(); i++) {
                    JSONObject actionObj = jsArr.getJSONObject(i);
                    Activity activity = null;
                    String extra = null;
                    try {
                        // If the context is not an Activity the cast throws, the exception is
                        // printed, and performAction receives a null activity.
                        activity = (Activity) mContext;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // "extra" is optional: when it is absent the action runs with a null
                        // extra.
                        extra = actionObj.getString("extra");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A missing "action" key throws here and jumps to the outer catch, so the
                    // remaining actions in the array are skipped.
                    Utils.performAction(activity, actionObj.getString("action"), extra);
                }

            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }
}
