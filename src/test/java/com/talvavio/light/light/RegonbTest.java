/*
 * Exercises the JavaScript bridge of the page RegonbActivity shows: sign-in and password reset,
 * saving a registered user and moving on to MainActivity, permission status and permission
 * requests, and keeping a launch link's parameters. open() builds the activity, idles the looper
 * so the page fragment exists, and returns the WBIRegonb object the page calls. The tests call
 * bridge methods as the page would and read the answers from lastJs, the last script the app ran
 * in the page, waiting through idleUntil when the answer comes later.
 */
package com.talvavio.light.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.api.Scope;
import com.google.firebase.auth.FirebaseAuth;
import com.talvavio.light.light.activities.MainActivity;
import com.talvavio.light.light.activities.RegonbActivity;
import com.talvavio.light.light.fragments.WebViewFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The regonb page signs in, asks for permissions and for the launch link.
 */
public class RegonbTest extends AppTest {
    /**
     * automatic_detection reports granted only when the signed-in account holds both of these
     * scopes.
     */
    private static final Scope ACTIVITY_READ = new Scope("https://www.googleapis.com/auth/fitness.activity.read");
    private static final Scope LOCATION_READ = new Scope("https://www.googleapis.com/auth/fitness.location.read");

    private RegonbActivity activity;
    private Fragment page;

