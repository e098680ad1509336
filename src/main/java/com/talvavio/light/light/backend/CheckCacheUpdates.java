/*
 * Asks the sync_updates endpoint for cache changes since the timestamp stored under
 * "liight_web_archive_sync_dt" and hands the returned "updates" array to WBUtils.syncUpdates. The
 * static run is the entry point: it sets syncDt, builds the URI and listener, then executes, in
 * that order, since the constructor alone prepares no request.
 */
package com.talvavio.light.light.backend;

import android.content.Context;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import com.talvavio.light.light.WBUtils;
import com.talvavio.light.light.backend.interfaces.OnTaskCompletedListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckCacheUpdates extends MyServerClass implements OnTaskCompletedListener {

    /**
     * Package-private and assigned by run after construction; null when no timestamp has been
     * stored yet.
     */
    String syncDt;
    private final Context context;

    public CheckCacheUpdates(Context context) {
        super(context);
        // Only the application context is stored, and it is what WBUtils.syncUpdates receives.
        this.context = context.getApplicationContext();
    }

    public static void run(Context context) {
        String syncDt = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("liight_web_archive_sync_dt", null);
        CheckCacheUpdates cacheUpdates = new CheckCacheUpdates(context);
        cacheUpdates.syncDt = syncDt;
        cacheUpdates.setUp();
        cacheUpdates.execute();
    }

    private void setUp() {
        Uri.Builder builder = Uri.parse(getNodeHost() + "/wb_cache/sync_updates?").buildUpon();
        builder.appendQueryParameter("sync_dt", syncDt);
        super.setUri(builder);
        super.setListener(this);
    }

    @Override
    public void onComplete(String result, int responseCode, int customResponseCode) {
        // Only successful responses are used; other outcomes are dropped. A body without "updates" is
        // caught here and nothing is synced.
        if (customResponseCode == SUCCESS) {
            try {
                JSONObject obj = new JSONObject(result);
                JSONArray json = obj.getJSONArray("updates");
                WBUtils.syncUpdates(context, json);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
