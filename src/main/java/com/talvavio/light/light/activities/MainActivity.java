/*
 * Hosts the app's screens in one content container. Bottom-bar tabs replace its content without
 * back history, while openWebView and the automatic-detection screen stack over it with back
 * history. It also serves device requests from fragments and pages: one shared GPS subscription
 * fanned out to registered listeners, a location on/off tracker, QR scanning through QRActivity,
 * and audio recording that is uploaded when stopped. Intents, both at creation and later ones, can
 * open end-of-activity web screens or store a launch link's parameters.
 */
package com.talvavio.light.light.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnSuccessListener;
import com.talvavio.light.light.R;
import com.talvavio.light.light.Utils;
import com.talvavio.light.light.backend.CheckCacheUpdates;
import com.talvavio.light.light.backend.GetUser;
import com.talvavio.light.light.backend.UploadAudioFile;
import com.talvavio.light.light.backend.interfaces.OnTaskCompletedListener;
import com.talvavio.light.light.backend.interfaces.OnTaskEndedListener;
import com.talvavio.light.light.domain.ActivityObject;
import com.talvavio.light.light.domain.LocationListener;
import com.talvavio.light.light.domain.User;
import com.talvavio.light.light.fragments.ActivityFragment;
import com.talvavio.light.light.fragments.AutomaticDetectionFragment;
import com.talvavio.light.light.fragments.WebViewFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main screen: a bottom bar of tabs (the map and the web screens) over the screen shown, and
 * what the fragments and the pages ask of the device (location, QR scanning, audio).
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Static flag that is true between onResume and onPause, readable by code that has no
     * reference to this activity.
     */
    public static boolean IN_FOREGROUND = false;
    public static final String TAB_MAP = "map";
    /**
     * This order sets the bar's left-to-right order; each name also serves as the fragment tag and
     * the view tag.
     */
    private static final List<String> TABS = Arrays.asList(TAB_MAP, "rewards", "profile");

    public ActivityFragment activityFragment;
    public ViewGroup bottomNavigationView;

    private final ArrayList<LocationListener> locationListeners = new ArrayList<>();
    /**
     * Iterates over a copy so that a listener may remove itself, or add another, inside
     * onLocationChanged without breaking the loop.
     */
    private final android.location.LocationListener deviceLocationListener = location -> {
        for (LocationListener listener : new ArrayList<>(locationListeners)) listener.onLocationChanged(location);
    };
    /**
     * The location on/off state at the last check, used by processLocationSettings to spot a fresh
     * switch-on.
     */
    private boolean locationWasOn;
    private OnTaskEndedListener qrListener;
    private MediaRecorder recorder;
    private File audioFile;
    private OnTaskEndedListener audioListener;

    /**
     * Registered in a field initializer because the launcher must exist before the activity is
     * started; the result goes to the listener saved by scanQR.
     */
    private final ActivityResultLauncher<Intent> qrLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                String qr = result.getData() == null ? null : result.getData().getStringExtra("qr_string");
                // Anything other than RESULT_OK with a QR text different from "error_barcode"
                // reports "canceled", including a missing result intent.
                if (result.getResultCode() == Activity.RESULT_OK && qr != null && !qr.equals("error_barcode")) {
                    qrListener.onSuccess(qr);
                } else {
                    qrListener.onError("canceled");
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        for (String tab : TABS) {
            TextView tabView = new TextView(this);
            tabView.setText(tab);
            tabView.setTag(tab);
            tabView.setGravity(Gravity.CENTER);
            tabView.setOnClickListener(v -> selectTab(tab));
            // Zero width with weight 1 splits the bar equally among the tabs.
            bottomNavigationView.addView(tabView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        locationWasOn = isLocationOn();
        // After recreation the fragment manager restores the shown fragment, so the map is chosen
        // only on a fresh start.
        if (savedInstanceState == null) selectTab(TAB_MAP);
        handleIntent(getIntent());

        // Both requests start on every creation, including a recreation after a configuration
        // change.
        GetUser.with(this).send();
        CheckCacheUpdates.run(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // The actions are checked before the data, so an end-activity intent that also carries a
        // link opens the end screen and does not store the link.
        if ("end_activity_action".equals(intent.getAction())) {
            ActivityObject ended = Utils.getActivityObjectToShowOnFragment(this);
            // The ended activity's id, liights, exp and co2 are appended as query parameters,
            // which the URI builder encodes.
            if (ended != null) {
                openWebView(Uri.parse("https://php.appserver.example/webr/end_activity/index.php?send_user_data=true").buildUpon()
                        .appendQueryParameter("activity_id", ended.getId())
                        .appendQueryParameter("liights", String.valueOf(ended.getLiights()))
                        .appendQueryParameter("exp", String.valueOf(ended.getExp()))
                        .appendQueryParameter("co2", String.valueOf(ended.getCo2())).build().toString());
            }
        } else if ("end_activity_in_app_action".equals(intent.getAction())) {
            StringBuilder ids = new StringBuilder();
            // Ids are comma-joined, e.g. ids a1 and b2 give "a1,b2".
            for (ActivityObject ended : Utils.getActivitiyObjectsToShowOnInApp(this)) {
                ids.append(ids.length() > 0 ? "," : "").append(ended.getId());
            }
            if (ids.length() > 0) {
                Utils.performAction(this, "open_webview_dialog_action", "{\"url\":\"https://php.appserver.example/webr/end_activity/in_app.php?send_user_data=true&activity_ids=" + ids + "\"}");
                // The list is emptied after the dialog request so the same activities are not
                // shown twice; with no ids nothing is opened or cleared.
                Utils.saveActivityObjectsToShowOnInApp(new ArrayList<>(), this);
            }
        } else if (intent.getData() != null) {
            // Both outcomes are ignored here; the stored values are read later by the page.
            Utils.processDynamicLink(this, intent, new OnTaskEndedListener() {
                @Override
                public void onSuccess(Object result) {
                }

                @Override
                public void onError(Object error) {
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IN_FOREGROUND = true;
    }

    @Override
    protected void onPause() {
        IN_FOREGROUND = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops GPS updates even if listeners are still registered, and frees a recorder that is
        // still in use.
        locationManager().removeUpdates(deviceLocationListener);
        if (recorder != null) recorder.release();
        super.onDestroy();
    }

    /**
     * Shows the map (TAB_MAP) or the web screen of the tab with that name; other names and the tab
     * already shown do nothing.
     */
    public void selectTab(String tab) {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fl_main_content);
        // Fragments pushed by show() carry no tag, so from a stacked web screen the same tab can
        // be selected again.
        if (!TABS.contains(tab) || shown != null && tab.equals(shown.getTag())) return;
        Fragment fragment = tab.equals(TAB_MAP) ? new ActivityFragment()
                : WebViewFragment.getInstance("https://php.appserver.example/webr/" + tab + "/index.php?send_user_data=true");
        // The tab name becomes the fragment tag that the check above compares.
        // commitAllowingStateLoss lets this run even after state was saved, but the change is lost
        // if the activity is then restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_main_content, fragment, tab).commitAllowingStateLoss();
        // Recolors every tab so that only the selected one is highlighted.
        for (String name : TABS) {
            ((TextView) bottomNavigationView.findViewWithTag(name)).setTextColor(name.equals(tab) ? Color.parseColor("#1E8A4C") : Color.parseColor("#666666"));
        }
    }

    /**
     * Opens a web screen over the current one; back returns to it.
     */
    public void openWebView(String url) {
        show(WebViewFragment.getInstance(url));
    }

    public void goToAutomaticDetectionFragment(User user) {
        show(user == null ? AutomaticDetectionFragment.getInstance() : AutomaticDetectionFragment.getInstance(user));
    }

    private void show(Fragment fragment) {
        // The back-stack entry lets the back button return to the previous screen; state loss is
        // allowed, as in selectTab.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_main_content, fragment)
                .addToBackStack(null).commitAllowingStateLoss();
    }

    private LocationManager locationManager() {
        return (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    private boolean isLocationOn() {
        return locationManager().isLocationEnabled();
    }

    /**
     * Answers "just_turned" when location has been switched on since the last check, else "on" or
     * "off"; on the main thread.
     */
    public void processLocationSettings(OnTaskCompletedListener listener) {
        boolean on = isLocationOn();
        // E.g. off at the last check and on now gives "just_turned", and a second call then gives
        // "on". The two zeros fill the listener's numeric arguments.
        String state = on ? (locationWasOn ? "on" : "just_turned") : "off";
        locationWasOn = on;
        // When already on the main thread, runOnUiThread runs the callback at once.
        runOnUiThread(() -> listener.onComplete(state, 0, 0));
    }

    public void getLastKnownLocation(OnSuccessListener<Location> listener) {
        // The listener may receive null when permission or a fix is missing.
        listener.onSuccess(Utils.getLastKnownLocation(this));
    }

    /**
     * Feeds the device's GPS fixes to the listener until it is removed.
     */
    public void addLocationListener(LocationListener listener) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            listener.onError(LocationListener.ERROR_PERMISSION_DENIED);
            return;
        }
        // setActivity runs before the listener can receive any fix.
        listener.setActivity(this);
        locationListeners.add(listener);
        Location lastLocation = Utils.getLastKnownLocation(this);
        // The last fix is delivered at once, before live updates, and only when the listener
        // allows it.
        if (listener.allowsLastLocation() && lastLocation != null) listener.onLocationChanged(lastLocation);
        // Only the first listener starts the single GPS subscription: a fix at most every 1000 ms
        // with no minimum distance, delivered on the main looper.
        if (locationListeners.size() == 1) {
            locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, deviceLocationListener, getMainLooper());
        }
    }

    public void removeLocationListener(LocationListener listener) {
        // Removing an unknown listener changes nothing; removing the last one stops GPS updates.
        if (locationListeners.remove(listener) && locationListeners.isEmpty()) {
            locationManager().removeUpdates(deviceLocationListener);
        }
    }

    public void scanQR(OnTaskEndedListener listener) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            listener.onError("no_permission");
            return;
        }
        // Saved before launching because the result callback reads it; a second scan started
        // before the first returns replaces it.
        qrListener = listener;
        qrLauncher.launch(new Intent(this, QRActivity.class));
    }

    public void recordAudio(OnTaskEndedListener listener) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            listener.onError("no_permission");
            return;
        }
        try {
            // Creates a uniquely named temp file in the cache directory with an .m4a suffix.
            audioFile = File.createTempFile("audio_", ".m4a", getCacheDir());
            recorder = new MediaRecorder();
            // MediaRecorder requires this order: source, then format, then encoder and output
            // file, then prepare and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(audioFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            // The listener is stored only once recording has actually started.
            audioListener = listener;
        } catch (IOException e) {
            listener.onError(e);
        }
    }

    /**
     * Stops the recording and uploads it; its URL goes to the recordAudio listener.
     */
    public void stopAudioRecording() {
        // Does nothing when not recording. Nulling recorder after release makes a second call a
        // no-op.
        if (recorder == null) return;
        recorder.stop();
        recorder.release();
        recorder = null;
        // The temp file's own name is sent as the upload name.
        new UploadAudioFile(this, audioFile, audioFile.getName(), audioListener).execute();
    }
}
