/*
 * Follows a push end to end: MyFCMService turns a message bundle into a notification and one
 * queued work item, and the notification's tap intent starts AnalyticsService, which reports a
 * clicked_push event to the backend. A second push without a title shows its body alone and is
 * counted under its own id, and a new token is stored against the user's firid. The second test
 * leaves a web tab and expects a leave_screen_url event carrying the screen time. Reports arrive
 * asynchronously, so serverHasEvent is polled through idleUntil.
 */
package com.talvavio.light.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;
import com.talvavio.light.light.services.AnalyticsService;
import com.talvavio.light.light.services.MyFCMService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Push and analytics.
 */
public class PushTest extends AppTest {

    /**
     * Matches on type and val1; optString gives an empty string for an event without val1 instead
     * of throwing, and any other JSON error becomes an AssertionError so a broken reply fails the
     * test rather than reading as "not yet".
     */
    private boolean serverHasEvent(String type, String val1) {
        try {
            JSONArray events = backend().getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                if (event.getString("type").equals(type) && event.optString("val1").equals(val1)) return true;
            }
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aPushIsShownItsTapIsCountedAndItsDataEnqueuesWork() throws Exception {
        // The firid set here is the key the token check at the end looks for.
        setFirid("firid-ana");
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Nuevo reto");
        message.putString("gcm.n.body", "Camina 5 km esta semana");
        // The id is the value the tap report must carry back as val1.
        message.putString("id", "push-7");
        MyFCMService fcm = Robolectric.buildService(MyFCMService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage(message));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is read at id 0; the second push is also read at id 0, so it takes the
        // first one's place.
        Notification shown = shadowOf(manager).getNotification(0);
        assertEquals("Nuevo reto", shadowOf(shown).getContentTitle());
        assertEquals("Camina 5 km esta semana", shadowOf(shown).getContentText());
        // Handling the message must enqueue exactly one work item tagged with the worker's class
        // name.
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(MyFCMService.MyWorker.class.getName()).get().size() == 1);

        // getSavedIntent yields the intent the notification's PendingIntent wraps; starting
        // AnalyticsService with it plays the user's tap.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        Robolectric.buildService(AnalyticsService.class, tap).create().startCommand(0, 1);
        assertTrue(idleUntil(() -> serverHasEvent("clicked_push", "push-7"), 3000));

        // Copying keeps the body and other keys; removing the title tests a body-only push, and
        // the new id keeps its tap event apart from the first one.
        Bundle next = new Bundle(message);
        next.remove("gcm.n.title"); // a push with a body alone
        next.putString("id", "push-8");
        fcm.onMessageReceived(new RemoteMessage(next));
        shown = shadowOf(manager).getNotification(0);
        assertEquals("Camina 5 km esta semana", shadowOf(shown).getContentText());
        Robolectric.buildService(AnalyticsService.class, shadowOf(shown.contentIntent).getSavedIntent()).create().startCommand(0, 1);
        assertTrue(idleUntil(() -> serverHasEvent("clicked_push", "push-8"), 3000));

        // The new token must reach the backend's tokens object under firid-ana.
        fcm.onNewToken("token-123");
        assertTrue(idleUntil(() -> {
            try {
                return "token-123".equals(backend().getJSONObject("tokens").optString("firid-ana"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 3000));
    }

    @Test
    public void leavingAWebScreenSendsItsScreenTime() throws Exception {
        openMain(new Intent());
        // Opens the rewards tab, notes its URL and then switches to the map tab; leaving the web
        // screen must send a leave_screen_url event whose val1 is that URL.
        main.selectTab("rewards");
        idleUntil(() -> false, 200);
        String url = ((com.talvavio.light.light.fragments.WebViewFragment) shown()).getUrl();
        main.selectTab(com.talvavio.light.light.activities.MainActivity.TAB_MAP);
        assertTrue(idleUntil(() -> serverHasEvent("leave_screen_url", url), 3000));
        JSONArray events = backend().getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            // Every matching event is checked; the wait above already proved there is at least
            // one.
            if (events.getJSONObject(i).getString("type").equals("leave_screen_url") && events.getJSONObject(i).getString("val1").equals(url)) {
                // val3 holds a JSON string that repeats the URL and includes screen_time, and the
                // event carries firid-ana as its user.
                JSONObject params = new JSONObject(events.getJSONObject(i).getString("val3"));
                assertEquals(url, params.getString("url"));
                assertTrue(params.has("screen_time"));
                assertEquals("firid-ana", events.getJSONObject(i).getString("firid"));
            }
        }
    }
}
