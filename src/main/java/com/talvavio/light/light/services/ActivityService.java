/*
 * A START_ACTIVITY intent creates the ActivityObject, puts the service in the foreground and
 * subscribes to GPS. Every fix then runs onNewLocation, which appends a point, draws a grey
 * segment, informs the bound screen and calls validate to send the activity through
 * ValidateActivity; its callbacks recolour validated segments and store the totals. The state a
 * screen needs (segments, distance, speed, probable lines) lives here, and setBinder replays it to
 * a screen that binds mid-activity. STOP_ACTIVITY or the server's onNeedStop runs end, which
 * queues the activity for EndService; the public statics let other code see whether tracking runs
 * and gate the sends.
 */
package com.talvavio.light.light.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.talvavio.light.light.R;
import com.talvavio.light.light.Utils;
import com.talvavio.light.light.activities.MainActivity;
import com.talvavio.light.light.backend.ValidateActivity;
import com.talvavio.light.light.backend.interfaces.ActivityValidationAdapter;
import com.talvavio.light.light.domain.ActivityObject;
import com.talvavio.light.light.domain.MapPoint;
import com.talvavio.light.light.fragments.ActivityFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Foreground service that tracks the started activity: each GPS fix becomes a MapPoint and a grey
 * segment of the route, the unvalidated points go to the server, validated ones turn their
 * segment green. On stop the activity is handed to EndService, which waits for the server's
 * acknowledgement.
 */
public class ActivityService extends Service {

    public static final String START_ACTIVITY = "START_ACTIVITY";
    public static final String STOP_ACTIVITY = "STOP_ACTIVITY";
    private static final String CHANNEL_ID = "activity_channel";
    private static final int NOTIFICATION_ID = 1;
    private static final int UNVALIDATED_COLOR = Color.parseColor("#888888");
    private static final int VALIDATED_COLOR = Color.parseColor("#1E8A4C");

    /**
     * Checked by onStartCommand, so a START while tracking and a STOP while idle are both ignored;
     * set in begin and cleared in end and onDestroy.
     */
    public static boolean IS_SERVICE_RUNNING = false;
    /**
     * Set on begin to the activity type; ACTIVITY_NAME gets the same value and becomes the
     * notification title.
     */
    public static String ACTIVITY_TYPE = ActivityFragment.ACTIVITY_UNKOWN;
    public static String ACTIVITY_NAME = "";
    /**
     * While on, points are sent only once per tap of the screen's send button, which sets
     * CAN_SEND_ONE_TIME_SERVER.
     */
    public static boolean ACTIVATE_ONE_TIME_SERVER_COMM = false;
    /**
     * Cleared by every validate call that gets past the gate, even when the one-time mode is off.
     */
    public static boolean CAN_SEND_ONE_TIME_SERVER = false;

    /**
     * The bound screen, or null; every callback to it checks for null, and end clears it so
     * answers arriving after the stop reach no screen.
     */
    public ServiceBinder mActualBinder;
    private final IBinder localBinder = new LocalBinder();
    private ActivityObject activityObject;
    /**
     * Segment i joins points i and i + 1.
     */
    private final CopyOnWriteArrayList<PolylineOptions> segments = new CopyOnWriteArrayList<>();
    /**
     * The last list from the server, replayed to a screen by setBinder.
     */
    private ArrayList<Bundle> probableLines = new ArrayList<>();
    /**
     * The previous fix; null until the first one, so the first point gets distance 0 and no
     * segment.
     */
    private Location lastLocation;
    /**
     * Metres summed over all point deltas; speed holds the latest point's km/h.
     */
    private double distance = 0;
    private double speed = 0;
    /**
     * A single listener instance, so removeUpdates removes the same object that
     * requestLocationUpdates registered.
     */
    private final android.location.LocationListener gpsListener = this::onNewLocation;

    public class LocalBinder extends Binder {
        public ActivityService getService() {
            return ActivityService.this;
        }
    }

