/*
 * Pulls the user's recent physical activity from Google Fit and forwards it to the backend.
 * execute runs on a background thread and acts as a gate. A missing activity-recognition
 * permission, a user flagged inactive, or a missing or under-subscribed Google account each turn
 * automatic detection off and unschedule the periodic worker. A valid account instead schedules
 * the worker and calls updateGFitActivity. That sync runs at most once per 30 minutes, using a
 * timestamp in shared preferences, and clamps its window to the last 10 days. It reads aggregated
 * buckets split by activity segment, flattens each bucket that is not still or in a vehicle into a
 * GFitBucket in mBuckets, and sends the whole list with InsertGoogleFitActivity.
 */
package com.talvavio.light.light.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessActivities;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Subscription;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.fitness.result.SessionReadResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talvavio.light.light.LiightAnalytics;
import com.talvavio.light.light.Utils;
import com.talvavio.light.light.backend.InsertGoogleFitActivity;
import com.talvavio.light.light.backend.UpdateUser;
import com.talvavio.light.light.backend.interfaces.OnUserRecievedListener;
import com.talvavio.light.light.backend.interfaces.UpdateUserListener;
import com.talvavio.light.light.fragments.AutomaticDetectionFragment;
import com.talvavio.light.light.services.GFitWorker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * An instance keeps per-sync state in fields (user, mBuckets), so the static updateGFitActivity
 * builds a fresh instance for each sync.
 */
public class GoogleFitApi {

    /**
     * 3,600,000 ms; the long literals keep products such as 10*24*HOUR_MILLIS (864,000,000 ms) in
     * long arithmetic.
     */
    public static long HOUR_MILLIS = 60l*60l*1000l;
    /**
     * Holds the wall-clock millis of the last sync attempt; a missing value reads as 0, so the
     * first sync is never throttled.
     */
    public static final String KEY_LAST_GFIT_UPDATED_TS = "KEY_LAST_GFIT_UPDATED_TS";

