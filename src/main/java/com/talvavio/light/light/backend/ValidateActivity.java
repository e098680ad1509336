/*
 * Serialises an activity and its route points still marked unvalidated into a JSON request. The
 * request also carries app version, device data, any selected line and a stop acknowledgement
 * flag, and the inherited server request is configured to send it to the /activity endpoint. The
 * constructor stores the callback and activity, gives the activity to the adapter, then calls
 * setUp to configure the request. When the reply arrives, onComplete checks the status and that
 * the reply's activity_id matches. It then reads each part of the reply in its own try block and
 * reports it through the ActivityValidationAdapter callbacks, so a missing field skips only its
 * own callback.
 */
package com.talvavio.light.light.backend;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.talvavio.light.light.Auth;
import com.talvavio.light.light.Utils;
import com.talvavio.light.light.backend.interfaces.ActivityValidationAdapter;
import com.talvavio.light.light.backend.interfaces.OnTaskCompletedListener;
import com.talvavio.light.light.domain.ActivityObject;
import com.talvavio.light.light.domain.MapPoint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValidateActivity extends MyServerClass implements OnTaskCompletedListener {

    /**
     * Handed to setMaxRetries in setUp and never changed, so the request is always configured with
     * 0.
     */
    private int maxRetries = 0;
    ActivityValidationAdapter mCallback;
    private Context mContext;
    private JSONObject input;
    /**
     * The activity being validated; its id is sent as activity_id and later compared with the
     * reply's activity_id, and onComplete writes acknowledged totals back into it.
     */
    private ActivityObject activityObject;

    public ValidateActivity(Context context, ActivityObject activity, ActivityValidationAdapter callback) {
        super(context);
        mContext = context;
        mCallback = callback;
        // Callback and activity must be non-null: the callback is dereferenced here and the
        // activity throughout setUp; the adapter receives the activity before the request body is
        // built.
        mCallback.setActivityObject(activity);
        activityObject = activity;
        setUp();
    }

    private void setUp() {
        // Stays "-1" if the package lookup fails, so app_version is then sent as the integer -1
        // instead of setup stopping.
        String version = "-1";
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = String.valueOf(pInfo.versionCode);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String firId = Auth.getFirid(mContext, "null");
        try {
            JSONArray unvalidated_mappoints_json = new JSONArray();
            for (MapPoint mapPoint :
                    activityObject.getUserRoutePoints()) {
                // -1 marks points not yet validated by the server
                if (mapPoint.getValidated() == -1) {
                    JSONObject mapPoint_json = new JSONObject();
                    mapPoint_json.put("id", mapPoint.getId());
                    mapPoint_json.put("lat", mapPoint.getLatLng().latitude);
                    mapPoint_json.put("long", mapPoint.getLatLng().longitude);
                    mapPoint_json.put("local_time", mapPoint.getTime());
                    mapPoint_json.put("index", mapPoint.getIndex());
                    mapPoint_json.put("speed", mapPoint.getSpeed());
                    mapPoint_json.put("distance_delta", mapPoint.getDistanceDelta());
                    mapPoint_json.put("precision", mapPoint.getPrecision());
                    mapPoint_json.put("detected_activities", mapPoint.getDetectedActivities());
                    unvalidated_mappoints_json.put(mapPoint_json);
                }
            }
            input = new JSONObject();
            input.put("activity_id", activityObject.getId());
            input.put("platform", "android");
            input.put("activity_type", Utils.getUpdateLightsActionTypeFromActivityActionType(activityObject.getType()));
            input.put("caid", activityObject.getCaID());
            input.put("activity_millis", activityObject.getMillis());
            input.put("firid", firId);
            input.put("app_version", Integer.parseInt(version));
            JSONObject phone_data = new JSONObject();
            // Reading the Android ID has its own try, so a failure there only leaves phone_id out
            // of phone_data while the remaining device fields are still added.
            if (mContext != null) {
                try {
                    phone_data.put("phone_id", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            phone_data.put("platform", "android");
            phone_data.put("platform_version_int", String.valueOf(Build.VERSION.SDK_INT));
            phone_data.put("platform_version", Utils.getPlatformVersionString());
            phone_data.put("manufacturer", Build.MANUFACTURER);
            phone_data.put("model", Build.MODEL);
            input.put("phone_data", phone_data);
            input.put("unvalidated_mappoints", unvalidated_mappoints_json);

            JSONObject selectedLine = new JSONObject();
            // The line object is sent only when the line id is not -1; is_route_loaded is true
            // once the activity already holds an actual route polyline.
            if (activityObject.getLineId() != -1) {
                selectedLine.put("line_id", activityObject.getLineId());
                selectedLine.put("is_route_loaded", activityObject.getActualRoutePolyline() != null);
                input.put("line", selectedLine);
            }
            // Only stop state 2 sends "yes"; any other value, for example 0 or 1, sends "no".
            input.put("acknowledge_stop", activityObject.getStop() == 2 ? "yes" : "no");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Uri uri = Uri.parse(getJavaHost() + "/activity").buildUpon().build();

        Log.wtf("mytaggreq", input.toString());
        Log.wtf("mytaggreq", "SENDING TO SERVER");
        // Sets body, request method 1, URI, retry count and listener on the inherited request;
        // setListener(this) is what routes the reply to onComplete.
        super.setJSONBody(input, false);
        super.setRequestMethod(1);
        super.setUri(uri);
        super.setMaxRetries(maxRetries);
        super.setListener(this);
    }

    @Override
    public void onComplete(String result, int code, int status) {
        // Any status other than SUCCESS skips all parsing and goes straight to mCallback.onError
        // with the raw result.
        if (status == SUCCESS) {
            Log.wtf("mytagres", result);
            ArrayList<MapPoint> mapPoints = new ArrayList<>();
            ArrayList<Bundle> lines = new ArrayList<>();

            // json starts empty and activity_id as the text "null", so an unparsable body leaves
            // activity_id "null" and nothing is dispatched apart from log lines.
            JSONObject json = new JSONObject();
            String activity_id = "null";
            try {
                json = new JSONObject(result);
                activity_id = json.getString("activity_id");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.wtf("mytagres", "error converting response to json");
            }
            try {
                // took is only logged; if it is missing the exception is logged and processing
                // continues.
                double took = json.getDouble("took");
                Log.wtf("mytagres", "took: " + took);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.wtf("mytagres", "error converting response to json");
            }
            if (!activity_id.equals("null")) {
                // A reply whose activity_id differs from this activity's id is ignored entirely,
                // with no callback.
                if (activityObject.getId().equals(activity_id)) {
                    try {
                        //update mappoints details
                        JSONArray updated_mappoints = json.getJSONArray("updated_mappoints");
                        // All three totals must be present; if any is missing, the exception skips
                        // the whole map point update.
                        double liights_exp = json.getDouble("liights_exp");
                        double liights_coin = json.getDouble("liights_coin");
                        double co2 = json.getDouble("co2");
                        for (int i = 0; i < updated_mappoints.length(); i++) {
                            MapPoint mp = new MapPoint();
                            // Each array entry is taken as a point id and the MapPoint carries
                            // only that id, so an entry 42 becomes a point with id "42".
                            mp.setId(String.valueOf(updated_mappoints.get(i)));
                            mapPoints.add(mp);
                        }
                        // An empty updated_mappoints array produces no callback.
                        if (mapPoints.size() > 0) {
                            mCallback.onMapPointsUpdated(mapPoints, liights_exp, liights_coin, co2);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.wtf("mytagres", "error in updating mappoints");
                    }
                    try {
                        //add line suggestions
                        JSONArray suggested_lines_json = json.getJSONArray("probable_lines");
                        // A malformed entry throws out of the loop, so no lines are delivered even
                        // if earlier entries parsed.
                        for (int i = 0; i < suggested_lines_json.length(); i++) {
                            JSONObject lineData_json = suggested_lines_json.getJSONObject(i);
                            Bundle line = new Bundle();
                            line.putInt("line_id", lineData_json.getInt("line_id"));
                            line.putString("line_headsign", lineData_json.getString("headsign"));
                            line.putString("line_name", lineData_json.getString("line_name"));
                            line.putString("line_color", lineData_json.getString("line_color"));
                            lines.add(line);
                        }
                        // Suggestions are passed on only while the activity has no selected line.
                        if (lines.size() > 0 && activityObject.getSelectedLine()==null) {
                            mCallback.onProbableLinesReceived(lines);
                        }
                    } catch (JSONException e) {
                        Log.wtf("mytagres", "no data for probable_lines");
                    }
                    boolean on_need_stop = false;
                    try {
                        //update need stop status, if errored no updates
                        on_need_stop = json.getBoolean("on_need_stop");
                        if (on_need_stop) {
                            mCallback.onNeedStop();
                        }
                    } catch (JSONException e) {
                        Log.wtf("mytagres", "error in need stop");
                    }
                    try {
                        //acknowledge stop if needed
                        String acknowledge_stop = json.getString("acknowledge_stop");
                        if (acknowledge_stop.equals("yes")){
                            //update activity details
                            activityObject.setLiights(json.getDouble("liights_coin"));
                            activityObject.setExp(json.getDouble("liights_exp"));
                            activityObject.setCo2(json.getDouble("co2"));
                            mCallback.onStopAcknowledged(activityObject);
                        }
                        // on_need_stop keeps the value read in the previous block, or false if
                        // that read failed.
                        if (on_need_stop) {
                            mCallback.onNeedStop();
                        }
                    } catch (JSONException e) {
                        Log.wtf("mytagres", "error in need stop");
                    }

                    try {
                        //update route map points if needed
                        JSONArray route_map_points = json.getJSONArray("route_map_points");
                        // Route styling: round caps at both ends, width 16, drawn at z-index 90.
                        PolylineOptions mapRoute = new PolylineOptions()
                                .endCap(new RoundCap()).startCap(new RoundCap()).width(16).zIndex(90)
                                .color(Color.parseColor("#2b8ea5"));
                        for (int i = 0; i < route_map_points.length(); i++) {
                            JSONObject routeMapPoint = route_map_points.getJSONObject(i);
                            mapRoute.add(new LatLng(routeMapPoint.getDouble("lat"), routeMapPoint.getDouble("long")));
                        }
                        // The route is delivered only when a line is selected, the reverse of the
                        // probable-lines condition; an empty array delivers nothing.
                        if (mapRoute.getPoints().size() > 0 && activityObject.getSelectedLine()!=null) {
                            mCallback.onRouteMapPointsArrived(mapRoute);
                        }
                    } catch (JSONException e) {
                        Log.wtf("mytagres", "no data for route_map_points");
                    }
                }
            }


        } else {
            Log.wtf("mytag", "mappoint came back with error: " + result);
            // Forwards the raw result with its code and status unchanged.
            mCallback.onError(result, code, status);
        }
    }
}
