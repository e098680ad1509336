/*
 * An IntentService with worker thread "GFit Service" whose onHandleIntent takes no action on
 * received intents.
 */
package com.talvavio.light.light.services;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

public class GFitService extends IntentService {

    public GFitService() {
        super("GFit Service");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

    }
}