    /**
     * Keeps the activity and page fragment in fields, because lastJs(page) and shadowOf(activity)
     * in the tests need them; call this before either.
     */
    private WebViewFragment.WBIRegonb open(Intent intent) {
        activity = Robolectric.buildActivity(RegonbActivity.class, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        page = activity.getSupportFragmentManager().findFragmentById(R.id.wb_regonb);
        return bridge(page, "WBIRegonb");
    }

    private WebViewFragment.WBIRegonb open() {
        return open(new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void signInAnswersTheFiridOrFail() {
        // Registers an account with its firid, so a correct sign-in can answer with that firid.
        FirebaseAuth.getInstance().addAccount("ana@example.org", "secret", "firid-ana");
        WebViewFragment.WBIRegonb regonb = open();

        regonb.logIn("ana@example.org", "secret");
        idleUntil(() -> lastJs(page).startsWith("onLoginCameBack"), 2000);
        // On success the page gets one string argument holding escaped JSON with the result,
        // firid, platform and app version.
        assertEquals("onLoginCameBack(\"{\\\"result\\\":\\\"success\\\",\\\"firid\\\":\\\"firid-ana\\\",\\\"platform\\\":\\\"android\\\",\\\"app_version\\\":\\\"1\\\"}\")", lastJs(page));

        regonb.logIn("ana@example.org", "wrong");
        idleUntil(() -> lastJs(page).contains("fail"), 2000);
        // A wrong password answers with the result "fail" and nothing else.
        assertEquals("onLoginCameBack(\"{\\\"result\\\":\\\"fail\\\"}\")", lastJs(page));

        regonb.forgotPassword("ana@example.org");
        // A reset request must record the address in resetMailsSent.
        assertTrue(FirebaseAuth.getInstance().resetMailsSent.contains("ana@example.org"));
    }

    @Test
    public void aSavedUserStartsOnTheMainScreen() {
        WebViewFragment.WBIRegonb regonb = open();
        regonb.saveRegisteredUser("{\"firid\":\"firid-ana\",\"name\":\"Ana\"}");
        // After saving the user, ending the flow must start MainActivity and finish this activity.
        regonb.endRegonb();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A fresh RegonbActivity with no intent goes straight to MainActivity, so the saved user
        // outlives the first activity.
        RegonbActivity next = Robolectric.buildActivity(RegonbActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void permissionStatusAnswersForEachPermission() throws Exception {
        WebViewFragment.WBIRegonb regonb = open();
        // Before any grant, notifications answers not_granted; granting fine location then makes
        // location answer granted.
        regonb.requestPermissionStatus("notifications");
        idleUntil(() -> false, 100);
        assertEquals("onPermissionStatusCameBackFromUser('not_granted')", lastJs(page));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        regonb.requestPermissionStatus("location");
        idleUntil(() -> false, 100);
        assertEquals("onPermissionStatusCameBackFromUser('granted')", lastJs(page));

        // With only the activity scope signed in, automatic_detection still answers not_granted;
        // adding the location scope turns it to granted.
        signInGoogle(ACTIVITY_READ);
        regonb.requestPermissionStatus("automatic_detection");
        idleUntil(() -> false, 100);
        assertEquals("onPermissionStatusCameBackFromUser('not_granted')", lastJs(page));

        signInGoogle(ACTIVITY_READ, LOCATION_READ);
        regonb.requestPermissionStatus("automatic_detection");
        idleUntil(() -> false, 100);
        assertEquals("onPermissionStatusCameBackFromUser('granted')", lastJs(page));
    }

    @Test
    public void automaticDetectionWalksThePermissionChainToGranted() throws Exception {
        setFirid("firid-ana");
        // A stored firid and a started regonb_status are set before the page opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("regonb_status", "started").commit();
        WebViewFragment.WBIRegonb regonb = open();

        // The chain runs in a fixed order: the activity recognition prompt, the location prompt, a
        // sign-in screen, then a consent screen. Each answer is fed in that order, and each result
        // goes back to the intent the app launched, so a step answered out of turn finds no
        // matching request.
        regonb.requestPermission("automatic_detection");
        answerPermission(activity, true); // activity recognition
        answerPermission(activity, true); // location
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The account is signed in without scopes first and with both scopes before consent
        // returns, so the final check can find them granted.
        signInGoogle();
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        signInGoogle(ACTIVITY_READ, LOCATION_READ);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, new Intent());

        // After the chain the page must receive granted, and the backend's user record must show
        // google_fit_active as true; the read returns false while that record does not exist yet.
        assertTrue(idleUntil(() -> "onPermissionCameBackFromUser('granted')".equals(lastJs(page)), 3000));
        assertTrue(idleUntil(() -> {
            try {
                return backend().getJSONObject("users").getJSONObject("firid-ana").getBoolean("google_fit_active");
            } catch (Exception e) {
                return false;
            }
        }, 3000));
    }

    @Test
    public void aRefusedPermissionIsDeclined() {
        WebViewFragment.WBIRegonb regonb = open();
        regonb.requestPermission("automatic_detection");
        // Refusing the first prompt of automatic detection answers decline_permission, while
        // refusing location answers not_granted: the two requests report a refusal differently.
        answerPermission(activity, false);
        assertEquals("onPermissionCameBackFromUser('decline_permission')", lastJs(page));

        regonb.requestPermission("location");
        answerPermission(activity, false);
        assertEquals("onPermissionCameBackFromUser('not_granted')", lastJs(page));
    }

    @Test
    public void theLaunchLinkIsKeptForThePage() {
        // The launch link carries a campaign and a data parameter.
        Uri link = Uri.parse("liight://app/open?campaign=winter&data=eyJvZmZlciI6IjEyIn0");
        WebViewFragment.WBIRegonb regonb = open(new Intent(Intent.ACTION_VIEW, link));
        // Processing the link must end with the page being told onRegonbDynamicLinkProcessed().
        regonb.processRegonbDynamicLink();
        idleUntil(() -> false, 100);
        assertEquals("onRegonbDynamicLinkProcessed()", lastJs(page));

        bridge(page, "LiightClient");
        ((WebViewFragment.WBIMain) bridge(page, "LiightClient")).requestLocalKeyValues("[\"campaign\",\"data\"]");
        // Both keys are requested, but lastJs holds only the last answer, the one for "data", with
        // the value shown in the assertion; the campaign is checked in the default preferences
        // instead.
        idleUntil(() -> false, 100);
        assertEquals("onLocalValueCameBack({\"key\":\"data\",\"value\":\"{\\\"offer\\\":\\\"12\\\"}\"})", lastJs(page));
        assertEquals("winter", PreferenceManager.getDefaultSharedPreferences(app).getString("campaign", null));
    }
}
