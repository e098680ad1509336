/*
 * Sends a caller-supplied JSON object of sensor readings to the node host's sensorData/input_data
 * endpoint, after adding app and device details to it. run builds an instance, stores the object,
 * calls setUp and then execute on the MyServerClass base. setUp must come before execute, because
 * it sets the body, request method, URI and listener that execute uses. The server's reply comes
 * back through onComplete.
 */
package com.talvavio.light.light.backend;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.talvavio.light.light.Auth;
import com.talvavio.light.light.Utils;
import com.talvavio.light.light.backend.interfaces.OnTaskCompletedListener;

import org.json.JSONException;
import org.json.JSONObject;

public class SendSensorData extends MyServerClass implements OnTaskCompletedListener {

    private JSONObject data;

    private final Context context;

    public SendSensorData(Context context) {
        super(context);
        // Only the application context is kept, so a short-lived caller context such as an
        // Activity is not held by this request.
        this.context = context.getApplicationContext();
    }

    public static void run(Context context, JSONObject data) {
        SendSensorData sendSensorData = new SendSensorData(context);
        // data must be non-null, since setUp calls put on this same object and so changes the
        // caller's JSONObject in place.
        sendSensorData.data = data;
        sendSensorData.setUp();
        sendSensorData.execute();
    }

    private void setUp() {

        String appVersion;
        try {
            appVersion = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the server receives "-1" as the version instead of a
            // version code.
            appVersion = "-1";
            e.printStackTrace();
        }

        String firid = Auth.getFirid(context,"null");
        Uri uri = Uri.parse(getNodeHost() + "/sensorData/input_data?").buildUpon().build();

        // A failed put skips the keys after it, but the request is still set up and sent with
        // whatever was added.
        try {
            data.put("firid", firid);
            data.put("app_version", appVersion);
            data.put("platform", "android");
            data.put("platform_version_int", String.valueOf(Build.VERSION.SDK_INT));
            data.put("platform_version", Utils.getPlatformVersionString());
            data.put("manufacturer",Build.MANUFACTURER);
            data.put("model",Build.MODEL);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        super.setJSONBody(data,false);
        super.setRequestMethod(1);
        super.setUri(uri);
        super.setListener(this);


    }


    @Override
    public void onComplete(String response, int responseCode, int customResponseCode) {
        if (customResponseCode == SUCCESS) {
            try {
                JSONObject jsonObject = new JSONObject(response);
            }catch (Exception e){
                e.printStackTrace();
            }
        }


    }
}
