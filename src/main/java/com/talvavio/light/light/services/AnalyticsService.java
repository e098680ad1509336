/*
 * Turns each started intent into one analytics event: the "type", "val1" and "val2" extras go to
 * LiightAnalytics with sendToExternal(false), then the service stops itself, and binding returns
 * null.
 */
package com.talvavio.light.light.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.talvavio.light.light.LiightAnalytics;

public class AnalyticsService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String type = intent.getStringExtra("type");
            String val1 = intent.getStringExtra("val1");
            String val2 = intent.getStringExtra("val2");
            LiightAnalytics.with(this)
                    .setType(type)
                    .setVal1(val1)
                    .setVal2(val2)
                    .sendToExternal(false)
                    .send();
        }

        // Runs whether or not an intent arrived, and START_NOT_STICKY keeps the system from
        // restarting the service if it is killed.
        stopSelf();
        return Service.START_NOT_STICKY;
    }
}
