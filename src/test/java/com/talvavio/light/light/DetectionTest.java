/*
 * Feeds activity recognition results to DetectActivityService through its start intent and reads
 * back the "walking_state" preference after each one, which traces the service's walking state
 * machine. The notification delay is cut to one second, so a certain walk raises the "start a
 * walk?" notification during the test. Each call builds on the state the previous call left, so
 * the order of the confidences matters.
 */
package com.talvavio.light.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.talvavio.light.light.activities.DetectActivity;
import com.talvavio.light.light.services.DetectActivityService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Recognised walking moves the state machine to the "start a walk?" notification.
 */
public class DetectionTest extends AppTest {
    /**
     * One service instance is kept for every result, so state held inside the service carries over
     * between calls.
     */
    private ServiceController<DetectActivityService> service;

    /** The device's activity recognition delivering a result to the service. */
    private int walking(int confidence) {
        // Builds the intent as activity recognition delivers it, with a single walking guess at
        // the given confidence.
        Intent result = new Intent(app, DetectActivityService.class).putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.WALKING, confidence), System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        service.withIntent(result).startCommand(0, 1);
        idleUntil(() -> false, 100);
        // -1 means the service never wrote a state.
        return PreferenceManager.getDefaultSharedPreferences(app).getInt("walking_state", -1);
    }

    @Test
    public void walkingLongEnoughAsksToStartAWalkAndLowConfidenceDropsBack() throws Exception {
        Robolectric.buildActivity(DetectActivity.class).setup();
        // commit writes synchronously, so the service created next already sees the one-second
        // delay.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("seconds_until_notification", 1).commit();
        service = Robolectric.buildService(DetectActivityService.class).create();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Trace: 20 starts searching, 95 gives probable, 80 gives certain, and another 80 keeps it
        // certain. No notification appears yet because the second has not passed.
        assertEquals(DetectActivityService.SEARCHING_ACTIVITY, walking(20));
        assertEquals(DetectActivityService.PROBABLE_ACTIVITY, walking(95));
        assertEquals(DetectActivityService.CERTAIN_ACTIVITY, walking(80));
        assertEquals(DetectActivityService.CERTAIN_ACTIVITY, walking(80));
        assertEquals(0, shadowOf(notifications).size());

        // Waits past the one-second delay in real time; the next certain result then posts the
        // notification.
        Thread.sleep(1100);
        walking(85);
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("¿Quieres empezar una actividad de andar?", shadowOf(notification).getContentTitle());
        assertEquals(2, notification.actions.length);
        assertTrue(!notification.actions[0].actionIntent.equals(notification.actions[1].actionIntent));

        // After the notification, a confidence of 30 drops the state to probable and 10 drops it
        // to possible.
        assertEquals(DetectActivityService.PROBABLE_ACTIVITY, walking(30));
        assertEquals(DetectActivityService.POSSIBLE_ACTIVITY, walking(10));

        // a minute in the possible state since the last search, then probable: medium confidence
        // keeps it probable, counted from the possible round
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("time_searching_activity", System.currentTimeMillis() - 60_000).commit();
        assertEquals(DetectActivityService.PROBABLE_ACTIVITY, walking(70));
        assertEquals(DetectActivityService.PROBABLE_ACTIVITY, walking(50));
    }
}
