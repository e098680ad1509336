/*
 * Posts one automatically detected activity to the post_data endpoint as JSON. The constructor
 * sets the URI and starts the body with firid, app_version and platform. The chainable append
 * methods add the activity fields, and send then sets the body, the request method and a listener
 * and executes. The response is only logged.
 */
package com.talvavio.light.light.backend;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talvavio.light.light.Auth;
import com.talvavio.light.light.backend.interfaces.OnTaskCompletedListener;
import com.talvavio.light.light.domain.GFitBucket;
import com.talvavio.light.light.domain.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsertGoogleFitActivity extends MyServerClass {

    private Context mContext;
    private Uri builtUri;
    private JSONObject input;
    /**
     * Activity type strings that callers can pass to appendType, which itself accepts any string.
     */
    public static final String WALK = "walk",
    BIKE = "bike",
    OTHER = "other",
    RAILROAD = "railroad",
    BUS = "bus",
    RECYCLE = "recycle",
    CHALLENGE = "challenge",
    REMOVE = "remove",
    CAR_SHARE = "car_share";

    public InsertGoogleFitActivity(Context context, User user) {
        super(context);
        mContext = context;

        // The URI is fixed here, so every instance posts to the same endpoint.
        builtUri = Uri.parse(getNodeHost() + "/api/activities/automatic_detection/post_data").buildUpon().build();

        super.setUri(builtUri);

        input = new JSONObject();
        String appVersion;
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            // versionCode is the installed package's integer build number. "-1" is used when the
            // lookup fails, so Integer.parseInt below always receives a number.
            appVersion = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVersion = "-1";
        }
        // firid stays the string "null" when Auth.getFirid returns null or throws.
        String firid = "null";
        try {
            String tempFirid = Auth.getFirid(mContext);
            if (tempFirid != null) firid = tempFirid;
        } catch (Exception e) {
        }
        try {
            input.put("firid", firid);
            input.put("app_version", Integer.parseInt(appVersion));
            input.put("platform", "android");
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("error getting basic user info"));
            e.printStackTrace();
        }
    }

    public static InsertGoogleFitActivity with(Context context, User user) {
        return new InsertGoogleFitActivity(context, user);
    }

    public void send() {
        // Append calls must come before send so that their fields are in the body passed here.
        super.setJSONBody(input, false);
        super.setRequestMethod(1);
        // This listener only logs the response, so callers get no success or failure signal.
        super.setListener(new OnTaskCompletedListener() {
            @Override
            public void onComplete(String result, int responseCode, int customResponseCode) {
                Log.wtf("TAGGG", "result: " + result);
            }
        });
        Log.wtf("TAGGG", "sent to server: " + input.toString());
        execute();
    }

    /**
     * Each append method puts one key, and calling it twice keeps the last value; numbers are
     * stored as strings, e.g. appendDuration(60000) stores "time": "60000".
     */
    public InsertGoogleFitActivity appendId (String id) {
        try {
            input.put("activity_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public InsertGoogleFitActivity appendDate(long dateTime) {
        try {
            input.put("date", String.valueOf(dateTime));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public InsertGoogleFitActivity appendDuration(long duration) {
        try {
            input.put("time", String.valueOf(duration));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public InsertGoogleFitActivity appendType(String type) {
        try {
            input.put("type", String.valueOf(type));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * The float is stored in its decimal text form: 1.5f becomes "1.5".
     */
    public InsertGoogleFitActivity appendDistance(float distance) {
        try {
            input.put("distance", String.valueOf(distance));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Buckets are sent as an array of each bucket's toJSON, with gfit_insert_type set to "buckets"
     * alongside; an empty list sends an empty array.
     */
    public InsertGoogleFitActivity appendBuckets(ArrayList<GFitBucket> buckets) {
        JSONArray bucketArray;
        try {
            bucketArray = new JSONArray();
            for (GFitBucket bucket : buckets) {
                bucketArray.put(bucket.toJSON());
            }
            input.put("buckets", bucketArray);
            input.put("gfit_insert_type", "buckets");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
}
