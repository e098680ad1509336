/*
 * Runs a background loop that sends pending activities to the server for validation and routes
 * each acknowledged one to the user. onStartCommand restarts a Timer that every 60 s reloads the
 * to-validate list from Utils, marks each item with stop 2 and sends it through ValidateActivity.
 * On acknowledgement closeActivityObject marks stop 3, either starts MainActivity with an end
 * action or queues the item for in-app display, removes it from the saved list and checks whether
 * to stop. List and timer work is done while holding the SYNC constant as a lock, and
 * IS_SERVICE_RUNNING exposes whether the loop is live.
 */
package com.talvavio.light.light.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.talvavio.light.light.Utils;
import com.talvavio.light.light.activities.MainActivity;
import com.talvavio.light.light.backend.ValidateActivity;
import com.talvavio.light.light.backend.interfaces.ActivityValidationAdapter;
import com.talvavio.light.light.domain.ActivityObject;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class EndService extends Service {

    /**
     * Monitor held by onStartCommand, runTask, closeActivityObject and checkIfStopService around
     * the list, timer and running flag.
     */
    public static final String SYNC = "SYNC";

    public static final String VALIDATING_BACKGROUND = "VALIDATING_BACKGROUND";
    public static final String VALIDATING_FOREGROUND = "VALIDATING_FOREGROUND";
    public static final String NOT_VALIDATING = "NOT_VALIDATING";

    /**
     * Static so other components can read it; set true on every start and false on stop or
     * destroy.
     */
    public static boolean IS_SERVICE_RUNNING = false;

    public static String VALIDATING_STATE = NOT_VALIDATING;

    /**
     * Replaced from Utils on each pass and each acknowledgement, so it mirrors the saved list
     * rather than accumulating items.
     */
    private CopyOnWriteArrayList<ActivityObject> activityObjects = new CopyOnWriteArrayList<>();

    private Timer timer;

    private static final boolean DONT_VALIDATE = false; //false

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (SYNC) {
            IS_SERVICE_RUNNING = true;
            if (intent != null) {
                try {
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = new Timer();
                    timer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            runTask();
                        }
                    }, 0, 60 * 1000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    checkIfStopService();
                }
            } else {
                checkIfStopService();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Every exception is caught because one escaping a TimerTask's run would end the Timer thread
     * and so the loop.
     */
    private void runTask() {
        try {
            synchronized (SYNC) {
                activityObjects = Utils.getActivitiyObjectsToValidate(getApplicationContext());

                Log.wtf("mytag", "runTask: sync");
                for (ActivityObject activityObject : activityObjects) {
                    // Stop 2 is set before sending; the acknowledgement callback raises it to 3.
                    activityObject.setStop(2);
                    sendToServer(activityObject);
                }
                // An empty saved list stops the service on the first pass.
                checkIfStopService();
            }
        } catch (Exception ex) {
        }
    }


    /**
     * In this class an item leaves the saved list only through onStopAcknowledged, so an
     * unacknowledged one is sent again on the next 60 s pass.
     */
    private void sendToServer(final ActivityObject activity) {
        new ValidateActivity(getApplicationContext(), activity, new ActivityValidationAdapter() {

            @Override
            public void onStopAcknowledged(ActivityObject activity) {
                activity.setStop(3);
                closeActivityObject(activity);
            }

        }).execute();
        Log.wtf("mytag", "ActivityService: validating map point");
    }

    private void closeActivityObject(ActivityObject activityObject) {
        synchronized (SYNC) {
            activityObjects = Utils.getActivitiyObjectsToValidate(getApplicationContext());
            // The list is reloaded first so the check uses saved state; contains relies on
            // ActivityObject equality, so an acknowledgement for an item already removed changes
            // nothing.
            if (activityObjects.contains(activityObject)) {
                // Within 8 s of the activity's end with MainActivity in front, the user goes
                // straight to the end screen; e.g. ended 5 s ago goes there, ended 20 s ago is
                // queued for in-app display and MainActivity is started only if it is in front.
                if (System.currentTimeMillis() - activityObject.getEndMillis() < (8 * 1000) && MainActivity.IN_FOREGROUND) {
                    Log.wtf("mytag", "SHOULD TAKE USER TO END ACTIVITY FRAGMENT FOR ENDING ACTIVITY");

                    Utils.saveActivityObjectToShowOnFragment(activityObject, getApplicationContext());
                    startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction("end_activity_action"));
                } else {
                    Log.wtf("mytag", "SHOULD SHOW IN APP FOR ENDING ACTIVITY");

                    CopyOnWriteArrayList<ActivityObject> toShowOnInApp = Utils.getActivitiyObjectsToShowOnInApp(getApplicationContext());
                    toShowOnInApp.add(activityObject);
                    Utils.saveActivityObjectsToShowOnInApp(toShowOnInApp, getApplicationContext());
                    if (MainActivity.IN_FOREGROUND) {
                        startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction("end_activity_in_app_action"));
                    }
                }
                // Saving the removal before the check lets the stop test see the shortened list.
                activityObjects.remove(activityObject);
                Utils.saveActivityObjectsToValidate(activityObjects, getApplicationContext());
                checkIfStopService();
            }

        }
    }

    /**
     * Stops only when the in-memory list is null or empty, and also clears the ACTIVITY_IN_PROCESS
     * preference.
     */
    private void checkIfStopService() {
        synchronized (SYNC) {
            if (activityObjects == null || activityObjects.size() == 0) {
                Log.wtf("mytag", "EndService: destroying self");
                if (timer != null) {
                    timer.cancel();
                }
                IS_SERVICE_RUNNING = false;
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("ACTIVITY_IN_PROCESS", false);
                editor.apply();
                stopSelf();
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        IS_SERVICE_RUNNING = false;
    }


}
