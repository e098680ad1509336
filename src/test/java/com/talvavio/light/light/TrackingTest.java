/*
 * Runs a tracked walk through ActivityService, the map and the activity info panel. startWalk
 * binds the test's own ActivityService instance, opens the main screen, waits for the map, asks
 * the buttons page to start a walk and hands the resulting start command to the service. gps()
 * then feeds fixes two seconds apart and keeps the straight-line distance walked, from which the
 * tests derive the liights, CO2 and distance texts they expect. The services never run on their
 * own here, so each test finds the intents the app started through started() and delivers them by
 * hand. The static service flags are reset after every test because they outlive the test
 * instance.
 */
package com.talvavio.light.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Polyline;
import com.talvavio.light.light.activities.MainActivity;
import com.talvavio.light.light.backend.MyServerClass;
import com.talvavio.light.light.domain.ActivityObject;
import com.talvavio.light.light.fragments.WebViewFragment;
import com.talvavio.light.light.services.ActivityService;
import com.talvavio.light.light.services.EndService;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * An activity started from the activity-buttons page is tracked, validated and ended.
 */
public class TrackingTest extends AppTest {
    /**
     * The one service instance that is bound and given commands in every test.
     */
    private ActivityService service;
    private GoogleMap map;
    private LocationManager locationManager;
    /**
     * The previous fix and the running distance in meters; JUnit creates a new instance per test,
     * so they start at null and 0 each time.
     */
    private Location previous;
    private double meters;

    @After
    public void stopServices() {
        // These flags are static; without the reset a running or one-time state would carry into
        // the next test.
        ActivityService.IS_SERVICE_RUNNING = false;
        ActivityService.ACTIVATE_ONE_TIME_SERVER_COMM = false;
    }

