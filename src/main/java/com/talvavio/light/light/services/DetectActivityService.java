/*
 * Runs a walking-detection state machine driven by activity-recognition results. Each delivered
 * intent is handled on the IntentService worker thread: onHandleIntent extracts the probable
 * activities, handleDetectedActivities takes the WALKING confidence and logs it, and
 * handleLogicFlow reloads state, timestamps and the notification flag from default
 * SharedPreferences, then moves between SEARCHING, POSSIBLE, PROBABLE and CERTAIN. setState saves
 * the new state and re-registers activity updates aimed back at this service, at an interval set
 * by that state, so the loop keeps feeding itself. Staying sure long enough in CERTAIN shows a
 * yes/no walking prompt, and dropping back in SEARCHING below 50 dismisses it.
 */
package com.talvavio.light.light.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.Task;
import com.talvavio.light.light.LiightAnalytics;
import com.talvavio.light.light.R;

import java.util.List;

public class DetectActivityService extends IntentService {

    //Tipos de estados para la logica
    public static final int INTENT = 0;
    /**
     * Ordered from least to most sure of walking; the value is stored as an int under
     * "walking_state", and each of these four sets its own update interval in setState.
     */
    public static final int SEARCHING_ACTIVITY = 1;
    public static final int POSSIBLE_ACTIVITY = 2;
    public static final int PROBABLE_ACTIVITY = 3;
    public static final int CERTAIN_ACTIVITY = 4;

    //Tiempo que hay que esperar hasta notificar
    public static int SECONDS_UNTIL_NOTIFICATION = 150;

    //Intent pending del activity recognition
    private PendingIntent pendingIntent;

    //Tiempos que tienen que ver con los estados
    private long timeSearchingActivity;
    /**
     * Both timestamps are epoch milliseconds reloaded from preferences on every result; PROBABLE
     * and CERTAIN measure elapsed time from the later of the two.
     */
    private long timePossibleActivity;

    //Estados de la logica
    private int walkingState = SEARCHING_ACTIVITY;

    //Confianza de que esta caminando
    private int walkingConfidence = 0;
    //Confianza de que esta en un auto
    private int vehicleConfidence = 0;

    //Si ya se mostro una notificacion o no
    private boolean isNotificationOn = false;

    /**
     * Created once in onCreate and shared by handleLogicFlow and setState; every put is followed
     * by apply, so writes are saved asynchronously.
     */
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;

    /**
     * The no-argument constructor is the one the system uses to create the service; it names the
     * worker thread after the class.
     */
    public DetectActivityService() {
        super(DetectActivityService.class.getSimpleName());
        Log.wtf("mytag", "connected");
    }

