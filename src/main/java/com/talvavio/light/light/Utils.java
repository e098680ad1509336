/*
 * Static helpers shared across the app. performAction dispatches named actions to MainActivity and
 * its fragments, and processDynamicLink stores launch-link parameters in the default preferences.
 * The remaining methods cover hashing, random hex text, dates in the server's format, location,
 * vibration and the activity service. ActivityObject lists and single objects are persisted by
 * write and read as Base64 of Java serialization under fixed preference keys. Readers get an empty
 * list or null when nothing is stored or the stored text cannot be read back.
 */
package com.talvavio.light.light;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Base64;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.talvavio.light.light.activities.MainActivity;
import com.talvavio.light.light.backend.TriggerAction;
import com.talvavio.light.light.backend.interfaces.OnTaskEndedListener;
import com.talvavio.light.light.domain.ActivityObject;
import com.talvavio.light.light.fragments.ActivityFragment;
import com.talvavio.light.light.fragments.WebViewDialogFragment;
import com.talvavio.light.light.services.ActivityService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * The server's date format, e.g. "2026-12-15 09:30:00".
     */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Preference keys for the persisted ActivityObject state; each save replaces the whole value
     * under its key.
     */
    private static final String KEY_TO_VALIDATE = "activity_objects_to_validate";
    private static final String KEY_TO_SHOW_ON_IN_APP = "activity_objects_to_show_on_in_app";
    private static final String KEY_TO_SHOW_ON_FRAGMENT = "activity_object_to_show_on_fragment";

    /**
     * Runs an action that the page, the server or a marker asks for. A null extra or an unknown
     * action does nothing, and so does every action without an activity.
     */
    public static void performAction(Activity activity, String action, String extra) {
        if (activity == null || action == null || extra == null) return;
        // Actions that need MainActivity do nothing from any other activity. The dialog action
        // only needs a FragmentActivity, and trigger_action works with any activity.
        MainActivity mainActivity = activity instanceof MainActivity ? (MainActivity) activity : null;
        try {
            switch (action) {
                case "select_tab_action":
                    if (mainActivity != null) mainActivity.selectTab(extra);
                    break;
                case "open_webview_action":
                    if (mainActivity != null) mainActivity.openWebView(extra);
                    break;
                case "open_webview_dialog_action":
                    // Bad JSON in extra throws a JSONException, caught below, so no dialog
                    // appears.
                    WebViewDialogFragment dialog = WebViewDialogFragment.newInstance(new JSONObject(extra));
                    if (dialog != null && activity instanceof FragmentActivity)
                        dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "wb_dialog");
                    break;
                case "open_bottom_webview_action":
                    if (mainActivity != null && mainActivity.activityFragment != null)
                        mainActivity.activityFragment.actBottomSheetFragment.showWebViewBottom(extra);
                    break;
                // The extra is parsed and re-serialized before storing, so invalid JSON throws
                // before anything is written and the action stops there.
                case "start_activity_action":
                    // ActivityFragment.reload() starts it, now if the map shows, else when it does.
                    PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit()
                            .putString("actually_start_activity", new JSONObject(extra).toString()).commit();
                    // Without MainActivity the stored request is simply left in place.
                    if (mainActivity == null) break;
                    ActivityFragment activityFragment = mainActivity.activityFragment;
                    // When the map is not resumed, selectTab builds a fresh ActivityFragment if
                    // the map is not the tab shown.
                    if (activityFragment != null && activityFragment.isResumed()) activityFragment.reload();
                    else mainActivity.selectTab(MainActivity.TAB_MAP);
                    break;
                case "automatic_detection_action":
                    if (mainActivity != null) mainActivity.goToAutomaticDetectionFragment(null);
                    break;
                case "trigger_action":
                    TriggerAction.with(activity).send(extra);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the launch link and each of its query parameters (the data parameter decoded) where
     * the page reads them with requestLocalKeyValues.
     */
    public static void processDynamicLink(Activity activity, Intent intent, OnTaskEndedListener listener) {
        Uri link = intent.getData();
        // The listener must be non-null. An intent without data reports "no_link" and stores
        // nothing.
        if (link == null) {
            listener.onError("no_link");
            return;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit();
        editor.putString("deep_link", link.toString());
        // A repeated parameter name stores only its first value. A "data" value that is not valid
        // Base64 decodes to null, and putString with null removes that key.
        for (String name : link.getQueryParameterNames()) {
            String value = link.getQueryParameter(name);
            editor.putString(name, name.equals("data") ? decrypt(value) : value);
        }
        // commit writes synchronously before onSuccess receives the full link, so the listener can
        // read the stored values at once.
        editor.commit();
        listener.onSuccess(link.toString());
    }

    /**
     * The link's data parameter is URL-safe Base64 text; null when it is absent or bad Base64.
     */
    public static String decrypt(String data) {
        if (data == null) return null;
        try {
            // URL_SAFE expects '-' and '_' in place of '+' and '/'; the decoded bytes are read as
            // UTF-8.
            return new String(Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String SHA1(String text) throws NoSuchAlgorithmException {
        // SHA-1 yields 20 bytes, so the result is always 40 lowercase hex digits. %02x pads and
        // treats bytes as unsigned, e.g. byte 10 gives "0a" and byte -1 gives "ff". Null text
        // throws a NullPointerException.
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    public static String randomHexString(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder hex = new StringBuilder();
        while (hex.length() < length) hex.append(Integer.toHexString(random.nextInt(16)));
        return hex.toString();
    }

    public static boolean isNum(String text) {
        try {
            // Anything Double.parseDouble accepts counts, including "1e3", text with surrounding
            // spaces, "NaN" and "Infinity"; null returns false.
            Double.parseDouble(text);
            return true;
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel, e.g. 16 dp at density 2.75 gives 44.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void vibrate(Context context, long millis) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // When there is no vibrator service the call is skipped.
        if (vibrator != null) vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
    }

    /**
     * The device's newest fix from GPS or network; null without permission or fix.
     */
    public static Location getLastKnownLocation(Activity activity) {
        // Only the fine-location permission is checked; a null activity also returns null.
        if (activity == null || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return null;
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // GPS is checked first and wins a tie, since a network fix replaces it only when strictly
        // newer.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
        }
        return best;
    }

    public static Calendar getCalendarNow() {
        return Calendar.getInstance();
    }

    public static Calendar getCalendarFromString(String date) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        // Parsing uses the device's default time zone. Text that does not match the format throws
        // a ParseException. A new SimpleDateFormat per call avoids sharing one formatter between
        // threads.
        calendar.setTime(new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(date));
        return calendar;
    }

    public static String getStringFromCalendar(Calendar calendar) {
        // Produces text that getCalendarFromString parses back, exact to the second, in the
        // device's time zone.
        return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).format(calendar.getTime());
    }

    public static String getPlatformVersionString() {
        return Build.VERSION.RELEASE;
    }

    /**
     * ActivityFragment's activity types as the server names them.
     */
    public static String getUpdateLightsActionTypeFromActivityActionType(String activityType) {
        // Null and unlisted types map to "other". Metro and railroad both become "railroad", and
        // the three walk and run types become "walk".
        if (activityType == null) return "other";
        switch (activityType) {
            case ActivityFragment.ACTIVITY_WALK:
            case ActivityFragment.ACTIVITY_WALK_IBERCAJA:
            case ActivityFragment.ACTIVITY_RUN_IBERCAJA:
                return "walk";
            case ActivityFragment.ACTIVITY_BIKE:
                return "bike";
            case ActivityFragment.ACTIVITY_BUS:
                return "bus";
            case ActivityFragment.ACTIVITY_RAILROAD:
            case ActivityFragment.ACTIVITY_METRO:
                return "railroad";
            case ActivityFragment.ACTIVITY_CARSHARE:
                return "car_share";
            default:
                return "other";
        }
    }

    public static void startCommandActivityService(Activity activity, Bundle args, String command) {
        // The command travels as the intent action and args as extras. Starting it as a foreground
        // service obliges the service to call startForeground soon after it starts.
        Intent intent = new Intent(activity, ActivityService.class).setAction(command).putExtras(args);
        ContextCompat.startForegroundService(activity, intent);
    }

    public static void stopActivityService(Activity activity) {
        // Stopping is sent as a STOP_ACTIVITY command to the service instead of a stopService
        // call, so the service itself handles ending.
        activity.startService(new Intent(activity, ActivityService.class).setAction(ActivityService.STOP_ACTIVITY));
    }

    public static CopyOnWriteArrayList<ActivityObject> getActivitiyObjectsToValidate(Context context) {
        return readList(context, KEY_TO_VALIDATE);
    }

    public static void saveActivityObjectsToValidate(List<ActivityObject> activityObjects, Context context) {
        // Copying into a CopyOnWriteArrayList keeps the stored type equal to the one readList
        // casts to; a plain list stored here would fail that cast when read.
        write(context, KEY_TO_VALIDATE, new CopyOnWriteArrayList<>(activityObjects));
    }

    public static CopyOnWriteArrayList<ActivityObject> getActivitiyObjectsToShowOnInApp(Context context) {
        return readList(context, KEY_TO_SHOW_ON_IN_APP);
    }

    public static void saveActivityObjectsToShowOnInApp(List<ActivityObject> activityObjects, Context context) {
        write(context, KEY_TO_SHOW_ON_IN_APP, new CopyOnWriteArrayList<>(activityObjects));
    }

    public static void saveActivityObjectToShowOnFragment(ActivityObject activityObject, Context context) {
        write(context, KEY_TO_SHOW_ON_FRAGMENT, activityObject);
    }

    public static ActivityObject getActivityObjectToShowOnFragment(Context context) {
        // Returns null when nothing is stored or the stored value cannot be read back.
        return (ActivityObject) read(context, KEY_TO_SHOW_ON_FRAGMENT);
    }

    @SuppressWarnings("unchecked")
    private static CopyOnWriteArrayList<ActivityObject> readList(Context context, String key) {
        Object list = read(context, key);
        // Missing or unreadable data gives a new empty list, never null.
        return list == null ? new CopyOnWriteArrayList<>() : (CopyOnWriteArrayList<ActivityObject>) list;
    }

    /**
     * Objects are kept as Base64 of their Java serialization, so they outlive the process.
     */
    private static void write(Context context, String key, Serializable value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            }
            PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                    .putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Object read(Context context, String key) {
        String stored = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(key, null);
        if (stored == null) return null;
        // NO_WRAP matches the encoding used in write; any decoding or class error is logged and
        // reads as null.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)))) {
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
