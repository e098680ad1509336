/*
 * Tests that the automatic-detection switch subscribes to Google Fit recording, sets the user's
 * flag on the fake backend, and sends recent Fit history there. Each test signs into Google with
 * Fit read scopes, sets the user id to "fit-user", opens the main screen and reaches the switch
 * through the buttons page. The record helper writes activity segments into the Fit history client
 * before any tap. The tests then check the outcome through the backend JSON, the subscription
 * count and the Fit work queued in WorkManager. The calls in each test depend on the state the
 * earlier ones leave.
 */
package com.talvavio.light.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Switch;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessActivities;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Device;
import com.google.android.gms.fitness.data.Subscription;
import com.talvavio.light.light.domain.GoogleFitApi;
import com.talvavio.light.light.fragments.AutomaticDetectionFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/**
 * The automatic-detection switch, and Google Fit's history reaching the server.
 */
public class AutomaticDetectionTest extends AppTest {
    /**
     * One hour in milliseconds, used to place each recorded segment relative to the current time.
     */
    private static final long HOUR = 3600_000L;
    /**
     * Every recorded point uses this source, so the device text asserted on the walking bucket
     * comes from this Device's toString.
     */
    private static final DataSource WATCH = new DataSource(DataType.TYPE_STEP_COUNT_DELTA, new Device("Acme", "Watch 2"));

    /** The device's Fit history: a segment with its steps and distance. */
    private void record(String activity, long start, long end, int steps, float meters) throws Exception {
        List<DataPoint> points = new ArrayList<>();
        points.add(new DataPoint(DataType.TYPE_ACTIVITY_SEGMENT, WATCH, start, end, activity));
        // A step point is added only for a positive count. The in-vehicle segment (0 steps, 20000
        // m), for example, carries only its segment and distance points.
        if (steps > 0) points.add(new DataPoint(DataType.TYPE_STEP_COUNT_DELTA, WATCH, start, end, steps));
        points.add(new DataPoint(DataType.TYPE_DISTANCE_DELTA, WATCH, start, end, meters));
        // All three point types go into one DataSet through the history client of the last
        // signed-in account, so signInGoogle must run before the first call.
        Fitness.getHistoryClient(app, GoogleSignIn.getLastSignedInAccount(app)).insertData(new DataSet(DataType.TYPE_ACTIVITY_SEGMENT, points));
    }

    private JSONObject fitUser() throws Exception {
        // Reads the fake backend's record for the id that setFirid set, which is where the
        // switch's server flag is checked.
        return backend().getJSONObject("users").getJSONObject("fit-user");
    }

    private static void tap(Switch control) {
        // The pressed state lasts for the whole click, so any code that checks isPressed during
        // the click sees a user tap.
        control.setPressed(true);
        control.performClick();
        control.setPressed(false);
    }

    private int subscriptions() {
        // A one-slot array lets the success lambda hand back the list, because a captured local
        // must be effectively final.
        List<Subscription>[] list = new List[1];
        Fitness.getRecordingClient(app, GoogleSignIn.getLastSignedInAccount(app)).listSubscriptions().addOnSuccessListener(l -> list[0] = l);
        // listSubscriptions answers asynchronously, so the looper runs until the slot is filled.
        // If no answer comes within 1000 ms, list[0] stays null and size() throws.
        idleUntil(() -> list[0] != null, 1000);
        return list[0].size();
    }

    private Switch openSwitch() {
        buttonsPage().performAction("automatic_detection_action", "");
        idleUntil(() -> shown() instanceof AutomaticDetectionFragment, 2000);
        Switch fitSwitch = shown().getView().findViewById(R.id.googlefitSwith);
        // Returns only once the switch is enabled (within 3 s), so later taps land on a switch
        // that accepts them.
        assertTrue(idleUntil(fitSwitch::isEnabled, 3000));
        return fitSwitch;
    }

