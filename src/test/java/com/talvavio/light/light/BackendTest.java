/*
 * Exercises the server request classes and the sensor upload worker against the fake backend that
 * AppTest reads. Listeners answer asynchronously, so results go into one-slot arrays and the main
 * looper is polled with idleUntil. The tests cover a server action opening a web screen, the
 * sensor upload that sends queued lines only on Wi-Fi, per-field profile update results,
 * translations saved to preferences, and the status codes a failing request reports.
 */
package com.talvavio.light.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.talvavio.light.light.backend.GetTranslations;
import com.talvavio.light.light.backend.GetUser;
import com.talvavio.light.light.backend.MyServerClass;
import com.talvavio.light.light.backend.TriggerAction;
import com.talvavio.light.light.backend.UpdateUser;
import com.talvavio.light.light.backend.interfaces.OnTranslationsCompletedListener;
import com.talvavio.light.light.backend.interfaces.OnUserArrivedListener;
import com.talvavio.light.light.backend.interfaces.UpdateUserListener;
import com.talvavio.light.light.domain.UpdateUserResult;
import com.talvavio.light.light.domain.User;
import com.talvavio.light.light.fragments.WebViewFragment;
import com.talvavio.light.light.services.SensorDataUploadWorker;

import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Server actions, sensor data, profile and translations, and how a request fails.
 */
public class BackendTest extends AppTest {

    @Test
    public void aTriggeredActionComesBackAndRuns() {
        openMain(new Intent());
        // The "welcome" action goes to the server, and what comes back must open a web screen on
        // the rewards path within 5 s.
        buttonsPage().performAction("trigger_action", "welcome");
        assertTrue(idleUntil(() -> shown() instanceof WebViewFragment && ((WebViewFragment) shown()).getUrl().contains("/webr/rewards/"), 5000));
    }

    @Test
    public void savedSensorDataReachesTheServerOnWifiOnly() throws Exception {
        setFirid("sensor-user");
        openMain(new Intent());
        // Opening the main screen enqueues the sensor upload work. Any exception, such as an empty
        // list on get(0), counts as not enqueued yet.
        assertTrue(idleUntil(() -> {
            try {
                return WorkManager.getInstance(app).getWorkInfosForUniqueWork("SENSOR_DATA_WORKER_NAME").get().get(0).getState() == WorkInfo.State.ENQUEUED;
            } catch (Exception e) {
                return false;
            }
        }, 3000));
        // Each saved line is queued as one entry of the JSON array in "liight_ledger_sensor_data",
        // as the count of 2 below shows.
        SensorDataUploadWorker.saveDataToFile(app, "accel;1;2;3");
        SensorDataUploadWorker.saveDataToFile(app, "gyro;4;5;6");
        // Hand-built parameters with empty input data let doWork run directly, outside
        // WorkManager.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, 0, null, null, null, null, null);

        // With no Wi-Fi transport the worker returns Failure, and both lines stay queued.
        assertTrue(new SensorDataUploadWorker(app, parameters).doWork() instanceof ListenableWorker.Result.Failure);
        assertEquals(2, new JSONArray(PreferenceManager.getDefaultSharedPreferences(app).getString("liight_ledger_sensor_data", "[]")).length());

        // Gives the active network the Wi-Fi transport, the condition that the second run needs.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        // The same queue now goes out as a single upload holding both lines.
        assertTrue(new SensorDataUploadWorker(app, parameters).doWork() instanceof ListenableWorker.Result.Success);
        assertTrue(idleUntil(() -> {
            try {
                return backend().getJSONArray("sensor_data").length() == 1;
            } catch (Exception e) {
                return false;
            }
        }, 3000));
        JSONObject sent = backend().getJSONArray("sensor_data").getJSONObject(0);
        // Each line is sent with a trailing newline, in the order it was saved.
        assertEquals("[\"accel;1;2;3\\n\",\"gyro;4;5;6\\n\"]", sent.getJSONArray("data").toString());
        assertEquals("sensor-user", sent.getString("firid"));
        // The queue is reset to "[]" rather than removed; a removed key would return the null
        // default.
        assertEquals("[]", PreferenceManager.getDefaultSharedPreferences(app).getString("liight_ledger_sensor_data", null));
    }

