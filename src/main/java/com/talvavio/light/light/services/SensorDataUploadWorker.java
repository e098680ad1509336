/*
 * Buffers sensor data as separate private files whose names are listed in a JSON ledger in the
 * default shared preferences, and uploads them through WorkManager. saveDataToFile adds an id to
 * the ledger and writes the file. doWork runs only on a Wi-Fi transport: it drains every entry
 * through retrieveAllData, which deletes the files and resets the ledger, then posts the strings
 * in size-limited batches through SendSensorData. syncWork schedules or cancels the periodic job
 * from the "tmd_sensor_data" preference. Both ledger methods are static synchronized, so a save
 * can never interleave with a drain.
 */
package com.talvavio.light.light.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talvavio.light.light.LiightAnalytics;
import com.talvavio.light.light.Utils;
import com.talvavio.light.light.backend.SendSensorData;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SensorDataUploadWorker extends Worker {

    /**
     * Unique name under which the periodic request is enqueued, and by which syncWork cancels it.
     */
    private static final String SENSOR_DATA_WORKER_NAME = "SENSOR_DATA_WORKER_NAME";
    /**
     * Added to the periodic request and also used as the log tag; the one-off request from
     * runWorker carries no tag.
     */
    private static final String SENSOR_DATA_WORKER_TAG = "SENSOR_DATA_WORKER";
    /**
     * Preference key whose value is a JSON array of file names, each "sd___" followed by a random
     * hex string.
     */
    private static final String LEDGER_KEY = "liight_ledger_sensor_data";

    /**
     * Any value other than "send" cancels the periodic work, including the "none" default when the
     * preference is unset.
     */
    public static void syncWork(@NonNull Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String sensorDataSetting = preferences.getString("tmd_sensor_data", "none");
        if (sensorDataSetting.equals("send")) {
            SensorDataUploadWorker.scheduleWork(context.getApplicationContext());
        } else
            WorkManager.getInstance(context).cancelUniqueWork(SENSOR_DATA_WORKER_NAME);
    }

    /**
     * The period is 15 minutes, WorkManager's minimum, and CONNECTED allows any network, so doWork
     * still checks for Wi-Fi itself; KEEP leaves an already enqueued request untouched, so
     * repeated syncWork calls don't restart its schedule.
     */
    private static void scheduleWork(@NonNull Context context) {
        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        final PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(SensorDataUploadWorker.class, 15, TimeUnit.MINUTES)
                .addTag(SENSOR_DATA_WORKER_TAG)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5 * 60 * 60 * 1000, TimeUnit.MILLISECONDS)
                .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(SENSOR_DATA_WORKER_NAME, ExistingPeriodicWorkPolicy.KEEP, req);
        LiightAnalytics.with(context.getApplicationContext()).setType("scheduling_SENSOR_DATA").sendToExternal(false).send();
    }


    /**
     * Not enqueued under the unique name, so it can run beside the periodic job; because
     * retrieveAllData is synchronized, the second drain finds an empty ledger.
     */
    public static void runWorker(@NonNull Context context) {
        // once off
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SensorDataUploadWorker.class).build();
        WorkManager.getInstance(context).enqueue(request);
    }

    /**
     * Cancels by tag rather than by unique name, so untagged one-off requests from runWorker are
     * not cancelled.
     */
    public static void unscheduleWork(@NonNull Context context) {
        Log.wtf(SENSOR_DATA_WORKER_TAG, "CANCELING ALL SENSOR_DATA WORK!!!");
        LiightAnalytics.with(context.getApplicationContext()).setType("canceling_SENSOR_DATA_work").sendToExternal(false).send();
        WorkManager.getInstance(context).cancelAllWorkByTag(SENSOR_DATA_WORKER_TAG);
    }

    public SensorDataUploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Looks only at the active network's transports; returns false when the service, the active
     * network or its capabilities are missing.
     */
    private boolean isConnectedToWifi() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network n = cm.getActiveNetwork();
        if (n == null) return false;
        NetworkCapabilities nc = cm.getNetworkCapabilities(n);

        //Only a wifi transport counts
        return (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
    }


    @NonNull
    @Override
    public Result doWork() {
        LiightAnalytics.with(getApplicationContext()).setType("SENSOR_DATA_do_work_executed").sendToExternal(false).send();

        // Without Wi-Fi the run ends before retrieveAllData is called, so buffered files and the
        // ledger stay on disk for a later run.
        if (!isConnectedToWifi()) {
            LiightAnalytics.with(getApplicationContext()).setType("SENSOR_DATA_do_work_executed__NOT_connected_to_wifi").sendToExternal(false).send();
            return Result.failure();
        } else
            LiightAnalytics.with(getApplicationContext()).setType("SENSOR_DATA_do_work_executed__connected_to_wifi").sendToExternal(false).send();

        // The files are deleted and the ledger cleared inside this call, before any upload starts,
        // so from here on the data exists only in this list.
        ArrayList<String> data = retrieveAllData(getApplicationContext());

        JSONArray batch = new JSONArray();
        int sizeOfBatch = 0;
        for (String d : data) {
            // Size is estimated as 8 bits per char against 1,048,576 (2^20): a batch closes once
            // it passes 131,072 chars, e.g. at the 132nd entry of 1,000 chars (132 × 8,000 =
            // 1,056,000), and the entry that crosses the limit is sent inside that batch.
            sizeOfBatch += (d.length() * 8);
            batch.put(d);

            //send in packages once the estimated size passes the limit
            if (sizeOfBatch > 1048576) {
                sendToServer(batch);
                // Starts a new array and counter for the next batch instead of clearing the one
                // just handed to sendToServer.
                batch = new JSONArray();
                sizeOfBatch = 0;
            }
        }
        // Sends the last partial batch; when nothing was stored, no request is made at all.
        if (batch.length() > 0) {
            sendToServer(batch);
        }

        return Result.success();
    }

    /**
     * Wraps the batch as {"data": [...]} and hands it to SendSensorData.run; if put fails, the
     * catch only logs, and the body is still sent.
     */
    private void sendToServer(JSONArray batch) {
        JSONObject body = new JSONObject();
        try {
            body.put("data", batch);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SendSensorData.run(getApplicationContext(), body);
    }

    /**
     * Drops the new data silently once the ledger holds more than 1000 ids, so at most 1001
     * entries are buffered: at length 1000 the id is still added, and at 1001 the method returns.
     */
    public static synchronized void saveDataToFile(Context context, String dataToSave) {
        // get the ledger list
        String id = "sd___" + Utils.randomHexString(10);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            String currentLedgerJSON = preferences.getString(LEDGER_KEY, "[]");
            JSONArray ledger = new JSONArray(currentLedgerJSON);

            // cap the number of stored entries
            if (ledger.length() > 1000) {
                return;
            } else {
                // The id is recorded before the file is written; if the write fails, the id stays
                // in the ledger and retrieveAllData's per-entry catch skips it.
                ledger.put(id);
                preferences.edit().putString(LEDGER_KEY, ledger.toString()).apply();
            }
            // save the data to its own file
            try (FileOutputStream ledger_fos = context.openFileOutput(id, Context.MODE_PRIVATE)) {
                // MODE_PRIVATE replaces any existing file of the same name rather than appending
                // to it.
                ledger_fos.write(dataToSave.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Function to read all data and return it; synchronized with saveDataToFile, so no id saved
    // between reading the ledger and resetting it is lost
    @NonNull
    public static synchronized ArrayList<String> retrieveAllData(Context context) {
        // Returns an empty list when the ledger is empty or cannot be parsed.
        ArrayList<String> dataList = new ArrayList<>();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            String currentLedgerJSON = preferences.getString(LEDGER_KEY, "[]");
            JSONArray ledger = new JSONArray(currentLedgerJSON);
            for (int fileId = 0; fileId < ledger.length(); fileId++) {
                // Each entry has its own try, so an unreadable file skips only that entry; its id
                // is still dropped when the ledger is reset below.
                try {
                    String sensorDataId = ledger.getString(fileId);
                    FileInputStream fis = context.openFileInput(sensorDataId);
                    InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
                    StringBuilder sensorData = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(isr)) {
                        String line = reader.readLine();
                        while (line != null) {
                            // A '\n' follows every line, so a file without a trailing newline
                            // gains one, and an empty file yields "".
                            sensorData.append(line).append('\n');
                            line = reader.readLine();
                        }
                    }
                    // add sensor data to the list
                    dataList.add(sensorData.toString());
                    // remove the sensor data file once read
                    context.getFileStreamPath(sensorDataId).delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reset ledger
            preferences.edit().putString(LEDGER_KEY, "[]").apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataList;
    }
}
