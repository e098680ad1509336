/*
 * Checks helpers in Utils, some of them against a main screen opened through the base test class.
 * The tests cover routing of actions by name and payload, the mapping of local activity types to
 * server types, and saving and reading back activities that wait for validation. They also cover
 * date round trips, the decoding of link tokens, and how location state is reported. Screen tests
 * call openMain first, then use main to act and shown() to see which fragment is up. The other
 * tests touch only app and its default preferences, and each idleUntil lets posted work run before
 * the next check.
 */
package com.talvavio.light.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.talvavio.light.light.domain.ActivityObject;
import com.talvavio.light.light.domain.MapPoint;
import com.talvavio.light.light.fragments.ActivityFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The rules the screens rest on: action routing, activity types, stored activities, dates, links,
 * location settings.
 */
public class UtilsTest extends AppTest {

    @Test
    public void actionsWithoutExtraOrUnknownDoNothingAndStartActivityIsKeptForTheMap() {
        openMain(new Intent());
        main.selectTab("rewards");
        idleUntil(() -> false, 200);
        // Each of these three calls lacks something: a payload, a known action name, or an
        // activity. None of them may move the screen off the rewards tab, which must still show a
        // WebViewFragment.
        Utils.performAction(main, "select_tab_action", null);
        Utils.performAction(main, "no_such_action", "map");
        Utils.performAction(null, "select_tab_action", "map");
        idleUntil(() -> false, 200);
        assertTrue(shown() instanceof com.talvavio.light.light.fragments.WebViewFragment);

        // The payload is first kept under actually_start_activity. By the time ActivityFragment is
        // showing, the key has been read and cleared, so a second reading gives null.
        Utils.performAction(main, "start_activity_action", "{\"activity_type\":\"bike\"}");
        assertEquals("{\"activity_type\":\"bike\"}", PreferenceManager.getDefaultSharedPreferences(app).getString("actually_start_activity", null));
        idleUntil(() -> false, 300);
        assertTrue(shown() instanceof ActivityFragment);
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("actually_start_activity", null));
    }

    @Test
    public void activityTypesMapToTheServersTypes() {
        // Each pair is a local type and its expected server type. Another run type also maps to
        // walk, metro joins railroad, and both GPS updates and null fall back to other.
        String[][] cases = {{ActivityFragment.ACTIVITY_WALK, "walk"}, {ActivityFragment.ACTIVITY_RUN_IBERCAJA, "walk"},
                {ActivityFragment.ACTIVITY_BIKE, "bike"}, {ActivityFragment.ACTIVITY_BUS, "bus"},
                {ActivityFragment.ACTIVITY_METRO, "railroad"}, {ActivityFragment.ACTIVITY_RAILROAD, "railroad"},
                {ActivityFragment.ACTIVITY_CARSHARE, "car_share"}, {ActivityFragment.ACTIVITY_GPS_UPDATES, "other"}, {null, "other"}};
        for (String[] c : cases) assertEquals(c[1], Utils.getUpdateLightsActionTypeFromActivityActionType(c[0]));
    }

    @Test
    public void storedActivitiesComeBackWholeAndDatesAndLinksRoundTrip() throws Exception {
        ActivityObject activity = new ActivityObject();
        activity.setId("a1");
        activity.setLiights(2.5);
        MapPoint point = new MapPoint();
        point.setId("a1_0");
        point.setLatLng(new LatLng(40.4, -3.7));
        activity.getUserRoutePoints().add(point);
        List<ActivityObject> list = new ArrayList<>();
        list.add(activity);
        Utils.saveActivityObjectsToValidate(list, app);

        // Saving and reading go through app storage, and the read must equal the saved object. The
        // nested route point must come back with its coordinates.
        ActivityObject back = Utils.getActivitiyObjectsToValidate(app).get(0);
        assertEquals(activity, back);
        assertEquals(2.5, back.getLiights(), 0);
        assertEquals(new LatLng(40.4, -3.7), back.getUserRoutePoints().get(0).getLatLng());
        // A point that was never marked as validated reads back as -1.
        assertEquals(-1, back.getUserRoutePoints().get(0).getValidated());
        // Saving to the list that waits for validation must leave the in-app list empty.
        assertTrue(Utils.getActivitiyObjectsToShowOnInApp(app).isEmpty());

        // A string in the yyyy-MM-dd HH:mm:ss shape is parsed to a Calendar and formatted back,
        // and it must come out unchanged.
        assertEquals("2026-12-15 09:30:05", Utils.getStringFromCalendar(Utils.getCalendarFromString("2026-12-15 09:30:05")));
        // decrypt turns the link token into its JSON payload. A null token gives null rather than
        // an exception.
        assertEquals("{\"offer\":\"12\"}", Utils.decrypt("eyJvZmZlciI6IjEyIn0"));
        assertNull(Utils.decrypt(null));
    }

    @Test
    public void locationSwitchedOnIsReportedOnce() {
        openMain(new Intent());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A one-element array lets the lambda record the last state that was reported.
        String[] state = new String[1];
        shadowOf(locationManager).setLocationEnabled(false);
        main.processLocationSettings((what, a, b) -> state[0] = what);
        assertEquals("off", state[0]);
        // After location comes on, the first check reports just_turned and the next one reports
        // on. This means main keeps the previous state between calls.
        shadowOf(locationManager).setLocationEnabled(true);
        main.processLocationSettings((what, a, b) -> state[0] = what);
        assertEquals("just_turned", state[0]);
        main.processLocationSettings((what, a, b) -> state[0] = what);
        assertEquals("on", state[0]);
    }
}
