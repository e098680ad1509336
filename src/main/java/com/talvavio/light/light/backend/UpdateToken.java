/*
 * Builds a request whose JSON body carries the stored firid, the given push token and the platform
 * name "android", aimed at the node host's /api/user/update_token path. Everything is configured
 * through MyServerClass setters inside the constructor, with the listener attached last. JSON
 * errors that put could raise are only printed.
 */
package com.talvavio.light.light.backend;

import android.content.Context;
import android.net.Uri;

import com.talvavio.light.light.Auth;
import com.talvavio.light.light.backend.interfaces.OnTaskCompletedListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the device's push token for the signed-in user.
 */
public class UpdateToken extends MyServerClass {

    public UpdateToken(Context context, String token, OnTaskCompletedListener listener) {
        super(context);
        JSONObject input = new JSONObject();
        try {
            input.put("firid", Auth.getFirid(context, "null"));
            input.put("token", token);
            input.put("platform", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.setJSONBody(input, false);
        super.setRequestMethod(1);
        super.setUri(Uri.parse(getNodeHost() + "/api/user/update_token"));
        super.setListener(listener);
    }
}
