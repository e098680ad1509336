/*
 * WorkManager worker whose doWork does nothing and reports success at once, so any request for it
 * completes without side effects.
 */
package com.talvavio.light.light.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class UploadWorker extends Worker {
    public UploadWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {

        // Indicate whether the work finished successfully with the Result
        return Result.success();
    }
}