    /** Android's part: the started service is created and bound as the system would. */
    private void startWalk() {
        // Fine location is granted before anything starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service = Robolectric.buildService(ActivityService.class).create().get();
        // Registering the binder means any bindService to ActivityService connects to this
        // instance instead of a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ActivityService.class), service.onBind(null));
        openMain(new Intent());
        ((SupportMapFragment) main.activityFragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        idleUntil(() -> map != null, 1000);

        // Starting a walk from the page makes the app start ActivityService with START_ACTIVITY;
        // the test picks up that intent and delivers it itself.
        buttonsPage().performAction("start_activity_action", "{\"activity_type\":\"walk\"}");
        Intent start = started(ActivityService.class, ActivityService.START_ACTIVITY);
        service.onStartCommand(start, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The next start of that service with that command (bindService's intents are listed too). */
    private Intent started(Class<?> serviceClass, String command) {
        // Reads the queue of started services until a match; intents skipped on the way are
        // consumed, so a later call cannot find them. A null command matches only intents with no
        // action, and no match throws.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName()) && java.util.Objects.equals(command, intent.getAction()))
                return intent;
        }
        throw new AssertionError("not started: " + serviceClass + " " + command);
    }

    /** The device's GPS: a fix every 2 seconds. */
    private void gps(double lat, double lng) {
        // Advancing the clock 2 s before each fix spaces the fixes in time and lets pending work
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Each fix adds its straight-line distance from the previous one, so the first fix adds
        // nothing.
        if (previous != null) meters += previous.distanceTo(location);
        previous = location;
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        // The texts are read from the activity info panel inside the bottom sheet.
        return ((TextView) main.activityFragment.actBottomSheetFragment.getActivityInfoFragment().getView().findViewById(id)).getText().toString();
    }

    private boolean allGreen() {
        // Every drawn segment must have this colour; an empty list also counts as all green.
        for (Polyline polyline : map.polylines) if (polyline.getColor() != Color.parseColor("#1E8A4C")) return false;
        return true;
    }

    @Test
    public void aWalkIsDrawnValidatedRewardedAndEndedAfterTheServersAcknowledgement() throws Exception {
        startWalk();
        assertTrue(ActivityService.IS_SERVICE_RUNNING);
        gps(40.4168, -3.7038);
        gps(40.4178, -3.7038);
        gps(40.4188, -3.7040);
        // Three fixes make two segments.
        assertEquals(2, map.polylines.size());
        // Liights are km × 10 rounded to two decimals: 223.4 m gives 2.234, shown as "2.23".
        String liights = String.format(Locale.ENGLISH, "%.2f", Math.round(meters / 1000 * 10 * 100) / 100.0);
        assertTrue(idleUntil(() -> allGreen() && text(R.id.tv_liights_coin).equals(liights), 5000));
        // CO2 is km × 120 grams, e.g. 223.4 m gives 26.808, shown as "26.81g".
        assertEquals(String.format(Locale.ENGLISH, "%.2fg", Math.round(meters / 1000 * 120 * 100) / 100.0), text(R.id.tv_co2));
        // String.valueOf drops trailing zeros, so 223.4 m shows as "223.4m", unlike the fixed two
        // decimals above.
        assertEquals(String.valueOf(Math.round(meters * 100) / 100.0) + "m", text(R.id.tv_distance));
        // Three fixes two seconds apart put the clock a few seconds in, so the text must lie
        // between 00:00:01 and 00:00:19.
        assertTrue(text(R.id.tv_time), idleUntil(() -> text(R.id.tv_time).matches("00:00:[01][0-9]") && !text(R.id.tv_time).equals("00:00:00"), 3000));

        // With JAVA_USE_LOCAL_HOST off, the next fix must bring up the no-connection icon; once it
        // is on again, the following fix must clear the icon and leave every segment green.
        MyServerClass.JAVA_USE_LOCAL_HOST = false;
        gps(40.4198, -3.7040);
        View noConnection = main.activityFragment.getView().findViewById(R.id.iv_no_conexion);
        assertTrue(idleUntil(() -> noConnection.getVisibility() == View.VISIBLE, 5000));
        MyServerClass.JAVA_USE_LOCAL_HOST = true;
        gps(40.4208, -3.7040);
        assertTrue(idleUntil(() -> noConnection.getVisibility() == View.GONE && allGreen(), 5000));

        // The stop button makes the app start the service with STOP_ACTIVITY a second later, and
        // delivering that command must clear IS_SERVICE_RUNNING.
        main.activityFragment.actBottomSheetFragment.getView().findViewById(R.id.fl_fab_stop).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent stop = started(ActivityService.class, ActivityService.STOP_ACTIVITY);
        service.onStartCommand(stop, 0, 2);
        assertFalse(ActivityService.IS_SERVICE_RUNNING);

        // The end step comes as an EndService start with no action, which must lead to the end
        // screen with end_activity_action.
        Intent end = started(EndService.class, null);
        Robolectric.buildService(EndService.class, end).create().startCommand(0, 1);
        assertTrue(idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        Intent endScreen = shadowOf(app).getNextStartedActivity();
        assertEquals("end_activity_action", endScreen.getAction());
        MainActivity ended = Robolectric.buildActivity(MainActivity.class, endScreen).setup().get();
        String url = ((WebViewFragment) ended.getSupportFragmentManager().findFragmentById(R.id.fl_main_content)).getUrl();
        // The URL total uses String.valueOf, so 2.2 appears as "2.2" and not "2.20".
        String total = String.valueOf(Math.round(meters / 1000 * 10 * 100) / 100.0);
        assertTrue(url, url.contains("/webr/end_activity/") && url.contains("liights=" + total));
        // Once ended, nothing is left to validate, and the backend marks the activity as stopped.
        assertTrue(Utils.getActivitiyObjectsToValidate(app).isEmpty());
        JSONObject activities = backend().getJSONObject("activities");
        assertTrue(activities.getJSONObject(activities.keys().next()).getBoolean("stopped"));
    }

    @Test
    public void withOneTimeSendingPointsGoOnlyWhenAsked() throws Exception {
        // In one-time mode the first two fixes must send nothing.
        ActivityService.ACTIVATE_ONE_TIME_SERVER_COMM = true;
        startWalk();
        gps(40.4168, -3.7038);
        gps(40.4178, -3.7038);
        idleUntil(() -> false, 500);
        assertEquals(0, backend().getJSONObject("activities").length());

        // After the send button, the backend must hold one activity with three points, and still
        // three 500 ms later, so no further points follow.
        main.activityFragment.actBottomSheetFragment.getActivityInfoFragment().getView().findViewById(R.id.send_one_time_server).performClick();
        gps(40.4188, -3.7038);
        gps(40.4198, -3.7038);
        assertTrue(idleUntil(() -> {
            try {
                JSONObject activities = backend().getJSONObject("activities");
                return activities.length() == 1 && activities.getJSONObject(activities.keys().next()).getJSONObject("points").length() == 3;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 3000));
        idleUntil(() -> false, 500);
        assertEquals(3, backend().getJSONObject("activities").getJSONObject(backend().getJSONObject("activities").keys().next()).getJSONObject("points").length());
    }

    @Test
    public void anActivityEndedInTheBackgroundWaitsForTheInAppNotice() throws Exception {
        // An activity saved earlier for the in-app notice, so after this walk the list must hold
        // two.
        ActivityObject earlier = new ActivityObject();
        earlier.setId("earlier");
        Utils.saveActivityObjectsToShowOnInApp(Collections.singletonList(earlier), app);
        startWalk();
        gps(40.4168, -3.7038);
        gps(40.4268, -3.7038);
        idleUntil(this::allGreen, 3000);
        // 0.01° of latitude is about 1112 m, which the panel shows in kilometres as "1.11km".
        assertEquals("1.11km", text(R.id.tv_distance));
        // Resuming during the walk keeps the start buttons hidden; after the stop has been
        // delivered, resuming shows them again.
        mainController.pause().resume(); // the user comes back to the map during the walk
        idleUntil(() -> false, 300);
        View buttons = main.activityFragment.actBottomSheetFragment.getView().findViewById(R.id.fl_activity_buttons);
        assertEquals(View.GONE, buttons.getVisibility());
        Utils.stopActivityService(main);
        service.onStartCommand(started(ActivityService.class, ActivityService.STOP_ACTIVITY), 0, 2);
        mainController.pause().resume();
        idleUntil(() -> false, 300);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        // With IN_FOREGROUND false the ended walk is expected to join the in-app list and not open
        // the end screen.
        MainActivity.IN_FOREGROUND = false;
        Robolectric.buildService(EndService.class, started(EndService.class, null)).create().startCommand(0, 1);
        assertTrue(idleUntil(() -> !EndService.IS_SERVICE_RUNNING, 5000));
        assertEquals(2, Utils.getActivitiyObjectsToShowOnInApp(app).size());
        assertTrue(Utils.getActivitiyObjectsToValidate(app).isEmpty());

        // Opening the main screen with end_activity_in_app_action must show the wb_dialog fragment
        // and empty the list.
        MainActivity notice = Robolectric.buildActivity(MainActivity.class, new Intent("end_activity_in_app_action")).setup().get();
        idleUntil(() -> false, 300);
        assertTrue(notice.getSupportFragmentManager().findFragmentByTag("wb_dialog") != null);
        assertTrue(Utils.getActivitiyObjectsToShowOnInApp(app).isEmpty());
    }

    @Test
    public void aStartReplayedBeforeTheMapIsReadyRedrawsTheWalkOnTheMap() {
        startWalk();
        gps(40.4168, -3.7038);
        gps(40.4178, -3.7038);
        gps(40.4188, -3.7040);
        // The walk is started again from the rewards page; the newest bound connection then
        // receives the binder before the new map is ready, and that map must still end up with
        // both segments drawn.
        main.selectTab("rewards");
        idleUntil(() -> false, 200);
        ((WebViewFragment.WBIMain) bridge(shown(), "LiightClient")).performAction("start_activity_action", "{\"activity_type\":\"walk\"}");
        main.getSupportFragmentManager().executePendingTransactions();
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        // the service answers before the map is ready, as on a device with a slow map
        bound.get(bound.size() - 1).onServiceConnected(new ComponentName(app, ActivityService.class), service.onBind(null));
        GoogleMap[] newMap = new GoogleMap[1];
        ((SupportMapFragment) main.activityFragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> newMap[0] = m);
        assertTrue(idleUntil(() -> newMap[0] != null && newMap[0].polylines.size() == 2, 3000));
    }
}
