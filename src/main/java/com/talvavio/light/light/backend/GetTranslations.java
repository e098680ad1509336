/*
 * Sends a batch of strings to the translations endpoint and caches the answer. Callers queue
 * strings with addTranslations, may set a listener, then call send, which builds the URI from the
 * queued array and executes. On success onComplete passes the "textsObject" map to the listener
 * and stores each entry in the default SharedPreferences.
 */
package com.talvavio.light.light.backend;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talvavio.light.light.backend.interfaces.OnTaskCompletedListener;
import com.talvavio.light.light.backend.interfaces.OnTranslationsCompletedListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTranslations extends MyServerClass implements OnTaskCompletedListener {

    private static final String TAG = "GetTranslations";

    private Context mContext;
    private Uri.Builder builder;
    private OnTranslationsCompletedListener listener;
    /**
     * Accumulates across addTranslations calls and is serialized as one JSON array string into the
     * stringsToTranslate parameter.
     */
    private JSONArray translations = new JSONArray();

    public GetTranslations(Context context) {
        super(context);
        this.mContext = context;
    }

    public static GetTranslations with(Context context) {
        return new GetTranslations(context);
    }

    /**
     * Elements are appended, not replaced, so calls with ["a"] and then ["b"] send ["a","b"]; an
     * element that cannot be read is reported to Crashlytics and skipped.
     */
    public GetTranslations addTranslations(JSONArray arr) {
        for (int i = 0; i < arr.length(); i++) {
            try {
                translations.put(arr.get(i));
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
        return this;

    }

    public GetTranslations setOnCompletedListener(OnTranslationsCompletedListener listener) {
        this.listener = listener;
        return this;
    }

    private void setUp() {
        builder = Uri.parse(getNodeHost() + "/api/translations").buildUpon()
                .appendQueryParameter("stringsToTranslate", translations.toString());
        setListener(this);
    }

    public void send() {
        // setUp must run first because it builds the builder from the current translations;
        // strings added after send are not included.
        setUp();
        super.setUri(builder);
        execute();
    }

    @Override
    public void onComplete(String result, int responseCode, int customResponseCode) {
        if (customResponseCode != SUCCESS) {
            // On failure the listener is not called.
            Log.wtf(TAG, result);
        } else {

            try {
                Log.wtf(TAG, result);
                JSONObject obj = new JSONObject(result);
                JSONObject translationsObj = obj.getJSONObject("textsObject");
                // The listener receives the translations before they are saved.
                if (listener != null) {
                    listener.onSuccess(translationsObj);
                }
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                // Loop through the JSONObject and extract the names and values
                for (int i = 0; i < translationsObj.length(); i++) {
                    String name = translationsObj.names().getString(i); // Get the name
                    String value = translationsObj.getString(name);    // Get the value using the name

                    // Store the name-value pair in SharedPreferences
                    editor.putString("translation__" + name, value);
                }
                editor.apply(); // Asynchronously save the changes

            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                // A missing "textsObject" or an unreadable entry ends here, and no entry is saved
                // because apply was not reached.
                if (listener != null) listener.onError("Error parsing JSON");
            }
        }
    }
}
