/*
 * Receives Firebase Cloud Messaging pushes and token refreshes. A message with a data payload
 * queues a one-time MyWorker job; one with a notification payload becomes a local notification
 * whose tap starts AnalyticsService to log a "clicked_push" event carrying the push's "id" data
 * value. sendNotification downloads the optional big picture on the calling thread before posting.
 * A new token is handed to UpdateToken on the main thread.
 */
package com.talvavio.light.light.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talvavio.light.light.R;
import com.talvavio.light.light.backend.UpdateToken;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFCMService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (!remoteMessage.getData().isEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            scheduleJob();
        }

        // Check if message contains a notification payload.
        String id = null;
        // A message can carry both payloads, in which case it both queues the job and shows a
        // notification.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // The data map holds strings, so the cast holds; the catch only covers the checked
            // exception JSONObject.get declares.
            JSONObject object = new JSONObject(remoteMessage.getData());
            if (object.has("id")) {
                try {
                    id = (String) object.get("id");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            sendNotification(
                    remoteMessage.getNotification().getTitle(),
                    remoteMessage.getNotification().getBody(),
                    String.valueOf(remoteMessage.getNotification().getImageUrl()),
                    id
            );
        }
    }

    @Override
    public void onNewToken(String token) {
        sendRegistrationToServer(token);
    }

    private void scheduleJob() {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MyWorker.class)
                .build();
        WorkManager.getInstance(this)
                .beginWith(work)
                .enqueue();
    }


    private void sendRegistrationToServer(String token) {

        // Posting to the main looper makes UpdateToken get created and executed on the main
        // thread; its error callback ignores failures.
        new Handler(getMainLooper()).post(() -> {
            UpdateToken updateToken = new UpdateToken(MyFCMService.this,
                    token,
                    (details, errorCode, intInfo) -> {
                    }
            );
            updateToken.execute();
        });

        super.onNewToken(token);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageTitle FCM message title received.
     */
    private void sendNotification(String messageTitle, String messageBody, String imageUrl, String id) {


        // A tap starts AnalyticsService instead of an activity. FLAG_ONE_SHOT lets this
        // PendingIntent fire only once; FLAG_UPDATE_CURRENT gives it the latest push's id.
        Intent intent = new Intent(this, AnalyticsService.class);
        intent.putExtra("type", "clicked_push");
        intent.putExtra("val1", id);
        PendingIntent pendingIntent = PendingIntent.getService(
                this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        // The same channel id goes to the builder and to the channel created below for Android O
        // and later.
        String channelId = "fcm_default_channel";
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.liight)
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

        // Any failure loading the image is logged and the notification is posted without the
        // picture; try-with-resources closes the stream and the finally block disconnects.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            try {
                URL url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                try (InputStream input = connection.getInputStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(input);

                    // decodeStream returns null for data it cannot decode, and then the default
                    // style stays.
                    if (bitmap != null) {
                        notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                                .bigPicture(bitmap));
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                Log.e(TAG, "Error " + e.getMessage());
            }
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id does not add a second channel.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // With the fixed id 0, a new push replaces one still showing.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Worker queued for data messages; doWork reports success without doing any work.
     */
    public static class MyWorker extends Worker {
        public MyWorker(Context appContext, WorkerParameters params) {
            super(appContext, params);
        }

        @NonNull
        @Override
        public Result doWork() {
            return Result.success();
        }
    }
}
