/*
 * Covers the main screen's tabs, web screens and page dialog, including after the activity is
 * recreated, and the services the "LiightClient" bridge offers a page: location, stored values,
 * network config, title, toast and back. Tests navigate through the buttons page bridge or the
 * bottom navigation and inspect the shown fragment. lastJs reads the last script the app ran on a
 * page. The last tests check that links to other sites leave the app and that a page from another
 * site gets no stored values and cannot change the network config.
 */
package com.talvavio.light.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.talvavio.light.light.activities.MainActivity;
import com.talvavio.light.light.backend.MyServerClass;
import com.talvavio.light.light.fragments.ActivityFragment;
import com.talvavio.light.light.fragments.WebViewDialogFragment;
import com.talvavio.light.light.fragments.WebViewFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/**
 * The main screen and the page's services.
 */
public class MainScreenTest extends AppTest {

    @Test
    public void theMainScreenShowsTheMapAndSwitchesTabs() {
        openMain(new Intent());
        assertTrue(shown() instanceof ActivityFragment);
        // The bottom navigation is visible while the map is shown.
        assertEquals(View.VISIBLE, main.bottomNavigationView.getVisibility());

        buttonsPage().performAction("select_tab_action", "rewards");
        idleUntil(() -> false, 200);
        assertTrue(((WebViewFragment) shown()).getUrl().contains("/webr/rewards/index.php"));
        // Recreating the activity must keep the selected tab, so the same rewards page is shown
        // again.
        main = mainController.recreate().get(); // e.g. on rotation
        idleUntil(() -> false, 200);
        assertTrue(((WebViewFragment) shown()).getUrl().contains("/webr/rewards/index.php"));

        ((WebViewFragment.WBIMain) bridge(shown(), "LiightClient")).performAction("open_webview_action",
                "https://php.appserver.example/webr/shop/index.php?hide_bottom_navigation=true");
        idleUntil(() -> false, 200);
        assertTrue(((WebViewFragment) shown()).getUrl().contains("/webr/shop/"));
        // The opened page's hide_bottom_navigation=true query parameter hides the bar until that
        // screen is left.
        assertEquals(View.GONE, main.bottomNavigationView.getVisibility());

        // Back leaves the opened page, returns to the rewards tab and shows the bar again.
        main.onBackPressed();
        idleUntil(() -> false, 200);
        assertTrue(((WebViewFragment) shown()).getUrl().contains("/webr/rewards/"));
        assertEquals(View.VISIBLE, main.bottomNavigationView.getVisibility());

        // Tabs are found by tag, so tapping the map tag must switch back to the map fragment.
        main.bottomNavigationView.findViewWithTag(MainActivity.TAB_MAP).performClick();
        idleUntil(() -> false, 200);
        assertTrue(shown() instanceof ActivityFragment);
    }

    @Test
    public void tappingTheShownMapTabKeepsTheMapReachable() {
        openMain(new Intent());
        // Taps the map tab while the map is already shown.
        main.bottomNavigationView.findViewWithTag(MainActivity.TAB_MAP).performClick();
        idleUntil(() -> false, 200);
        ActivityFragment map = (ActivityFragment) shown();
        // The buttons page lives in the bottom sheet's child fragment manager, not in the
        // activity's.
        Fragment buttons = map.actBottomSheetFragment.getChildFragmentManager().findFragmentById(R.id.wb_activity_buttons);
        ((WebViewFragment.WBIMain) bridge(buttons, "LiightClient")).performAction("open_bottom_webview_action",
                "https://php.appserver.example/webr/bottom_wb/stop.php?id=12");
        idleUntil(() -> false, 300);
        // The bottom web view must open inside the same map fragment, and the activity must still
        // hold that instance, so the repeated tab tap did not replace it.
        assertEquals(View.VISIBLE, map.getView().findViewById(R.id.fl_bottom_webview).getVisibility());
        assertTrue(main.activityFragment == map);
    }

    @Test
    public void thePageGetsLocationValuesAndNetworkConfig() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openMain(new Intent());
        main.selectTab("profile");
        idleUntil(() -> false, 200);
        Fragment page = shown();
        WebViewFragment.WBIMain client = bridge(page, "LiightClient");