    @Test
    public void eachGrantedPermissionGoesOnADenialEndsTheWaitAndLeavingEarlyIsSafe() throws Exception {
        // Location is granted up front, so the first tap asks only for activity recognition, as
        // the next assert checks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signInGoogle(new Scope("https://www.googleapis.com/auth/fitness.activity.read"), new Scope("https://www.googleapis.com/auth/fitness.location.read"));
        setFirid("fit-user");
        openMain(new Intent());
        Switch fitSwitch = openSwitch();

        tap(fitSwitch);
        ShadowActivity.PermissionsRequest recognition = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACTIVITY_RECOGNITION, recognition.requestedPermissions[0]);
        shadowOf(app).grantPermissions(recognition.requestedPermissions);
        // The shadow does not answer permission requests, so the grant is first recorded on the
        // app and the result is then delivered to the activity by hand, keeping both views the
        // same.
        main.onRequestPermissionsResult(recognition.requestCode, recognition.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs one main-looper task at a time for up to 5 s and stops as soon as the switch is
        // checked, so the back press happens before any later queued task runs.
        long end = System.currentTimeMillis() + 5000;
        while (!fitSwitch.isChecked() && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(fitSwitch.isChecked());
        main.onBackPressed(); // before the fresh user arrives
        // The condition never holds, so pending work after leaving the screen runs for up to a
        // full second before the screen is reopened.
        idleUntil(() -> false, 1000);

        // On the reopened screen the first tap switches off. Location is then revoked, so the
        // second tap must ask for it again, and the denial has to leave the switch enabled and
        // off.
        fitSwitch = openSwitch();
        tap(fitSwitch);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap(fitSwitch);
        answerPermission(main, false);
        assertTrue(fitSwitch.isEnabled());
        assertFalse(fitSwitch.isChecked());
    }

    @Test
    public void theSwitchSubscribesSetsTheFlagAndFitHistoryReachesTheServer() throws Exception {
        // Both permissions are granted beforehand, so the tap subscribes without any permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.ACCESS_FINE_LOCATION);
        signInGoogle(new Scope("https://www.googleapis.com/auth/fitness.activity.read"), new Scope("https://www.googleapis.com/auth/fitness.location.read"));
        long now = System.currentTimeMillis();
        // Six segments: five within the last five hours and one twelve days back. Only two are
        // expected at the server: the walking hour (4000 steps) and the unknown hour with 600
        // steps, which arrives as "walk".
        record(FitnessActivities.WALKING, now - 5 * HOUR, now - 4 * HOUR, 4000, 3000);
        record(FitnessActivities.STILL, now - 4 * HOUR, now - 3 * HOUR, 10, 5);
        record(FitnessActivities.IN_VEHICLE, now - 3 * HOUR, now - 2 * HOUR, 0, 20000);
        record(FitnessActivities.UNKNOWN, now - 2 * HOUR, now - HOUR, 600, 800);
        record(FitnessActivities.UNKNOWN, now - HOUR, now - HOUR / 2, 0, 900);
        record(FitnessActivities.BIKING, now - 12 * 24 * HOUR, now - 12 * 24 * HOUR + HOUR, 0, 15000);

        setFirid("fit-user");
        openMain(new Intent());
        buttonsPage().performAction("automatic_detection_action", "");
        idleUntil(() -> shown() instanceof AutomaticDetectionFragment, 2000);
        Switch fitSwitch = shown().getView().findViewById(R.id.googlefitSwith);
        assertTrue(idleUntil(fitSwitch::isEnabled, 3000));
        assertFalse(fitSwitch.isChecked());

        tap(fitSwitch);
        assertTrue(idleUntil(fitSwitch::isChecked, 5000));
        // Switching on leaves six recording subscriptions; switching off must bring the count back
        // to zero.
        assertEquals(6, subscriptions());
        assertTrue(fitUser().getBoolean("google_fit_active"));
        // Buckets are uploaded asynchronously, so the backend is polled for up to 5 s. Checked
        // JSON exceptions are rethrown as AssertionError because the lambda cannot throw them.
        assertTrue(idleUntil(() -> {
            try {
                return backend().getJSONArray("fit_buckets").length() == 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 5000));
        JSONArray buckets = backend().getJSONArray("fit_buckets");
        assertEquals("walking", buckets.getJSONObject(0).getString("activity_type"));
        assertEquals(4000, buckets.getJSONObject(0).getInt("steps_num"));
        // 3600 seconds is the walking segment's span, from five hours ago to four hours ago.
        assertEquals(3600, buckets.getJSONObject(0).getInt("duration_seconds"));
        assertEquals("Device{Acme:Watch 2}", buckets.getJSONObject(0).getString("device"));
        assertEquals("walk", buckets.getJSONObject(1).getString("activity_type"));
        // 800 is the distance of the unknown segment between two hours and one hour ago.
        assertEquals(800.0, buckets.getJSONObject(1).getDouble("distance"), 0.01);
        assertTrue(idleUntil(() -> {
            try {
                // Switching on also leaves exactly one enqueued unique work under
                // "GFIT_WORKER_NAME".
                List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("GFIT_WORKER_NAME").get();
                return work.size() == 1 && work.get(0).getState() == WorkInfo.State.ENQUEUED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 3000));

        // A second update with a new, empty User must send no bucket again, so the count stays at
        // 2.
        GoogleFitApi.updateGFitActivity(app, new com.talvavio.light.light.domain.User());
        idleUntil(() -> false, 500);
        assertEquals(2, backend().getJSONArray("fit_buckets").length());

        // Tapping again switches off. The server flag is polled until cleared, and the
        // subscriptions must drop to zero.
        tap(fitSwitch);
        assertTrue(idleUntil(() -> {
            try {
                return !fitUser().getBoolean("google_fit_active");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 3000));
        assertEquals(0, subscriptions());
    }
}
