/*
 * Schedules, cancels and runs a periodic WorkManager job that refreshes Google Fit activity for
 * the current user. scheduleWork enqueues a unique job every 4 hours that needs a connected
 * network, and unscheduleWork cancels by the same string, which serves as both unique name and
 * tag. Each run asks GetUser for the user and, on arrival, hands it to
 * GoogleFitApi.updateGFitActivity, logging the run to analytics.
 */
package com.talvavio.light.light.services;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talvavio.light.light.LiightAnalytics;
import com.talvavio.light.light.backend.GetUser;
import com.talvavio.light.light.backend.interfaces.OnUserArrivedListener;
import com.talvavio.light.light.domain.GoogleFitApi;
import com.talvavio.light.light.domain.User;

import java.util.concurrent.TimeUnit;

public class GFitWorker extends Worker {

    private static final String GFIT_WORKER_TAG = "GFIT_WORKER_NAME";



    public static void scheduleWork(final Context context) {

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Retries back off exponentially starting from 30000 ms, that is 30 s.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(GFitWorker.class, 4, TimeUnit.HOURS)
                .addTag(GFIT_WORKER_TAG)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                .build();
        WorkManager workManager = WorkManager.getInstance(context);
        // KEEP leaves an already enqueued job of this name untouched, so calling this repeatedly
        // does not reset its 4-hour schedule.
        workManager.enqueueUniquePeriodicWork(GFIT_WORKER_TAG, ExistingPeriodicWorkPolicy.KEEP, request);
        LiightAnalytics.with(context.getApplicationContext()).setType("scheduling_gfit_work").sendToExternal(false).send();
    }

    public static void unscheduleWork(Context context) {
        Log.wtf("mytagGFIT", "CANCELING ALL GFIT WORK!!!");
        LiightAnalytics.with(context.getApplicationContext()).setType("canceling_gfit_work").sendToExternal(false).send();
        WorkManager workManager = WorkManager.getInstance(context);
        // Matches the job because scheduleWork adds this tag to it.
        workManager.cancelAllWorkByTag(GFIT_WORKER_TAG);
    }

    public GFitWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.wtf("mytagGFIT", "DO WORK EXECUTED!!!!");
        // dontSendActions is applied before send; OnError does nothing with its details.
        GetUser.with(getApplicationContext()).dontSendActions().send(new OnUserArrivedListener() {
            @Override
            public void OnComplete(User user) {
                GoogleFitApi.updateGFitActivity(getApplicationContext(), user);
            }

            @Override
            public void OnError(String details, int errorCode, int intInfo) {

            }
        });

        LiightAnalytics.with(getApplicationContext()).setType("gfit_do_work_executed").sendToExternal(false).send();

        // Success is reported whether OnComplete or OnError is called, so WorkManager's backoff
        // never retries this run.
        return Result.success();
    }

}