        // With 20, a fix of accuracy 50 brings no script, while one of accuracy 8 is passed on as
        // locationUpdate with latitude, longitude and accuracy.
        client.requestLocation(20);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix(40.0, -3.0, 50));
        // Moves the main looper's clock forward 2 s, so work posted for the simulated fix runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(null, lastJs(page));
        shadowOf(locationManager).simulateLocation(fix(40.4168, -3.7038, 8));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("locationUpdate(40.4168,-3.7038,8.0);", lastJs(page));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("client", "once").commit();
        // One callback is made per key in list order, so the last one is for the missing key,
        // whose value comes back as the text "null".
        client.requestLocalKeyValues("[\"client\",\"missing\"]");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onLocalValueCameBack({\"key\":\"missing\",\"value\":\"null\"})", lastJs(page));

        client.loadNetworkConfig();
        shadowOf(Looper.getMainLooper()).idle();
        // The defaults: the local address with every server set to local.
        assertEquals("onNetworkConfigCameBack('{\"serverIP\":\"127.0.0.1\",\"nodeServer\":true,\"phpServer\":true,\"javaServer\":true,\"webviewsServer\":true}')", lastJs(page));

        client.updateNetworkConfig("{\"serverIP\":\"localhost\",\"nodeServer\":false,\"phpServer\":true,\"javaServer\":true,\"webviewsServer\":false}");
        // The flag is first set to true, so the assert below proves that a new application start
        // read the stored config, where nodeServer is false.
        MyServerClass.NODE_USE_LOCAL_HOST = true;
        // An anonymous subclass can call the protected attachBaseContext before onCreate.
        new LiightApplication() {{ attachBaseContext(app); onCreate(); }};
        assertEquals("localhost", MyServerClass.LOCAL_IP_ADDRESS);
        assertTrue(!MyServerClass.NODE_USE_LOCAL_HOST);

        client.setTitle("Perfil");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Perfil", ((Toolbar) page.getView().findViewById(R.id.toolbar)).getTitle().toString());

        client.displayToast("Hola");
        assertEquals("Hola", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        client.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back from a page on a top-level tab must finish the main screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void otherSitesOpenOutsideTheAppAndTheirPagesGetNoStoredValuesNorNetworkConfig() {
        openMain(new Intent());
        main.selectTab("profile");
        idleUntil(() -> false, 200);
        WebView view = webView(shown());
        WebViewClient client = shadowOf(view).getWebViewClient();
        String own = "https://php.appserver.example/webr/shop/index.php";
        String outside = "https://outside.example.org/offer";
        // Both URLs are taken over (true). The own site loads inside the view, while the outside
        // site goes to an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(view, own));
        assertTrue(client.shouldOverrideUrlLoading(view, outside));
        assertEquals(own, shadowOf(view).getLastLoadedUrl());
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(outside, browser.getDataString());

        // An intent: URL is parsed into an intent with its scheme and target package.
        client.shouldOverrideUrlLoading(view, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end");
        Intent scanner = shadowOf(app).getNextStartedActivity();
        assertEquals("zxing://scan/", scanner.getDataString());
        assertEquals("com.example.scanner", scanner.getPackage());
        // From here, starting an activity that nothing resolves fails. The next two calls have no
        // assert and pass only if they throw nothing.
        shadowOf(app).checkActivities(true); // a device with no app for these
        client.shouldOverrideUrlLoading(view, "intent://scan/#Intent;scheme=zxing;end");
        // An unknown hit-test result with no extra stands for a window opened by script rather
        // than by a link.
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        shadowOf(view).getWebChromeClient().onCreateWindow(view, false, false, null); // a window opened by script

        ((WebViewFragment.WBIMain) bridge(shown(), "LiightClient")).performAction("open_webview_action", outside);
        // The outside site is now open as an in-app web screen, with its own bridge.
        idleUntil(() -> false, 200);
        Fragment page = shown();
        WebViewFragment.WBIMain outsideClient = bridge(page, "LiightClient");
        outsideClient.requestLocalKeyValues("[\"firid\"]");
        outsideClient.updateNetworkConfig("{\"serverIP\":\"outside.example.org\",\"nodeServer\":true,\"phpServer\":true,\"javaServer\":true,\"webviewsServer\":true}");
        shadowOf(Looper.getMainLooper()).idle();
        // Neither request may produce a script for the outside page, and the server address must
        // stay at its default.
        assertEquals(null, lastJs(page));
        assertEquals("127.0.0.1", MyServerClass.LOCAL_IP_ADDRESS);
    }

    @Test
    public void aPageDialogOpensAndThePageDismissesIt() {
        openMain(new Intent());
        // The dialog action takes JSON with the page URL and is found by the "wb_dialog" tag.
        buttonsPage().performAction("open_webview_dialog_action", "{\"url\":\"https://php.appserver.example/webr/promo.php\"}");
        idleUntil(() -> false, 300);
        WebViewDialogFragment dialog = (WebViewDialogFragment) main.getSupportFragmentManager().findFragmentByTag("wb_dialog");
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
        assertTrue(dialog.wbFragment.getUrl().endsWith("/webr/promo.php"));

        // The dialog fragment is restored after recreation, still showing the same page.
        main = mainController.recreate().get(); // the system recreates the screen, e.g. on rotation
        idleUntil(() -> false, 300);
        dialog = (WebViewDialogFragment) main.getSupportFragmentManager().findFragmentByTag("wb_dialog");
        assertTrue(dialog.wbFragment.getUrl().endsWith("/webr/promo.php"));
        ((WebViewFragment.WBIMain) bridge(dialog.wbFragment, "LiightClient")).dismissDialog();
        // dismissDialog from the page must remove the fragment, not just hide it.
        idleUntil(() -> false, 300);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("wb_dialog") == null);
    }

    /**
     * Builds a GPS fix with the given accuracy, stamped with the current wall-clock and
     * elapsed-realtime times.
     */
    private static Location fix(double lat, double lng, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
