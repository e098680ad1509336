/*
 * Loads the current user's data from the getUser endpoint and applies it. The constructor builds
 * the base URI and registers the object as its own listener; send appends the "uid" and "actions"
 * parameters and executes. onComplete fills a User from "dynamicData", stores sensor data and
 * schedules its sync, and runs server actions when the context is a MainActivity. It then calls
 * the listener and GoogleFitApi.execute with that User.
 */
package com.talvavio.light.light.backend;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talvavio.light.light.Utils;
import com.talvavio.light.light.activities.MainActivity;
import com.talvavio.light.light.backend.interfaces.OnTaskCompletedListener;
import com.talvavio.light.light.backend.interfaces.OnUserArrivedListener;
import com.talvavio.light.light.domain.GoogleFitApi;
import com.talvavio.light.light.domain.User;
import com.talvavio.light.light.services.SensorDataUploadWorker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUser extends MyServerClass implements OnTaskCompletedListener {

    private static final String TAG = "GetUser";

    private Context mContext;
    private OnUserArrivedListener mCallback;
    private Uri.Builder builder;
    private boolean isUserMe = true;
    /**
     * Values of the "actions" query parameter; updateActions starts as ALWAYS_SEND and
     * dontSendActions switches it to NEVER_SEND.
     */
    private static final String NEVER_SEND = "0",
            SEND_IF_IMPORTANT = "1",
            ALWAYS_SEND = "2";
    private String updateActions = ALWAYS_SEND;
    /**
     * Created on the first successful response unless setUser supplied one, in which case that
     * object is updated in place.
     */
    private User user;

    public GetUser(Context context) {
        super(context);
        this.mContext = context;
        setUp();
    }

    public static GetUser with(Context context) {
        return new GetUser(context);
    }

    private void setUp() {
        builder = Uri.parse(getJavaHost() + "/getUser").buildUpon();
        setListener(this);
    }

    /**
     * Must be called before send, since send reads updateActions when it appends the parameter.
     */
    public GetUser dontSendActions() {
        updateActions = NEVER_SEND;
        return this;
    }

    public void send(OnUserArrivedListener callback) {
        mCallback = callback;
        send();
    }

    /**
     * The parameters are appended to the builder made in the constructor.
     */
    public void send() {
        builder.appendQueryParameter("uid", "0")
                .appendQueryParameter("actions", updateActions);

        super.setUri(builder);
        execute();
    }

    @Override
    public void onComplete(String result, int responseCode, int customResponseCode) {
        if (customResponseCode != SUCCESS) {
            Log.wtf(TAG, result);

            // The listener is optional; with none set, a failure is only logged.
            if (mCallback != null) mCallback.OnError(result, responseCode, customResponseCode);
        } else {

            try {
                Log.wtf(TAG, result);
                JSONObject obj = new JSONObject(result);

                if (user == null) user = new User();
                // When dynamicData is absent or null, the User keeps its previous Google Fit
                // fields.
                if (!obj.isNull("dynamicData")) {
                    JSONObject dynamicData = obj.getJSONObject("dynamicData");
                    // Each field is read in its own try, so a bad one does not block the other; an
                    // unparsable googleFitLastTime sets the time to null.
                    try {
                        user.setGoogleFitActive(dynamicData.getBoolean("isGoogleFitActive"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        user.setGoogleFitLastTime(Utils.getCalendarFromString(
                                dynamicData.getString("googleFitLastTime")
                        ));
                    } catch (Exception e) {
                        user.setGoogleFitLastTime(null);
                    }
                }
                if(obj.has("tmdSensorData")) {
                    // commit writes synchronously, so the sensor data is stored before syncWork is
                    // called.
                    PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext()).edit()
                            .putString("tmd_sensor_data", obj.getString("tmdSensorData"))
                            .commit();
                    SensorDataUploadWorker.syncWork(mContext.getApplicationContext());
                }

                try {
                    // Actions run only when the context is a MainActivity and the array is
                    // non-empty; any failure stops the remaining actions, but the user is still
                    // delivered.
                    if (mContext instanceof MainActivity &&
                            !obj.isNull("actions") && obj.getJSONArray("actions").length() > 0) {
                        JSONArray actions = obj.getJSONArray("actions");
                        for (int i = 0; i < actions.length(); i++) {
                            Utils.performAction((MainActivity) mContext,
                                    actions.getJSONObject(i).getString("action"),
                                    actions.getJSONObject(i).getString("action_extra"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                // The listener is called before GoogleFitApi.execute, with the same User.
                if (mCallback != null) mCallback.OnComplete(user);
                GoogleFitApi.execute(mContext, user);

            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                // Reached on a malformed body; the listener gets the exception text with the
                // original codes.
                if (mCallback != null) mCallback.OnError(e.toString(), responseCode, customResponseCode);
            }
        }
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
