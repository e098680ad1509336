/*
 * Launches RegonbActivity the way the launcher or a link would, prints what the user would see
 * with a "[start]" prefix, and then asserts it. A new user gets the regonb web page and no next
 * activity, and that first start stores the platform and app version in the default preferences. A
 * user with a stored firid is sent on to MainActivity with the launch link as its data, and the
 * start activity finishes.
 */
package com.talvavio.light.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.talvavio.light.light.activities.MainActivity;
import com.talvavio.light.light.activities.RegonbActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The launcher start. Run alone it is the README's start command, and prints the screen.
 */
public class StartTest extends AppTest {

    private RegonbActivity launch(Intent intent) {
        // setup() runs the activity through create, start and resume; the 300 ms wait lets work
        // posted during start-up, such as forwarding to MainActivity, happen before the caller
        // looks.
        ActivityController<RegonbActivity> controller = Robolectric.buildActivity(RegonbActivity.class, intent).setup();
        idleUntil(() -> false, 300);
        return controller.get();
    }

    /**
     * The fixed prefix lets these lines be picked out of the test output.
     */
    private static void print(String line) {
        System.out.println("[start] " + line);
    }

    @Test
    public void aNewUserSeesTheRegonbPage() {
        RegonbActivity activity = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.wb_regonb);
        String url = shadowOf(webView(page)).getLastLoadedUrl();
        Intent next = shadowOf(activity).getNextStartedActivity();
        print("screen: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        print("page: " + url);
        print("opens next: " + (next == null ? "nothing" : next.getComponent().getShortClassName()));

        // With no user stored, the page URL ends its fixed query with firid=null.
        assertTrue(url, url.startsWith("https://php.example/webr/regonb/index.php?lcm=no-cache&hide_toolbar=true&send_user_data=true&firid=null"));
        assertEquals("android", PreferenceManager.getDefaultSharedPreferences(app).getString("platform", null));
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("app_version", null));
        // A new user stays on this screen, so nothing else has been started.
        assertNull(next);
    }

    @Test
    public void aRegisteredUserGoesToTheMainScreenWithTheDeepLink() {
        // A stored firid makes the user count as registered.
        setFirid("user-1");
        Uri link = Uri.parse("liight://app/open?data=eyJvZmZlciI6IjEyIn0");
        RegonbActivity activity = launch(new Intent(Intent.ACTION_VIEW, link));
        Intent next = shadowOf(activity).getNextStartedActivity();
        print("registered user: " + activity.getClass().getSimpleName() + " opens " + next.getComponent().getShortClassName() + " with " + next.getData());

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The link reaches MainActivity unchanged as the intent's data.
        assertEquals(link, next.getData());
        assertTrue(activity.isFinishing());
    }
}
