/*
 * Loads map points for a visible region. send stores the bounds and callback, setUp builds a query
 * from the enlarged bounds and the stored deactivated filters, and execute runs it. onComplete
 * turns the "data_points" array into MapInfoPoint objects. It reports them to the OnMapDataArrived
 * callback together with two display flags from "button_segmentation"; failed requests go to
 * onError.
 */
package com.talvavio.light.light.backend;

import android.content.Context;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.talvavio.light.light.backend.interfaces.OnMapDataArrived;
import com.talvavio.light.light.backend.interfaces.OnTaskCompletedListener;
import com.talvavio.light.light.domain.MapInfoPoint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMapData extends MyServerClass implements OnTaskCompletedListener {

    private Context mContext;
    private OnMapDataArrived mCallback;
    private LatLngBounds mBounds;
    public static long millis;

    private ArrayList<MapInfoPoint> mMapPoints;

    public GetMapData(Context context) {
        super(context);
        mContext = context;
    }

    public static GetMapData with(Context context) {
        return new GetMapData(context);
    }

    /**
     * The bounds must be stored before setUp, which reads mBounds. The callback must be non-null,
     * because onComplete calls it without a check.
     */
    public void send(LatLngBounds bounds, OnMapDataArrived callback) {
        mCallback = callback;
        mBounds = bounds;
        setUp();
        execute();
    }

    private void setUp() {
        Context context = mContext.getApplicationContext();
        // The stored filter list defaults to "[]" and is passed on unchanged as a string.
        String filters = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("deactivated_map_filters", "[]");
        Uri.Builder builder = Uri.parse("https://php.backend.example/api/v2/app/get_initial_map_data.php?").buildUpon();
        // Each edge is pushed outward by 10% of the span, so the requested box is 120% of the
        // visible one on each axis; for example, latitudes from 0 to 10 are sent as southwest -1
        // and northeast 11.
        builder.appendQueryParameter("northeast_lat",
                String.valueOf(mBounds.northeast.latitude + 0.1 * (mBounds.northeast.latitude - mBounds.southwest.latitude)))
                .appendQueryParameter("northeast_lon",
                        String.valueOf(mBounds.northeast.longitude + 0.1 * (mBounds.northeast.longitude - mBounds.southwest.longitude)))
                .appendQueryParameter("southwest_lat",
                        String.valueOf(mBounds.southwest.latitude - 0.1 * (mBounds.northeast.latitude - mBounds.southwest.latitude)))
                .appendQueryParameter("southwest_lon",
                        String.valueOf(mBounds.southwest.longitude - 0.1 * (mBounds.northeast.longitude - mBounds.southwest.longitude)))
                .appendQueryParameter("deactivated_filters", filters);
        super.setUri(builder);
        super.setListener(this);
    }

    @Override
    public void onComplete(String result, int responseCode, int customResponseCode) {
        if (customResponseCode != SUCCESS) {
            mCallback.onError(result, responseCode, customResponseCode);
        } else {
            // Both flags default to true, so a body without "button_segmentation" still shows
            // waiting times and filters.
            boolean showWaitingTime = true;
            boolean showMapFilters = true;
            mMapPoints = new ArrayList<>();
            try {
                JSONObject obj = new JSONObject(result);
                // The map filters flag is only read when the waiting times flag could be read
                try {
                    showWaitingTime = obj.getJSONObject("button_segmentation").getBoolean("show_waiting_times");
                    showMapFilters = obj.getJSONObject("button_segmentation").getBoolean("show_map_filters");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A missing "data_points" or a missing lat, lon, filter_id or text_png throws
                // JSONException and ends the loop; points parsed before that stay in mMapPoints.
                JSONArray jsArr = obj.getJSONArray("data_points");
                for (int i = 0; i < jsArr.length(); i++) {
                    JSONObject item = jsArr.getJSONObject(i);
                    MapInfoPoint mapPoint = new MapInfoPoint(mContext);
                    // lat and lon arrive as strings and are parsed to doubles.
                    mapPoint.setPosition(new LatLng(
                            Double.parseDouble(item.getString("lat")),
                            Double.parseDouble(item.getString("lon"))
                    ));
                    mapPoint.setFilterID(item.getString("filter_id"));
                    mapPoint.setTextPng(item.getString("text_png"));
                    // Optional fields are set only when present and not the literal text "null",
                    // which is how a JSON null reads through getString.
                    if(item.has("color") && !item.getString("color").equals("null"))
                        mapPoint.setColor(item.getString("color"));
                    if (item.has("action") && !item.getString("action").equals("null"))
                        mapPoint.setAction(item.getString("action"));
                    if (item.has("action_extra") && !item.getString("action_extra").equals("null"))
                        mapPoint.setActionExtra(item.getString("action_extra"));
                    mMapPoints.add(mapPoint);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mCallback.onError(result, -1, -2);
            }
            mCallback.onComplete(mMapPoints, showWaitingTime, showMapFilters);
        }
    }
}
