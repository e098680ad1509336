package com.talvavio.light.light;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.startup.InitializationProvider;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.Scope;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.talvavio.light.light.activities.MainActivity;
import com.talvavio.light.light.backend.MyServerClass;
import com.talvavio.light.light.fragments.WebViewFragment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * What every test starts from: the process start Android would do (its content providers), the
 * backend stand-in of stubs/server running, and the network-config setting pointing the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Created once when the class loads and passed to the server as --www; a static initializer
     * cannot throw checked exceptions, hence the AssertionError.
     */
    public static final File WWW = createWww();
    /**
     * Static, so one server process serves every test in the JVM until the shutdown hook destroys
     * it.
     */
    private static Process server;

    protected Application app;
    protected MainActivity main;
    protected ActivityController<MainActivity> mainController;

    private static File createWww() {
        try {
            return Files.createTempDirectory("www").toFile();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void startProcess() throws Exception {
        startBackend();
        // Wipes whatever earlier tests stored on the server.
        post("/__reset");
        app = RuntimeEnvironment.getApplication();
        // Without clearing these cached instances, the providers below would keep the objects
        // built for a previous test's Application.
        clearStatic("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance");
        clearStatic("androidx.work.impl.WorkManagerImpl", "sDefaultInstance");
        clearStatic("androidx.startup.AppInitializer", "sInstance");
        FirebaseApp.clearInstancesForTest();
        // Each call creates the provider and runs its onCreate under the given authority.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.talvavio.light.light.firebaseinitprovider");
        Robolectric.setupContentProvider(InitializationProvider.class, "com.talvavio.light.light.androidx-startup");
        // commit writes synchronously, so loadNetworkConfig below already reads this value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("network_config",
                "{\"serverIP\":\"127.0.0.1\",\"nodeServer\":true,\"phpServer\":true,\"javaServer\":true,\"webviewsServer\":true}").commit();
        MyServerClass.loadNetworkConfig(app);
        // Removes any Google account saved by signInGoogle in an earlier test.
        Storage.getInstance(app).clear();
        clearStatic("com.google.android.gms.auth.api.signin.internal.zbn", "zbd");
    }

    @After
    public void endProcess() {
        // Runs the tasks still queued on the main looper before Firebase is cleared.
        shadowOf(Looper.getMainLooper()).idle();
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * The field is static, so the receiver is null; a missing class or field throws and fails the
     * test setup.
     */
    private static void clearStatic(String className, String field) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    private static synchronized void startBackend() throws Exception {
        if (server != null) return;
        server = new ProcessBuilder("python3", "stubs/server/server.py", "--www", WWW.getPath()).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls the port every 100 ms, up to 100 times or about 10 seconds, before giving up.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", 8080)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("the backend stand-in did not start");
    }

    protected static JSONObject post(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // Closing the empty output stream sends the POST with no body. getInputStream then throws
        // on an HTTP error status, and the reply must be a JSON object.
        c.getOutputStream().close();
        try (InputStream is = c.getInputStream()) {
            return new JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** What the backend stand-in has stored. */
    protected static JSONObject backend() throws Exception {
        try (InputStream is = new URL("http://127.0.0.1:8080/__state").openStream()) {
            return new JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Runs the main looper, and lets the clock and other threads go on, until the condition holds. */
    protected static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Each round advances the main looper's clock by 50 ms and runs whatever became due,
            // then sleeps 20 ms of real time so other threads progress. The timeout counts real
            // time, so 300 ms allows at most about 15 rounds, up to 750 ms of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as failed.
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    protected static WebView webView(Fragment webViewFragment) {
        return webViewFragment.getView().findViewById(R.id.webview);
    }

    /** The page's JavaScript bridge object of that name. */
    @SuppressWarnings("unchecked")
    protected static <T> T bridge(Fragment webViewFragment, String name) {
        // The cast is unchecked, so a wrong T fails with ClassCastException where the caller
        // assigns the result.
        return (T) shadowOf(webView(webViewFragment)).getJavascriptInterface(name);
    }

    protected static String lastJs(Fragment webViewFragment) {
        // Only the latest evaluated script is returned; earlier ones are not kept.
        return shadowOf(webView(webViewFragment)).getLastEvaluatedJavascript();
    }

    /** Google's app: the device's signed-in Google account, holding these scopes. */
    protected void signInGoogle(Scope... granted) throws Exception {
        Account google = new Account("ana@example.org", "com.google");
        // With no scopes the account is built without any; otherwise the first scope is passed on
        // its own and again along with all of them.
        GoogleSignInAccount account = granted.length == 0 ? GoogleSignInAccount.fromAccount(google)
                : GoogleSignInAccount.fromAccountAndScopes(google, granted[0], granted);
        Storage.getInstance(app).saveDefaultGoogleSignInAccount(account, GoogleSignInOptions.DEFAULT_SIGN_IN);
        clearStatic("com.google.android.gms.auth.api.signin.internal.zbn", "zbd");
    }

    /** The user answering the last permission request. */
    protected static void answerPermission(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granting updates the app's permissions before the callback so permission checks inside
        // it agree; with no earlier request, request is null and this throws.
        if (grant) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected MainActivity openMain(Intent intent) {
        // A firid set by the test beforehand is kept; otherwise a default one is stored.
        if (Auth.getFirid(app) == null) setFirid("firid-ana");
        mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = mainController.get();
        // The condition is never true, so this always idles for the full 300 ms to let start-up
        // work run.
        idleUntil(() -> false, 300);
        return main;
    }

    protected Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fl_main_content);
    }

    /** The activity-buttons page of the map's bottom panel. */
    protected WebViewFragment.WBIMain buttonsPage() {
        // Reaches the buttons WebView through MainActivity's activityFragment and its bottom-sheet
        // fragment, then takes that WebView's LiightClient bridge.
        Fragment buttons = main.activityFragment.actBottomSheetFragment.getChildFragmentManager().findFragmentById(R.id.wb_activity_buttons);
        return bridge(buttons, "LiightClient");
    }

    protected void setFirid(String firid) {
        // commit writes synchronously, so the value is stored when this returns.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("firid", firid).commit();
    }
}
