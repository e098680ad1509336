/*
 * Drives the main screen's map tab and checks what it builds from the server's data: two markers
 * with drawn icons, a saved filter that hides one of them, and the web screen a marker tap opens.
 * map() pulls the map out of its asynchronous callback and view() finds widgets in the main
 * activity fragment, so both need openMain to have run first. Each test waits on idleUntil until
 * the markers have arrived before acting. The last test takes the bottom web panel through
 * opening, a resize the page asks for, and closing.
 */
package com.talvavio.light.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.talvavio.light.light.fragments.ActivityFragment;
import com.talvavio.light.light.fragments.WebViewFragment;

import org.json.JSONArray;
import org.junit.Test;

/**
 * Map browsing and the bottom panels.
 */
public class MapTest extends AppTest {

    /**
     * getMapAsync delivers the map to a callback, so a one-element array carries it out of the
     * lambda; idling the main looper runs that callback before the return, and without it the
     * method would return null.
     */
    private GoogleMap map() {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) main.activityFragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return map[0];
    }

    /**
     * Looks in the activity fragment's view, which exists only after openMain has set up the main
     * screen.
     */
    private View view(int id) {
        return main.activityFragment.getView().findViewById(id);
    }

    @Test
    public void theMapShowsTheServersMarkersAndATapRunsItsAction() throws Exception {
        openMain(new Intent());
        GoogleMap map = map();
        // Waits up to 5000 ms for both server markers; the filter and favourite-stops buttons are
        // expected to be visible by then.
        assertTrue(idleUntil(() -> map.markers.size() == 2, 5000));
        assertEquals(View.VISIBLE, view(R.id.fab_filter).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.fab_fav_stops).getVisibility());

        Marker toRewards = null;
        for (Marker marker : map.markers) {
            // Every marker must carry an icon whose bitmap has a real width, so an icon that
            // failed to render fails here.
            assertTrue(marker.getIcon().bitmap.getWidth() > 0);
            // The tapped marker is the one whose snippet mentions rewards; if none matched,
            // toRewards stays null and the listener receives null.
            if (marker.getSnippet().contains("rewards")) toRewards = marker;
        }
        // Calling the click listener directly plays a user's tap on that marker.
        map.markerClickListener.onMarkerClick(toRewards);
        idleUntil(() -> false, 300);
        // The tap must have replaced the shown screen with a web screen on the rewards path.
        assertTrue(((WebViewFragment) shown()).getUrl().contains("/webr/rewards/"));
        // The tap is also reported: wait until the backend's events hold a marker_click with val1
        // "2"; a JSON error becomes an AssertionError so the test fails with its cause instead of
        // waiting out 3000 ms.
        assertTrue(idleUntil(() -> {
            try {
                JSONArray all = backend().getJSONArray("events");
                for (int i = 0; i < all.length(); i++)
                    if (all.getJSONObject(i).getString("type").equals("marker_click")
                            && all.getJSONObject(i).getString("val1").equals("2")) return true;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return false;
        }, 3000));
    }

    @Test
    public void deactivatedFiltersHideTheirMarkers() {
        // commit() writes synchronously, so filter "1" is already off when the screen reads it; of
        // the two markers only the one whose snippet has filter_id "2" may remain.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("deactivated_map_filters", "[\"1\"]").commit();
        openMain(new Intent());
        GoogleMap map = map();
        assertTrue(idleUntil(() -> map.markers.size() == 1, 5000));
        assertTrue(map.markers.get(0).getSnippet().contains("\"filter_id\":\"2\""));
    }

    @Test
    public void theClientLogoTakesItsHeight() throws Exception {
        openMain(new Intent());
        View logo = view(R.id.iv_corporate_logo);
        // The logo height is 40 × 0.82 × density, truncated to int: at density 1.0 that is 32.8,
        // giving 32 px.
        int expected = (int) (40 * 0.82 * app.getResources().getDisplayMetrics().density);
        assertTrue(idleUntil(() -> logo.getLayoutParams().height == expected, 3000));
    }

    @Test
    public void theFilterAndStopsButtonsOpenTheBottomPanelThatResizesAndCloses() {
        openMain(new Intent());
        GoogleMap map = map();
        // The result is ignored; the panel steps only need the markers loaded.
        idleUntil(() -> map.markers.size() == 2, 5000);
        View panel = view(R.id.fl_bottom_webview);

        view(R.id.fab_filter).performClick();
        idleUntil(() -> false, 300);
        Fragment bottom = main.activityFragment.actBottomSheetFragment.getChildFragmentManager().findFragmentById(R.id.wb_bottom_map);
        String url = ((WebViewFragment) bottom).getUrl();
        // The filter page is given the map's bounds, such as northeast_lat, and the deactivated
        // filters as an empty JSON array, URL-encoded as "%5B%5D".
        assertTrue(url, url.contains("markers_filter.php") && url.contains("northeast_lat=") && url.contains("deactivated_filters=%5B%5D"));
        assertEquals(View.VISIBLE, panel.getVisibility());
        // A freshly opened panel starts 80 dp tall.
        assertEquals(Utils.dpToPx(app, 80), panel.getLayoutParams().height);

        ((WebViewFragment.WBIMain) bridge(bottom, "LiightClient")).resize();
        // resize() asks the page for its height by running JavaScript; passing "200" to that
        // script's callback plays the page's answer, and after 800 ms the panel must be 200 dp
        // tall.
        shadowOf(webView(bottom)).getLastEvaluatedJavascriptCallback().onReceiveValue("200");
        idleUntil(() -> false, 800);
        assertEquals(Utils.dpToPx(app, 200), panel.getLayoutParams().height);

        // The stops button loads its page into the same wb_bottom_map container that held the
        // filter page.
        view(R.id.fab_fav_stops).performClick();
        idleUntil(() -> false, 300);
        Fragment stops = main.activityFragment.actBottomSheetFragment.getChildFragmentManager().findFragmentById(R.id.wb_bottom_map);
        assertTrue(((WebViewFragment) stops).getUrl().contains("fav_stops.php"));

        // Closing must both hide the panel and set its height to 0.
        main.activityFragment.actBottomSheetFragment.getView().findViewById(R.id.iv_close_webview_bottom).performClick();
        idleUntil(() -> false, 800);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(0, panel.getLayoutParams().height);
    }
}
