/*
 * Registers for activity-recognition updates when created, delivered through a PendingIntent that
 * starts DetectActivityService, and removes that registration when destroyed.
 */
package com.talvavio.light.light.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.tasks.Task;
import com.talvavio.light.light.R;
import com.talvavio.light.light.services.DetectActivityService;

public class DetectActivity extends AppCompatActivity {

    /**
     * Kept from onCreate so that onDestroy can unregister the same PendingIntent that was
     * registered, since removal matches on it.
     */
    private PendingIntent pendingIntent;
    private GoogleApiClient mApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detect);

        Intent intent = new Intent( this, DetectActivityService.class );
        pendingIntent = PendingIntent.getService( this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );


        // Asks for updates at a detection interval of 1000 ms; the returned task only reports
        // whether the request was accepted, not any detected activity.
        Task<Void> task = ActivityRecognition.getClient(this).requestActivityUpdates(
                1000, pendingIntent
        );

        task.addOnFailureListener(e -> Log.wtf("mytag", "exception: " + e.toString()));
    }

    @Override
    protected void onDestroy() {
        ActivityRecognition.getClient( this ).removeActivityUpdates( pendingIntent );
        super.onDestroy();
    }
}