    private LocationManager locationManager() {
        return (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return localBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no command.
        String command = intent == null ? null : intent.getAction();
        if (START_ACTIVITY.equals(command) && !IS_SERVICE_RUNNING) {
            begin(intent.getExtras());
        } else if (STOP_ACTIVITY.equals(command) && IS_SERVICE_RUNNING) {
            end();
        } else if (!IS_SERVICE_RUNNING) {
            stopSelf();
        }
        // If the process is killed, the system does not recreate the service on its own.
        return START_NOT_STICKY;
    }

    /**
     * args is read without a null check, so a START intent must carry extras.
     */
    private void begin(Bundle args) {
        activityObject = new ActivityObject();
        activityObject.setId(Utils.randomHexString(16));
        activityObject.setType(args.getString("activity_type"));
        activityObject.setCaID(args.getString("activity_caid"));
        activityObject.setMillis(args.getLong("initial_millis", System.currentTimeMillis()));
        ACTIVITY_TYPE = activityObject.getType();
        ACTIVITY_NAME = activityObject.getType();
        IS_SERVICE_RUNNING = true;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android 8.0; on older versions the builder's channel id
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Actividad", NotificationManager.IMPORTANCE_LOW));
        }
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for
        // PendingIntents from Android 12.
        PendingIntent openApp = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.app_icon)
                .setContentTitle(ACTIVITY_NAME)
                .setContentIntent(openApp)
                .setOngoing(true)
                .build());
        try {
            // At most one fix per second with no minimum distance, delivered on the main thread.
            // Without location permission this throws and the error is only printed, so the
            // service stays in the foreground recording nothing.
            locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gpsListener, getMainLooper());
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    private void onNewLocation(Location location) {
        MapPoint mapPoint = new MapPoint();
        // The index is the list size before adding, so points are numbered 0, 1, 2 in arrival
        // order; the third fix gets index 2.
        mapPoint.setIndex(activityObject.getUserRoutePoints().size());
        mapPoint.setId(activityObject.getId() + "_" + mapPoint.getIndex());
        mapPoint.setLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
        mapPoint.setTime(location.getTime());
        // Location speed is in m/s; multiplying by 3.6 gives km/h, so 5 m/s becomes 18 km/h.
        mapPoint.setSpeed(location.getSpeed() * 3.6);
        mapPoint.setPrecision(location.getAccuracy());
        mapPoint.setDistanceDelta(lastLocation == null ? 0 : lastLocation.distanceTo(location));
        activityObject.getUserRoutePoints().add(mapPoint);
        distance += mapPoint.getDistanceDelta();
        speed = mapPoint.getSpeed();

        // Segments are made only from the second fix on, which keeps the segment count exactly one
        // below the point count.
        if (lastLocation != null) {
            PolylineOptions segment = new PolylineOptions()
                    .add(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), mapPoint.getLatLng())
                    .color(UNVALIDATED_COLOR).width(16).startCap(new RoundCap()).endCap(new RoundCap());
            segments.add(segment);
            if (mActualBinder != null) mActualBinder.onNewMapPoint(distance, speed, segment);
        }
        lastLocation = location;
        if (mActualBinder != null)
            mActualBinder.onGPSUpdate(String.format(Locale.ENGLISH, "GPS ±%.0fm", location.getAccuracy()));
        // Runs on every fix; the gate inside decides whether anything is sent.
        validate();
    }

    private void validate() {
        // In one-time mode a fix sends only if the button flag is set; clearing it makes the
        // following fixes wait for the next tap.
        if (ACTIVATE_ONE_TIME_SERVER_COMM && !CAN_SEND_ONE_TIME_SERVER) return;
        CAN_SEND_ONE_TIME_SERVER = false;
        new ValidateActivity(this, activityObject, new ActivityValidationAdapter() {
            @Override
            public void onMapPointsUpdated(List<MapPoint> validatedMapPoints, double liights_exp, double liights_coin, double co2) {
                for (MapPoint validated : validatedMapPoints) {
                    for (MapPoint mapPoint : getActivityObject().getUserRoutePoints()) {
                        // Points are matched by id and only while still -1, so a point the server
                        // returns twice is recoloured once.
                        if (mapPoint.getId().equals(validated.getId()) && mapPoint.getValidated() == -1) {
                            mapPoint.setValidated(1);
                            // Point k recolours segment k - 1, the one ending at it, so point 3
                            // turns segment 2 green and point 0 has no segment. The same
                            // PolylineOptions object is in the list setBinder hands out, so a
                            // screen that binds later also sees it green.
                            if (mapPoint.getIndex() > 0) {
                                segments.get(mapPoint.getIndex() - 1).color(VALIDATED_COLOR);
                                if (mActualBinder != null) mActualBinder.onPolylineUpdate(mapPoint.getIndex() - 1, VALIDATED_COLOR);
                            }
                        }
                    }
                }
                // These totals replace the stored ones rather than adding to them; coin goes to
                // liights and exp to exp.
                getActivityObject().setLiights(liights_coin);
                getActivityObject().setExp(liights_exp);
                getActivityObject().setCo2(co2);
                if (mActualBinder != null) mActualBinder.onLiightsUpdate(liights_exp, liights_coin, co2);
            }

            @Override
            public void onError(String error, int code, int status) {
                // Every error reaches the screen the same way, as a lost connection, and the
                // points stay unvalidated.
                if (mActualBinder != null) mActualBinder.onNoConnexion();
            }

            @Override
            public void onProbableLinesReceived(ArrayList<Bundle> lines) {
                probableLines = lines;
                if (mActualBinder != null) mActualBinder.onProbableLinesUpdated(lines);
            }

            @Override
            public void onRouteMapPointsArrived(PolylineOptions mapRoute) {
                getActivityObject().setActualRoutePolyline(mapRoute);
                if (mActualBinder != null) mActualBinder.onRouteDataArrived(mapRoute);
            }

            @Override
            public void onNeedStop() {
                // The check prevents a second end when the activity has already stopped.
                if (IS_SERVICE_RUNNING) end();
            }
        }).execute();
    }

    /**
     * Hands the whole state to a newly bound screen.
     */
    public void setBinder(ServiceBinder binder) {
        mActualBinder = binder;
        // Without an activity the screen is only remembered and nothing is replayed.
        if (activityObject == null) return;
        Bundle lastPoint = null;
        // lastPoint stays null until the first fix.
        if (lastLocation != null) {
            lastPoint = new Bundle();
            lastPoint.putDouble("lat", lastLocation.getLatitude());
            lastPoint.putDouble("long", lastLocation.getLongitude());
        }
        // The segments list itself is passed, not a copy, so later recolouring by validate changes
        // the same objects.
        binder.onInitialDataArrived(activityObject.getLiights(), activityObject.getExp(), activityObject.getCo2(), distance, speed,
                activityObject.getMillis(), segments, activityObject.getActualRoutePolyline(), lastPoint, new ArrayList<>(), probableLines);
    }

    /**
     * The activity ends here and EndService takes it over until the server acknowledges the stop.
     */
    private void end() {
        // GPS is stopped first so no fix arrives after the end time is set.
        locationManager().removeUpdates(gpsListener);
        activityObject.setEndMillis(System.currentTimeMillis());
        // Read, append and save run under EndService.SYNC, so no other holder of that lock can
        // rewrite the stored list in between and drop this activity.
        synchronized (EndService.SYNC) {
            CopyOnWriteArrayList<ActivityObject> toValidate = Utils.getActivitiyObjectsToValidate(getApplicationContext());
            toValidate.add(activityObject);
            Utils.saveActivityObjectsToValidate(toValidate, getApplicationContext());
        }
        // Started after the save so the activity is already in the stored list when EndService
        // runs.
        startService(new Intent(this, EndService.class));
        IS_SERVICE_RUNNING = false;
        mActualBinder = null;
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Also covers a destroy without a STOP; resetting the flag lets the next START begin a new
        // activity.
        locationManager().removeUpdates(gpsListener);
        IS_SERVICE_RUNNING = false;
        super.onDestroy();
    }
}