    /**
     * Run looking for new datapoints in Google Fit, but only if the user has accepted the permissions
     */
    public static void execute(final Context context, final User user) {
        // All work runs off the caller's thread; any exception thrown inside is caught and
        // printed, so execute itself returns nothing and reports nothing.
        new Thread() {
            public void run() {
                if (context != null) {
                    try {

                        // From Android 10 (API 29) the activity recognition runtime permission is
                        // required. Without it the flag is cleared locally and sent to the server
                        // as "0". Only after the server confirms is the worker unscheduled and
                        // detection switched off; OnError below does nothing further.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(context.getApplicationContext(), android.Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                            user.setGoogleFitActive(false);
                            UpdateUser.with(context).updateGoogleFitActive("0").send(
                                    new UpdateUserListener() {
                                        @Override
                                        public void OnComplete(UpdateUserResult result) {
                                            GFitWorker.unscheduleWork(context);
                                            showNeedAuthDialog(context, user);
                                            LiightAnalytics.with(context)
                                                    .setType("show_automatic_detection_auth_dialog")
                                                    .setVal1("physical activity runtime permission not active on phone")
                                                    .sendToExternal(false)
                                                    .send();
                                        }

                                        @Override
                                        public void OnError(int errorCode) {

                                        }
                                    });
                        } else if (!user.isGoogleFitActive()) {
                            // The user is already flagged inactive, so no server update is sent;
                            // only the worker is stopped and detection switched off.
                            GFitWorker.unscheduleWork(context);

                            showNeedAuthDialog(context, user);
                            LiightAnalytics.with(context)
                                    .setType("show_automatic_detection_auth_dialog")
                                    .setVal1("google fit is not active on user object")
                                    .sendToExternal(false)
                                    .send();
                        } else {

                            // Passing true makes the account count as valid only after
                            // checkSubscribed sees enough recording subscriptions.
                            getSignedInUserAccount(context, new OnUserRecievedListener() {
                                @Override
                                public void OnReceived(GoogleSignInAccount googleSignInAccount) {
                                    // The account is valid, so the periodic worker is kept
                                    // scheduled and a sync starts now; that sync may still return
                                    // early because of the 30-minute throttle.
                                    GFitWorker.scheduleWork(context);
                                    GoogleFitApi.updateGFitActivity(context.getApplicationContext(), user);
                                }

                                @Override
                                public void OnError() {
                                    // Reached when there is no signed-in account, too few
                                    // subscriptions, or a failed subscription listing. It follows
                                    // the permission branch: clear the flag locally and on the
                                    // server, then stop the worker and switch detection off.
                                    user.setGoogleFitActive(false);
                                    UpdateUser.with(context).updateGoogleFitActive("0").send(
                                            new UpdateUserListener() {
                                                @Override
                                                public void OnComplete(UpdateUserResult result) {
                                                    GFitWorker.unscheduleWork(context);
                                                    LiightAnalytics.with(context)
                                                            .setType("show_automatic_detection_auth_dialog")
                                                            .setVal1("google user is null on phone")
                                                            .sendToExternal(false)
                                                            .send();
                                                    showNeedAuthDialog(context, user);
                                                }

                                                @Override
                                                public void OnError(int errorCode) {

                                                }
                                            });



                                }
                            }, true);
                        }
                    }
                    catch (Exception e) { e.printStackTrace();}
                }
            }
        }.start();
    }

    /**
     * Static entry point used by execute and callable from elsewhere; each call works on its own
     * new instance.
     */
    public static void updateGFitActivity(Context context, User user) {
        new GoogleFitApi(context).updateGFitActivity(user);
    }

    private static final String TAG = "GoogleFitApi";

    private static final String DETECTED_ID_EXAMPLE = "1111111111111-1111111111111";
    private static final String INSERTED_ID_EXAMPLE = "1111111111111";
    private static final String DETECTED_FORMAT = "\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d-\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d";
    private static final String INSERTED_FORMAT = "\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d";
    private static final String REGISTERED_ID_EXAMPLE = "1111111111111-1111111111111";
    private static final String REGISTERED_FORMAT = "\\w\\w\\w\\w\\w\\w\\w\\w\\w\\w\\w\\w\\w\\w\\w\\w";
    String strFormatedEndTime;
    ArrayList<GoogleFitSession> sessionsArrayList = new ArrayList<>();
    private SessionReadResponse sessionReadResponse;
    private Context mContext;
    private User user;
    private float totalLights = 0;
    private float totalExp = 0;
    /**
     * Recreated in getAndAnalyzeBuckets once an account is found and filled only by analyzeBucket
     * before the list is sent.
     */
    private ArrayList<GFitBucket> mBuckets;
    public GoogleFitApi(Context context) {
        mContext = context;
    }

    public static String getTAG() {
        return TAG;
    }

    public void updateGFitActivity(User user) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        long lastUpdateMillis = sharedPreferences.getLong(KEY_LAST_GFIT_UPDATED_TS, 0l);
        // Throttle window is 30*60*1000 = 1,800,000 ms. Example: last update 10 minutes ago gives
        // 600,000 < 1,800,000, so it logs "600 seconds ago" and returns.
        if (System.currentTimeMillis() - lastUpdateMillis < 30 * 60 * 1000) {
            LiightAnalytics.with(mContext)
                    .setType("gfit_not_updating_too_often_updates")
                    .setVal1("Last update was "+ Math.round((System.currentTimeMillis() - lastUpdateMillis)/1000d) +" seconds ago")
                    .sendToExternal(false)
                    .send();
            return;
        }
        // Written synchronously with commit and before the read starts, so the throttle counts
        // attempts rather than successful uploads.
        sharedPreferences.edit().putLong(KEY_LAST_GFIT_UPDATED_TS, System.currentTimeMillis()).commit();

        // Kept in a field because the success callback later passes it to InsertGoogleFitActivity.
        this.user = user; //for updating the user userStatus later.
        Calendar calendar = user.getGoogleFitLastTime();
        // With no stored last time the start is now, which the next check turns into a 1 ms
        // window.
        if (calendar == null) calendar = Utils.getCalendarNow();
        Log.wtf("TAG", "calendar: "+ calendar.toString());
        long startTime = calendar.getTimeInMillis();
        Calendar endCal = Utils.getCalendarNow();
        long endTime = endCal.getTimeInMillis();
        // Keeps the range non-empty: a stored time equal to or later than now becomes end minus 1
        // ms.
        if (endTime <= startTime) startTime = endTime-1;

        // Example: a last sync 15 days ago moves the start to endTime minus 864,000,000 ms,
        // exactly 10 days back.
        if (endTime - startTime > 10*24*HOUR_MILLIS) {
            LiightAnalytics.with(mContext)
                    .setType("gfit_sync_time_too_long")
                    .setVal1("Start time sync was " + Utils.getStringFromCalendar(calendar))
                    .sendToExternal(false)
                    .send();
            //we're not bringing more than 10 days worth of data from google.
            startTime = endTime-10*24*HOUR_MILLIS;
        }
        // Written back so the range logged below shows the clamped values actually requested.
        calendar.setTimeInMillis(startTime);
        endCal.setTimeInMillis(endTime);

        LiightAnalytics.with(mContext)
                .setType("gfit_update_asking_for_api")
                .setVal1("StartTime: " + Utils.getStringFromCalendar(calendar) + ", endTime: "+ Utils.getStringFromCalendar(endCal))
                .sendToExternal(false)
                .send();

        // The read is asynchronous; this method returns before any data arrives.
        getAndAnalyzeBuckets(startTime, endTime);
    }


    /**
     * Passes false because only a signed-in account is needed here; subscriptions are checked in
     * execute.
     */
    private void getAndAnalyzeBuckets(long startTime, long endTime) {
        getSignedInUserAccount(mContext, new OnUserRecievedListener() {
            @Override
            public void OnReceived(GoogleSignInAccount googleSignInAccount) {

                // Reset on each read so buckets from an earlier call on this instance are not sent
                // again.
                mBuckets = new ArrayList<>();

                // Requests aggregates for steps, distance, activity summary, move minutes and
                // speed, with one bucket per activity segment of at least 1 second.
                // enableServerQueries lets the read include data held on the Fit server, not only
                // on the device.
                DataReadRequest dataReadRequest =
                        new DataReadRequest.Builder()
                                .aggregate(DataType.TYPE_STEP_COUNT_DELTA, DataType.AGGREGATE_STEP_COUNT_DELTA)
                                .aggregate(DataType.TYPE_DISTANCE_DELTA, DataType.AGGREGATE_DISTANCE_DELTA)
                                .aggregate(DataType.TYPE_ACTIVITY_SEGMENT, DataType.AGGREGATE_ACTIVITY_SUMMARY)
                                .aggregate(DataType.TYPE_MOVE_MINUTES, DataType.AGGREGATE_MOVE_MINUTES)
                                .aggregate(DataType.TYPE_SPEED, DataType.AGGREGATE_SPEED_SUMMARY)

                                .enableServerQueries()
                                .bucketByActivitySegment(1, TimeUnit.SECONDS)
                                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                                .build();

                // The completion listener only logs and reports both outcomes; the success
                // listener does the actual processing.
                Fitness.getHistoryClient(mContext, googleSignInAccount).readData(dataReadRequest)
                        .addOnCompleteListener(new OnCompleteListener<DataReadResponse>() {
                            @Override
                            public void onComplete(@NonNull Task<DataReadResponse> task) {
                                try {
                                    if (!task.isSuccessful()) {
                                        // Failures are reported to Crashlytics; the success
                                        // listener below does not run for them.
                                        FirebaseCrashlytics.getInstance().recordException(task.getException());
                                    }
                                    // A failed read has no result, only its exception.
                                    Object status = task.isSuccessful() ? task.getResult().getStatus() : null;
                                    Log.println(Log.ERROR, TAG, "completed: " + status);

                                    LiightAnalytics.with(mContext)
                                            .setType("gfit_data_read_request_complete")
                                            .setVal1("With result: "+ status + ", with exception: "+task.getException())
                                            .sendToExternal(false)
                                            .send();

                                } catch (Exception e) { e.printStackTrace();}
                            }
                        })
                        .addOnSuccessListener(new OnSuccessListener<DataReadResponse>() {
                            @Override
                            public void onSuccess(DataReadResponse dataReadResponse) {

                                for (Bucket bucket : dataReadResponse.getBuckets()) {

                                    // Still and in-vehicle segments are dropped here;
                                    // analyzeBucket may drop unknown ones as well.
                                    if (!bucket.getActivity().equals(FitnessActivities.STILL) && !bucket.getActivity().equals(FitnessActivities.IN_VEHICLE))
                                        analyzeBucket(bucket);
                                }

                                // Sent once per successful read, even when every bucket was
                                // filtered out and mBuckets is empty.
                                InsertGoogleFitActivity.with(mContext, user).appendBuckets(mBuckets).send();

                                LiightAnalytics.with(mContext)
                                        .setType("sending_gfit_data_to_server")
                                        .setVal1("buckets sent: " + mBuckets.size())
                                        .sendToExternal(false)
                                        .send();
                            }
                        });

                Log.println(Log.ERROR, TAG, "Read gfit data");
            }

            @Override
            public void OnError() {
                LiightAnalytics.with(mContext)
                        .setType("gfit_error_getting_google_user")
                        .sendToExternal(false)
                        .send();
            }
        }, false);


    }

    /**
     * Copies the times and activity of one bucket into a GFitBucket, with the id set to the
     * decimal string of bucket.hashCode(). Data sets are matched by substrings of their type name,
     * and only their first data point is read.
     */
    private void analyzeBucket(Bucket bucket) {

        GFitBucket gFitBucket = new GFitBucket();
        gFitBucket.setId("" + bucket.hashCode());
        gFitBucket.setActivityType(bucket.getActivity());
        gFitBucket.setStartTime(bucket.getStartTime(TimeUnit.MILLISECONDS));
        gFitBucket.setEndTime(bucket.getEndTime(TimeUnit.MILLISECONDS));
        for (DataSet dataSet : bucket.getDataSets()) {
            //This means it counted steps
            if (dataSet.getDataType().getName().contains("step_count.delta") && dataSet.getDataPoints().size() > 0 && dataSet.getDataPoints().get(0).getDataType().getFields().size() > 0) {
                // The guards above leave the step count at its default when the data set is empty
                // or its type has no fields.
                gFitBucket.setStepsNum(dataSet.getDataPoints().get(0).getValue(dataSet.getDataPoints().get(0).getDataType().getFields().get(0)).asInt());
            }

            if (dataSet.getDataType().getName().contains("active_minutes") && dataSet.getDataPoints().size() > 0 && dataSet.getDataPoints().get(0).getDataType().getFields().size() > 0) {
                // Move minutes come from the first field of data sets whose type name contains
                // active_minutes.
                gFitBucket.setMoveMinutes(dataSet.getDataPoints().get(0).getValue(dataSet.getDataPoints().get(0).getDataType().getFields().get(0)).asInt());
            }

            if (dataSet.getDataType().getName().contains("distance.delta") && dataSet.getDataPoints().size() > 0 && dataSet.getDataPoints().get(0).getDataType().getFields().size() > 0) {
                gFitBucket.setDistance(dataSet.getDataPoints().get(0).getValue(dataSet.getDataPoints().get(0).getDataType().getFields().get(0)).asFloat());
            }

            // second field of the activity summary is the duration in milliseconds
            if (dataSet.getDataType().getName().contains("activity.summary") && dataSet.getDataPoints().size() > 0 && dataSet.getDataPoints().get(0).getDataType().getFields().size() > 1) {
                // Integer division truncates; for example 90,500 ms becomes 90 seconds.
                gFitBucket.setDurationSeconds(dataSet.getDataPoints().get(0).getValue(dataSet.getDataPoints().get(0).getDataType().getFields().get(1)).asInt() / 1000);
            }

            //Record the device that produced the data
            if (dataSet.getDataPoints().size() > 0
                    && dataSet.getDataPoints().get(0).getOriginalDataSource().getDevice() != null
                    && dataSet.getDataPoints().get(0).getOriginalDataSource().getDevice().toString() != null
                    && !dataSet.getDataPoints().get(0).getOriginalDataSource().getDevice().toString().contains("null"))
                gFitBucket.setDevice(dataSet.getDataPoints().get(0).getOriginalDataSource().getDevice().toString());

        } //for datasets

        //if user's activity is unknown, skip it when there are no steps or a big distance, otherwise it's just a walk
        if (gFitBucket.getActivityType().equals(FitnessActivities.UNKNOWN)) {
            // Examples: unknown with 0 steps is dropped; 500 steps over 400 m is kept as "walk";
            // 12,000 steps over 15,000 m is dropped because the distance exceeds 10,000.
            if (gFitBucket.getStepsNum() == 0 || gFitBucket.getDistance() > 10000) return;
            else gFitBucket.setActivityType("walk");
        }

        mBuckets.add(gFitBucket);
    }

    /**
     * Uses the last account cached by Google Sign-In. The listener gets one callback, either
     * synchronously or, when checkSubscribed is true, from the subscription task; with no account,
     * OnError fires before the analytics event is sent.
     */
    private static void getSignedInUserAccount(Context context, OnUserRecievedListener listener, boolean checkSubscribed) {

        if (GoogleSignIn.getLastSignedInAccount(context) != null) {
            Log.wtf(TAG, "last signed in account was not null");
            if (checkSubscribed) checkSubscribed(context, listener, GoogleSignIn.getLastSignedInAccount(context));
            else listener.OnReceived(GoogleSignIn.getLastSignedInAccount(context));

        }
        else {
            Log.wtf(TAG, "last signed in account was NULL");
            listener.OnError();
            LiightAnalytics.with(context)
                    .setType("show_automatic_detection_auth_dialog")
                    .setVal1("no google account present")
                    .send();
        }
    }

    private static void checkSubscribed(final Context context, final OnUserRecievedListener listener, final GoogleSignInAccount googleSignInAccount) {
        // Only counts are compared, so any subscriptions at least as many as
        // AutomaticDetectionFragment.datatypes pass, whatever types they cover. Example: 3
        // subscriptions against 4 expected gives OnError. A failed listing also gives OnError.
        Fitness.getRecordingClient(context, googleSignInAccount)
                .listSubscriptions()
                .addOnSuccessListener(
                        new OnSuccessListener<List<Subscription>>() {
                            @Override
                            public void onSuccess(List<Subscription> subscriptions) {
                                Log.wtf(TAG, "Checking if subscribed: onSuccess: number of subscriptions: " + subscriptions.size());
                                if (subscriptions.size() >= AutomaticDetectionFragment.datatypes.size()) {
                                    listener.OnReceived(googleSignInAccount);
                                }
                                else {
                                    listener.OnError();
                                    LiightAnalytics.with(context)
                                            .setType("show_automatic_detection_auth_dialog")
                                            .setVal1("not all options subscriptions were accepted"+
                                                    ". Subscription size: "+subscriptions.size()
                                                    +" and should have "+ AutomaticDetectionFragment.datatypes.size()
                                            )
                                            .send();
                                }
                            }
                        })
                        .addOnFailureListener(e -> listener.OnError());
    }

    /**
     * Debug dump: logs the bucket's local start and end times and its activity, then each data set
     * through dumpDataSet.
     */
    private void dumpBucket(Bucket bucket) {

        Calendar localStartTime = Calendar.getInstance();
        localStartTime.setTimeInMillis(bucket.getStartTime(TimeUnit.MILLISECONDS));
        Calendar localEndTime = Calendar.getInstance();
        localEndTime.setTimeInMillis(bucket.getEndTime(TimeUnit.MILLISECONDS));

        Log.wtf(TAG, "   ");
        Log.wtf(TAG, "   ");
        Log.wtf(TAG, "   ");
        Log.wtf(TAG, "NEW BUCKET: " + bucket.hashCode());
        Log.wtf(TAG, "bucket date: from " + Utils.getStringFromCalendar(localStartTime) + " to " + Utils.getStringFromCalendar(localEndTime));
        Log.wtf(TAG, "bucket activity: " + bucket.getActivity());
        for (DataSet dataSet : bucket.getDataSets()) {
            dumpDataSet(dataSet);
        }


    }

    private static void dumpDataSet(DataSet dataSet) {
        Log.wtf(TAG, "   ");
        Log.wtf(TAG, "   ");
        Log.wtf(TAG, "  NEW DATASET: " + dataSet.getDataType().getName());
        Log.wtf(TAG, "  DataPoints size: " + dataSet.getDataPoints().size());

        // Prints point times as 24-hour yyyy-MM-dd HH:mm:ss in the device's default time zone.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE);
        int pointNum = 1;
        for (DataPoint dp : dataSet.getDataPoints()) {
            Log.wtf(TAG, "   ");
            Log.wtf(TAG, "   ");
            Log.wtf(TAG, "      Data point: " + pointNum);
            Log.wtf(TAG, "      Type: " + dp.getDataType().getName());
            Log.wtf(TAG, "      Start: " + dateFormat.format(dp.getStartTime(TimeUnit.MILLISECONDS)));
            Log.wtf(TAG, "      End: " + dateFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS)));
            Log.wtf(TAG, "      Device: " + dp.getOriginalDataSource().getDevice());
            Log.wtf(TAG, "      Fields size: " + dp.getDataType().getFields().size());
            int fieldNum = 0;

            for (Field field : dp.getDataType().getFields()) {
                fieldNum++;
                Log.wtf(TAG, "   ");
                Log.wtf(TAG, "          Field " + fieldNum + ": " + field.getName());
                // Activity values are stored as ints; asActivity turns them into the activity name
                // for the log.
                if (field.getName().equals("activity")) {
                    Log.wtf(TAG, "          Value: " + dp.getValue(field).asActivity());
                } else {
                    Log.wtf(TAG, "          Value: " + dp.getValue(field));
                }

            }

            pointNum++;
        }

    }

    /**
     * Only turns off the is_automatic_detection_enabled preference, written asynchronously with
     * apply; it is synchronized on the class.
     */
    synchronized private static void showNeedAuthDialog(Context context, User user) {

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("is_automatic_detection_enabled", false).apply();

    }

}