    /**
     * Sends an UpdateUser and waits up to 3 s. OnError leaves the slot empty, so the caller gets
     * null when the request fails or times out.
     */
    private UpdateUserResult update(UpdateUser request) {
        UpdateUserResult[] result = new UpdateUserResult[1];
        request.send(new UpdateUserListener() {
            @Override
            public void OnComplete(UpdateUserResult updateUserResult) {
                result[0] = updateUserResult;
            }

            @Override
            public void OnError(int error_code) {
            }
        });
        idleUntil(() -> result[0] != null, 3000);
        return result[0];
    }

    @Test
    public void profileUpdatesAnswerPerField() {
        setFirid("firid-ana");
        // Fields are judged one by one: the username "ana" is taken, while the email and terms
        // succeed. The picture was not sent, so it gets NULL.
        UpdateUserResult taken = update(UpdateUser.with(app).updateUsername("ana").updateEmail("ana2@example.org").confirmAcceptedTerms());
        assertEquals(UpdateUserResult.ALREADY_IN_USE, taken.getUsernameResult());
        assertEquals(UpdateUserResult.SUCCESSFUL, taken.getEmailResult());
        assertEquals(UpdateUserResult.SUCCESSFUL, taken.getTermsResult());
        assertEquals(UpdateUserResult.NULL, taken.getProfilePicResult());

        // "a!" is rejected with the server's error text, the email is reported in use and the
        // picture value "x" is invalid, all in one answer.
        UpdateUserResult invalid = update(UpdateUser.with(app).updateUsername("a!").updateEmail("ana@example.org").updateProfilePicture("x"));
        assertEquals(UpdateUserResult.INVALID, invalid.getUsernameResult());
        assertEquals("use at least 3 letters, digits or _", invalid.getUsernameResultErrorText());
        assertEquals(UpdateUserResult.ALREADY_IN_USE, invalid.getEmailResult());
        assertEquals(UpdateUserResult.INVALID, invalid.getProfilePicResult());

        // A name with an underscore passes the rule quoted in the error text above.
        assertEquals(UpdateUserResult.SUCCESSFUL, update(UpdateUser.with(app).updateUsername("ana_b")).getUsernameResult());
    }

    @Test
    public void translationsArriveAndAreStored() {
        JSONObject[] texts = new JSONObject[1];
        // Each source string maps to its translation, and text with no translation comes back
        // unchanged ("Hola" stays "Hola").
        GetTranslations.with(app).addTranslations(new JSONArray().put("Distancia").put("Hola"))
                .setOnCompletedListener(new OnTranslationsCompletedListener() {
                    @Override
                    public void onSuccess(JSONObject translations) {
                        texts[0] = translations;
                    }

                    @Override
                    public void onError(String error) {
                    }
                }).send();
        assertTrue(idleUntil(() -> texts[0] != null, 3000));
        assertEquals("{\"Distancia\":\"Distance\",\"Hola\":\"Hola\"}", texts[0].toString());
        // Saving may come after the callback, so the looper runs a further 100 ms before the
        // preference is read.
        idleUntil(() -> false, 100);
        // Each translation is saved under "translation__" followed by its source text.
        assertEquals("Distance", PreferenceManager.getDefaultSharedPreferences(app).getString("translation__Distancia", null));
    }

    @Test
    public void aFailedRequestGivesItsListenerAFailureCode() {
        // Slot 0 gets the HTTP code and slot 1 the request status. A status of 0 means no answer
        // has arrived yet.
        int[] codes = new int[2];
        TriggerAction.with(app).send("no-such-action", (result, code, status) -> {
            codes[0] = code;
            codes[1] = status;
        });
        assertTrue(idleUntil(() -> codes[1] != 0, 3000));
        assertEquals(404, codes[0]);
        // An unknown action comes back as a 404 with status HTTP_ERROR, not as a success.
        assertEquals(MyServerClass.HTTP_ERROR, codes[1]);

        // With this static flag off, GetUser goes to a server the test cannot reach, and the
        // listener must report NO_CONNECTION. The flag stays off for the rest of this test.
        MyServerClass.JAVA_USE_LOCAL_HOST = false;
        int[] error = new int[1];
        GetUser.with(app).send(new OnUserArrivedListener() {
            @Override
            public void OnComplete(User user) {
            }

            @Override
            public void OnError(String message, int code, int status) {
                error[0] = status;
            }
        });
        assertTrue(idleUntil(() -> error[0] != 0, 5000));
        assertEquals(MyServerClass.NO_CONNECTION, error[0]);
    }
}