    public DetectActivityService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // El contexto solo esta disponible a partir de onCreate
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = sharedPref.edit();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Intents with no recognition result are ignored, so they neither change the state nor
        // re-register updates.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            List<DetectedActivity> detectedActivities = result.getProbableActivities();
            handleDetectedActivities(detectedActivities);
            Log.wtf("mytag", "handling intent");
        }
    }

    /**
     * Resetting to 0 first means a result with no WALKING entry counts as not walking; if several
     * WALKING entries appear, the last one sets the confidence and each is logged.
     */
    private void handleDetectedActivities(List<DetectedActivity> probableActivities) {
        walkingConfidence = 0;
        for (DetectedActivity activity : probableActivities) {
            if (activity.getType() == DetectedActivity.WALKING) {
                walkingConfidence = activity.getConfidence();
                LiightAnalytics.with(getApplicationContext())
                        .setType("ai_activity_detected")
                        .setVal1("walking").setVal2(String.valueOf(activity.getConfidence()))
                        .setParam("activity_type", "walk")
                        .setParam("confidence", activity.getConfidence())
                        .send();
            }
        }
        handleLogicFlow();
    }

    private void handleLogicFlow() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // State, notification flag, delay and both phase timestamps are reloaded for each result
        // instead of relying on the instance fields.
        walkingState = sharedPref.getInt("walking_state", SEARCHING_ACTIVITY);
        isNotificationOn = sharedPref.getBoolean("is_notification_on", true);
        SECONDS_UNTIL_NOTIFICATION = sharedPref.getInt("seconds_until_notification", 150);
        // With no saved search time the current time is used, so the first 30-second window starts
        // now.
        timeSearchingActivity = sharedPref.getLong("time_searching_activity", System.currentTimeMillis());
        // 0 when POSSIBLE has never been entered, so the Math.max checks below fall back to the
        // search timestamp.
        timePossibleActivity = sharedPref.getLong("time_possible_activity", 0);
        LiightAnalytics.with(getApplicationContext())
                .setType("in detect activity state: ")
                .setVal1(walkingState + ", walking confidence: " + walkingConfidence)
                .sendToExternal(false)
                .send();
        switch (walkingState) {
            // Every pass in this state restamps time_searching_activity; the field read above
            // still holds the earlier value. Example: confidence 70 moves to POSSIBLE, 95 jumps
            // straight to PROBABLE.
            case SEARCHING_ACTIVITY:
                editor.putLong("time_searching_activity", System.currentTimeMillis());
                editor.apply();
                // The flag defaults to true when unset, so a first pass below 50 also runs
                // dismissNotification.
                if (walkingConfidence < 50) {
                    setState(SEARCHING_ACTIVITY);
                    if (isNotificationOn) {
                        dismissNotification();
                    }
                } else if (walkingConfidence < 90) {
                    setState(POSSIBLE_ACTIVITY);
                } else {
                    setState(PROBABLE_ACTIVITY);
                }
                break;
            case POSSIBLE_ACTIVITY:

                // Every pass in this state restamps time_possible_activity, which later phases
                // compare against.
                editor.putLong("time_possible_activity", System.currentTimeMillis());
                editor.apply();

                // Below 40 returns to SEARCHING only after more than 30 s since the saved search
                // timestamp; e.g. 35 arriving 40 s after it goes back, 20 s after it stays
                // POSSIBLE.
                if (walkingConfidence < 40) {
                    if (System.currentTimeMillis() - timeSearchingActivity > 30 * 1000) {
                        setState(SEARCHING_ACTIVITY);
                    } else {
                        setState(POSSIBLE_ACTIVITY);
                    }
                } else if (walkingConfidence < 60) {
                    setState(POSSIBLE_ACTIVITY);
                } else {
                    setState(PROBABLE_ACTIVITY);
                }
                break;
            case PROBABLE_ACTIVITY:
                // Below 25 drops to POSSIBLE, 75 or more promotes to CERTAIN, and 25 to 74 holds
                // only within 30 s of the later timestamp; e.g. search at 0 s, possible at 10 s, a
                // 60 at 45 s is 35 s past and drops to POSSIBLE.
                if (walkingConfidence < 25) {
                    setState(POSSIBLE_ACTIVITY);
                } else if (walkingConfidence < 75) {
                    if (System.currentTimeMillis() - Math.max(timeSearchingActivity, timePossibleActivity) < 30 * 1000) {
                        setState(PROBABLE_ACTIVITY);
                    } else {
                        setState(POSSIBLE_ACTIVITY);
                    }
                } else {
                    setState(CERTAIN_ACTIVITY);
                }
                break;
            case CERTAIN_ACTIVITY:
                // Below 50 falls to PROBABLE, 50 to 74 holds, and 75 or more holds until
                // SECONDS_UNTIL_NOTIFICATION has passed since the later timestamp; with 150 and a
                // possible time at 0 s, a 75 at 160 s reaches the prompt branch, which calls no
                // setState, so the saved state and update interval stay as they were.
                if (walkingConfidence < 50) {
                    setState(PROBABLE_ACTIVITY);
                } else if (walkingConfidence < 75) {
                    setState(CERTAIN_ACTIVITY);
                } else if (System.currentTimeMillis() - Math.max(timeSearchingActivity, timePossibleActivity) < SECONDS_UNTIL_NOTIFICATION * 1000) {
                    setState(CERTAIN_ACTIVITY);
                } else {
                    if (!isNotificationOn) {
                        showNotification();
                    }
                }
                break;
        }
    }

    /**
     * Saves the state before re-registering, so the next result reads it back in handleLogicFlow;
     * intervals are 15 s searching, 3 s possible, 1 s probable and certain.
     */
    private void setState(int state) {
        editor.putInt("walking_state", state);
        editor.apply();
        walkingState = state;
        switch (state) {
            case SEARCHING_ACTIVITY:
                repeatOn(15);
                break;
            case POSSIBLE_ACTIVITY:
                repeatOn(3);
                break;
            case PROBABLE_ACTIVITY:
                repeatOn(1);
                break;
            case CERTAIN_ACTIVITY:
                repeatOn(1);
                break;
        }
    }

    /**
     * The same target and request code 0 match one PendingIntent on each call, so every request
     * re-registers that same intent; the interval is converted to milliseconds and a failure is
     * only logged.
     */
    private void repeatOn(int seconds) {
        Intent intent = new Intent(getApplicationContext(), DetectActivityService.class);
        pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        ActivityRecognitionClient client = ActivityRecognition.getClient(getApplicationContext());

        Task<Void> task = client.requestActivityUpdates(
                seconds * 1000,
                pendingIntent);
        task.addOnFailureListener(e -> Log.wtf("mytag", "exception: " + e.toString()));

    }

    /**
     * Shows the walking prompt with "Sí" and "No" actions, both aimed at ActivityService, each
     * under its own action, and records that the prompt is showing.
     */
    private void showNotification() {

        Intent positiveIntent = new Intent(this, ActivityService.class).setAction("walk_prompt_yes");
        // Both PendingIntents use request code 0 but differ by action, so they stay distinct and
        // each button delivers its own action.
        PendingIntent pendingPositiveIntent = PendingIntent.getService(this, 0, positiveIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent negativeIntent = new Intent(this, ActivityService.class).setAction("walk_prompt_no");
        PendingIntent pendingNegativeIntent = PendingIntent.getService(this, 0, negativeIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this);
        builder.setContentTitle("¿Quieres empezar una actividad de andar?");
        builder.setSmallIcon(R.mipmap.app_icon);
        builder.addAction(R.drawable.ic_check_black_24dp, "Sí", pendingPositiveIntent);
        builder.addAction(R.drawable.ic_close_black_24dp, "No", pendingNegativeIntent);

        // Issue the notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Notification id 0 is the same id dismissNotification cancels.
        notificationManager.notify(0, builder.build());
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        // Saving the flag means the next handleLogicFlow, which reloads it, skips showing the
        // prompt again.
        editor.putBoolean("is_notification_on", true);
        editor.apply();
        isNotificationOn = true;
    }

    /**
     * Cancels notification 0 and clears the saved flag so a later CERTAIN phase can prompt again.
     */
    private void dismissNotification() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.cancel(0);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("is_notification_on", false);
        editor.apply();
        isNotificationOn = false;
    }
}
