/*
 * Reads and writes the user's fields in the app's default shared preferences. getFirid returns the
 * stored "firid" text, and saveRegisteredUser copies every key of a JSON object there as a string,
 * which is how "firid" gets stored in the first place.
 */
package com.talvavio.light.light;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The registered user, kept in the default preferences: "firid" names the user to the server.
 */
public class Auth {

    public static String getFirid(Context context) {
        return getFirid(context, null);
    }

    public static String getFirid(Context context, String defaultValue) {
        // Using the application context means the same preferences are read whichever activity or
        // service calls.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("firid", defaultValue);
    }

    /**
     * Stores every field of the user the regonb page registered, firid among them.
     */
    public static void saveRegisteredUser(Context context, String json) {
        try {
            JSONObject user = new JSONObject(json);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
            for (Iterator<String> keys = user.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // getString coerces non-text values to text, e.g. the number 42 is stored as "42",
                // so every field reads back with getString.
                editor.putString(key, user.getString(key));
            }
            // commit writes synchronously, so the values are readable when this returns; malformed
            // JSON throws at parsing, before the editor exists, leaving preferences untouched.
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
