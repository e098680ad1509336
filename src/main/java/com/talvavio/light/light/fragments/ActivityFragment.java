/*
 * Shows a Google map with a bottom sheet and, while an activity is recorded by ActivityService,
 * draws its track and figures on the map. Binding through activityServiceConnection hands
 * activityServiceBinder to the service, whose callbacks format figures in setInfoString, push them
 * to the bottom sheet with updateUIInfo, and add or recolor track segments, stop markers and the
 * route. A one-second MyTimerTask keeps the elapsed time current and periodically rechecks
 * location settings. When no activity runs, each camera idle triggers updateMarkers, which fetches
 * points for the visible bounds, builds their markers on a background thread and draws them
 * together once all are ready. onResume creates the map and starts any activity left pending in
 * preferences; onPause unbinds, cancels the timer and clears the map, so stopMarkers is nulled
 * whenever the map is cleared and userRoutePolylines must keep the service's segment order.
 */
package com.talvavio.light.light.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;
import com.talvavio.light.light.LiightAnalytics;
import com.talvavio.light.light.R;
import com.talvavio.light.light.Utils;
import com.talvavio.light.light.activities.MainActivity;
import com.talvavio.light.light.backend.GetMapData;
import com.talvavio.light.light.backend.GetUserData;
import com.talvavio.light.light.backend.interfaces.OnBasicTaskCompletedListener;
import com.talvavio.light.light.backend.interfaces.OnMapDataArrived;
import com.talvavio.light.light.backend.interfaces.OnMarkerReadyToDrawListener;
import com.talvavio.light.light.backend.interfaces.OnTaskCompletedListener;
import com.talvavio.light.light.domain.MapInfoPoint;
import com.talvavio.light.light.services.ActivityService;
import com.talvavio.light.light.services.ServiceBinder;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by MainActivity: onCreateView, onDestroyView, the timer and the location checks
 * cast getActivity() to it, and it keeps a back-reference to this fragment in activityFragment.
 */
public class ActivityFragment extends Fragment {

    private static final int FILECHOOSER_RESULTCODE = 4802;

    /**
     * While true and an activity runs, each location change recenters the camera at zoom 16; a
     * camera move not started by code sets it false, and the my-location button sets it true
     * again.
     */
    private boolean holdMyPosition = true;
    /**
     * Set just before the code animates the camera so the move-started listener does not treat
     * that move as a user gesture; reset when the camera goes idle.
     */
    private boolean mapMovingAutomatically = false;


    //MiService
    private ServiceBinder activityServiceBinder;
    /**
     * Bound in bindToService and unbound in onPause; on connect it gives the service
     * activityServiceBinder so callbacks reach this fragment.
     */
    private ServiceConnection activityServiceConnection;

    public View myView;
    /**
     * Start of the running activity in epoch milliseconds; -1 means unknown, which getActivityTime
     * shows as "...". Set on start and replaced by the service's value in onInitialDataArrived.
     */
    private long initialMillis = -1;

    public FrameLayout flMap;

    public static final int ACTIVITY_NONE = 0;


    /**
     * Activity type keys sent to the service as activity_type and matched against the pending
     * start request in reload; ACTIVITY_UNKOWN is what actuallyStopActivity writes back to
     * ActivityService.ACTIVITY_TYPE.
     */
    public static final String ACTIVITY_WALK = "walk";
    public static final String ACTIVITY_WALK_IBERCAJA = "walk_ibercaja";
    public static final String ACTIVITY_RUN_IBERCAJA = "run_ibercaja";
    public static final String ACTIVITY_BIKE = "bike";
    public static final String ACTIVITY_UNKOWN = "unkown";
    public static final String ACTIVITY_BUS = "bus";
    public static final String ACTIVITY_RAILROAD = "railroad";
    public static final String ACTIVITY_METRO = "metro";
    public static final String ACTIVITY_CARSHARE = "carshare";

    /**
     * Also dispatched from reload, and the only type whose whole pending JSON is forwarded as
     * activity_extras.
     */
    public static final String ACTIVITY_GPS_UPDATES = "gps_updates";


    /**
     * Child fragment placed in fl_bottom_sheet; it holds the info panel fed by updateUIInfo, and
     * its height sets the map height in adjustMapHeight.
     */
    public ActBottomSheetFragment actBottomSheetFragment;

    private SupportMapFragment mSupportMapFragment;
    /**
     * Markers drawn from stopMarkerOptions by updateMap. Set to null whenever googleMap.clear()
     * runs, since clear already removed them; updateMap then starts a fresh list instead of
     * removing markers that are gone.
     */
    private ArrayList<Marker> stopMarkers = new ArrayList<>();
    /**
     * Latest stop marker options from the service, kept so updateMap can redraw them after a
     * clear.
     */
    private ArrayList<MarkerOptions> stopMarkerOptions = new ArrayList<>();

    private Point size;
    private GoogleMap googleMap;

    /**
     * The planned-route polyline drawn from routeOptions; updateMap removes it before drawing a
     * new one, so at most one is on the map.
     */
    private Polyline route;
    private PolylineOptions routeOptions;
    /**
     * Recorded track segments, one polyline each, in the order the service reported them;
     * onPolylineUpdate recolors by index into this list.
     */
    private ArrayList<Polyline> userRoutePolylines;

    /**
     * Formatted values for the info panel. setInfoString fills them, updateUIInfo replaces null
     * with placeholders, and they persist between calls so a partial update keeps the other
     * values.
     */
    private String mTime;
    private String mDistance;
    private String mSpeed;
    private String mLiights;
    private String mExp;
    private String mCO2;
    private String mGPSUpdate;


    /**
     * One-second timer running MyTimerTask; every reschedule cancels the previous timer first so
     * only one is active.
     */
    private Timer activityTimer;
    /**
     * Counts timer runs; ticks 0, 5, 10 and so on recheck location settings.
     */
    private int timerTicks = 0;

    /**
     * Markers from GetMapData currently on the map; removeMarkers removes them and resets the
     * list.
     */
    private ArrayList<Marker> initialMapMarkers = new ArrayList<>();
    /**
     * Points whose marker finished building in the current load; when its size reaches the number
     * fetched, all are drawn at once.
     */
    private ArrayList<MapInfoPoint> initialMarkersInfoPoints = new ArrayList<>();

    /**
     * True between a camera move and the next idle; a marker load finishing while it is true is
     * not drawn.
     */
    private boolean isScreenMoving = false;

    /**
     * Shown by onNoConnexion and hidden when liights or stops data arrive, or when the activity is
     * stopped.
     */
    private ImageView ivNoConnexion;

    public ValueCallback<Uri[]> uploadMessage;
    /**
     * One-shot callback run at the end of initiateMap and then cleared, so it fires once after it
     * is set.
     */
    public OnBasicTaskCompletedListener onFragmentLoadedCallback;

    /**
     * Becomes non-null once the service connects; onPause uses it to decide whether to unbind.
     */
    private ActivityService mService;

    /**
     * fabFilter and fabFavStops are hidden while an activity runs and otherwise follow the
     * should_show_map_filter and should_show_waiting_times preferences saved by updateMarkers.
     */
    private View fabMyLocation, fabFilter;
    View fabFavStops;
    private ImageView ivMyLocation;
    private ImageView ivCorporateLogo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the layout, installs the bottom sheet, wires the buttons, defines the service
        // callbacks and connection, and asks MainActivity to check location settings. The map
        // itself is created later, in onResume via initiateMap.
        myView = inflater.inflate(R.layout.fragment_activity, container, false);
        ((MainActivity) getActivity()).activityFragment = this;

        // getInstance receives this fragment so the bottom sheet can call back into it, for
        // example through paintRunningActivity or adjustMapHeight.
        actBottomSheetFragment = ActBottomSheetFragment.getInstance(this);
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fl_bottom_sheet, actBottomSheetFragment).commit();

        size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);

        userRoutePolylines = new ArrayList<>();

        flMap = myView.findViewById(R.id.map);

        // The map frame takes no focus and its descendants are hidden from accessibility services.
        flMap.setFocusable(false);
        flMap.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        ivCorporateLogo = myView.findViewById(R.id.iv_corporate_logo);
        // Loads user data asynchronously to show the client logo; the callback returns early when
        // the fragment is no longer attached to a context.
        GetUserData.with(getActivity()).send((result, what, from) -> {
            if (getContext() == null)
                return;
            try {
                JSONObject object = new JSONObject(result);
                JSONObject clientObject = object.getJSONObject("userData").getJSONObject("client");

                String logoUrl = clientObject.getString("logo");
                double logoHeightDp;
                try {
                    // Optional nested extra.logo.height in dp; if any level is missing the
                    // JSONException falls back to 32 dp.
                    logoHeightDp = clientObject.getJSONObject("extra").getJSONObject("logo").getDouble("height");
                } catch (JSONException e) {
                    e.printStackTrace();
                    logoHeightDp = 32;
                }
                // Example: a height of 50 dp becomes 41 dp; on a screen with density 2.0 the view
                // gets (int) (41 * 2.0) = 82 pixels.
                logoHeightDp *= 0.82; // corrected size

                if (ivCorporateLogo != null) {
                    Picasso.with(getContext())
                            .load(logoUrl)
                            .into(ivCorporateLogo);

                    ViewGroup.LayoutParams params = ivCorporateLogo.getLayoutParams();
                    params.height = (int) (logoHeightDp * getActivity().getResources().getDisplayMetrics().density);
                    ivCorporateLogo.setLayoutParams(params);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        fabMyLocation = myView.findViewById(R.id.fab_my_location);
        fabFilter = myView.findViewById(R.id.fab_filter);
        fabFavStops = myView.findViewById(R.id.fab_fav_stops);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The preference is stored as a string; any value other than "true" hides the my-location
        // button, and a missing key keeps it shown.
        if (!sharedPreferences.getString("show_fab_my_location", "true").equals("true"))
            fabMyLocation.setVisibility(View.GONE);

        // Turns follow mode back on, restores the active tint on the icon and recenters on the
        // last known location.
        fabMyLocation.setOnClickListener(view -> {
            holdMyPosition = true;
            ivMyLocation.setImageTintList(ColorStateList.valueOf(Color.parseColor("#4688F1")));
            centerCamera();
        });

        // Opens the filter for the bounds currently visible; does nothing before the map is ready.
        fabFilter.setOnClickListener(view -> {
            if (googleMap != null) {
                actBottomSheetFragment.showMarkersFilterWB(googleMap.getProjection().getVisibleRegion().latLngBounds);
            }
        });

        fabFavStops.setOnClickListener(view -> {
            // Opens the favourite-stops page in the bottom sheet's web view.
            actBottomSheetFragment.showWebViewBottom("https://php.app.example/webr/bottom_wb/fav_stops.php?hide_toolbar=true&send_user_data=true");
        });

        ivNoConnexion = myView.findViewById(R.id.iv_no_conexion);
        ivMyLocation = myView.findViewById(R.id.iv_my_location);

        // Callbacks the service invokes, possibly off the UI thread, so map and view changes are
        // posted with runOnUiThread while the string fields are set directly.
        activityServiceBinder = new ServiceBinder() {
            @Override
            public void onNewMapPoint(double distance, double speed, PolylineOptions polyOptions) {
                // SHOULD ADD THAT POINT TO THE ROUTE LINE STRING
                if (getActivity() != null) {
                    // -1 marks the values this update does not carry, so setInfoString keeps the
                    // previous liights, exp and CO2 strings.
                    setInfoString(distance, -1, -1, -1, speed);
                    updateUIInfo();
                    getActivity().runOnUiThread(() -> {
                        Log.wtf("mytag", "adding polyline with options: " + polyOptions.getPoints().toString());
                        // Each call brings one segment, so the list grows by one and its index
                        // lines up with the one the service later passes to onPolylineUpdate.
                        userRoutePolylines.add(googleMap.addPolyline(polyOptions));
                    });
                }
            }

            @Override
            public void onGPSUpdate(String gpsUpdate) {
                mGPSUpdate = gpsUpdate;
                updateUIInfo();
            }

            @Override
            public void onInfoScreenUpdated(JSONObject info) {

            }

            @Override
            public void onLiightsUpdate(double exp, double liights, double co2) {
                // Only liights, exp and CO2 change here; distance and speed passed as -1 stay as
                // they were. Receiving this data also hides the no-connection icon.
                setInfoString(-1, liights, exp, co2, -1);
                updateUIInfo();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        ivNoConnexion.setVisibility(View.GONE);
                    });
                }
            }

            @Override
            public void onPolylineUpdate(int polylineIndex, int color) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        try {
                            // An index the list does not hold, for example after the list was
                            // replaced, throws and is reported to Crashlytics instead of crashing
                            // the app.
                            userRoutePolylines.get(polylineIndex).setColor(color);
                        } catch (Exception exception) {
                            FirebaseCrashlytics.getInstance().recordException(exception);
                        }
                    });
                }
            }

            @Override
            public void onStopsDataUpdated(ArrayList<Bundle> stops, ArrayList<MarkerOptions> markerOptions) {
                // Stored so that updateMap, and any later redraw, can recreate the markers.
                stopMarkerOptions = markerOptions;
                Log.wtf("sstag", "updatemap1");
                updateMap();
                getActivity().runOnUiThread(() -> {
                    ivNoConnexion.setVisibility(View.GONE);
                });
            }

            @Override
            public void onRouteDataArrived(PolylineOptions polylineOptions) {
                // Stored for updateMap, which replaces the route polyline drawn before.
                routeOptions = polylineOptions;
                updateMap();
            }

            @Override
            public void onInitialDataArrived(double initialLiights, double initialExp, double initialCO2, double initialDistance, double initialSpeed, long millis, CopyOnWriteArrayList<PolylineOptions> polylineOptions, PolylineOptions routeOptions, Bundle lastPoint, ArrayList<Bundle> stopPoints, ArrayList<Bundle> probableLines) {
                // Clearing removes every marker and polyline, so stopMarkers is nulled to keep
                // updateMap from removing them again.
                if (googleMap != null) {
                    googleMap.clear();
                    stopMarkers = null;
                }
                Log.wtf("myytag", "google map before: " + googleMap);
                setInfoString(initialDistance, initialLiights, initialExp, initialCO2, initialSpeed);
                initialMillis = millis;
                // The list is replaced before the saved segments are re-added, so each position
                // matches the segment index the service later uses in onPolylineUpdate. A map not
                // ready yet gets them when it is, as onMapReady binds again.
                userRoutePolylines = new ArrayList<>();
                getActivity().runOnUiThread(() -> {
                    if (googleMap != null)
                        for (PolylineOptions options : polylineOptions)
                            userRoutePolylines.add(googleMap.addPolyline(options));
                });
                // The outer field is named explicitly because the parameter has the same name.
                ActivityFragment.this.routeOptions = routeOptions;
                Log.wtf("sstag", "updatemap3");
                updateMap();
                updateUIInfo();
            }

            @Override
            public void onNoConnexion() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        ivNoConnexion.setVisibility(View.VISIBLE);
                    });
                }
            }


            @Override
            public void onProbableLinesUpdated(ArrayList<Bundle> pointsList) {

            }
        };

        activityServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The callbacks are handed over before paintRunningActivity switches the screen to
                // its running layout and restarts the timer.
                mService = ((ActivityService.LocalBinder) service).getService();
                if (activityServiceBinder != null) {
                    mService.setBinder(activityServiceBinder);
                }

                paintRunningActivity();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
            }
        };

        if (getActivity() != null) {
            ((MainActivity) getActivity()).processLocationSettings(new OnTaskCompletedListener() {
                @Override
                public void onComplete(String state, int code, int errorCode) {
                    if (state.equals("just_turned")) {
                        Log.wtf("mytag", "just turned!");
                        Location lastKnownLocation = Utils.getLastKnownLocation(getActivity());
                        if (lastKnownLocation != null && googleMap != null)
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()), 16));
                    }
                }
            });
        }

        return myView;
    }

    /**
     * Starts without extras; activity_extras is then stored as null.
     */
    public void startLiightActivity(String activityType, String activityCAID) {
        startLiightActivity(activityType, activityCAID, null);
    }

    /**
     * Without fine location permission only a dialog is shown and nothing starts. Otherwise the
     * start time is recorded, the arguments go to the service as a START_ACTIVITY command, the
     * fetched map markers are removed, all figures reset to zero, and onResumeActivity binds and
     * starts the timer.
     */
    public void startLiightActivity(String activityType, String activityCAID, String activityExtras) {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle("Permiso requerido")
                    .setMessage("El permiso de ubicación es necesario para poder realizar actividades")
                    .setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // The same start time goes to the service and stays here, so the elapsed time shown
            // begins at 00:00:00.
            initialMillis = System.currentTimeMillis();

            Bundle args = new Bundle();
            args.putString("activity_type", activityType);
            args.putString("activity_caid", activityCAID);
            args.putString("activity_extras", activityExtras);
            args.putLong("initial_millis", initialMillis);

            ActivityService.ACTIVITY_TYPE = activityType;
            removeMarkers();
            Utils.startCommandActivityService(getActivity(), args, "START_ACTIVITY");
            // All zeros give "0.0m", "0.0km/h", "0.00" for exp and liights, and "0.00g" for CO2.
            setInfoString(0, 0, 0, 0, 0);

            onResumeActivity();
        }
    }

    /**
     * Binding leads to onServiceConnected, which calls paintRunningActivity. The timer is replaced
     * rather than added to, so repeated calls still leave one timer.
     */
    public void onResumeActivity() {
        bindToService();
        updateUIInfo();

        if (activityTimer != null)
            activityTimer.cancel();
        activityTimer = new Timer();
        activityTimer.scheduleAtFixedRate(new MyTimerTask(), 0, 1000);
    }

    /**
     * Hides the filter and favourite-stops buttons while an activity runs and lets the bottom
     * sheet switch to its running layout. The new timer runs at once; timerTicks is not reset, so
     * the five-tick cycle continues from its count.
     */
    public void paintRunningActivity() {

        fabFavStops.setVisibility(View.GONE);
        fabFilter.setVisibility(View.GONE);

        if (actBottomSheetFragment != null)
            actBottomSheetFragment.paintRunningActivityBottom();

        if (activityTimer != null)
            activityTimer.cancel();
        activityTimer = new Timer();
        activityTimer.scheduleAtFixedRate(new MyTimerTask(), 0, 1000);
    }

    /**
     * The map takes the container height minus the bottom sheet height; for a container of 1800 px
     * and a sheet of 600 px, the map gets 1200 px. The container must already be laid out,
     * otherwise getHeight returns 0.
     */
    public void adjustMapHeight() {

        ViewGroup.LayoutParams params = flMap.getLayoutParams();
        params.height = myView.findViewById(R.id.container).getHeight() - actBottomSheetFragment.getFragmentHeight();
        flMap.setLayoutParams(params);
    }

    /**
     * Stops the clock and asks the bottom sheet to handle the stop; the service itself is stopped
     * in actuallyStopActivity.
     */
    public void stopActivity() {
        activityTimer.cancel();
        if (actBottomSheetFragment != null)
            actBottomSheetFragment.stopLiightActivity();
    }

    /**
     * Restores the two buttons from the preferences last saved by updateMarkers, marks the type as
     * unknown, hides the no-connection icon and stops the service.
     */
    public void actuallyStopActivity() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean showWaitingTimes = sharedPreferences.getBoolean("should_show_waiting_times", false);
        boolean showMapFilter = sharedPreferences.getBoolean("should_show_map_filter", false);
        fabFilter.setVisibility(showMapFilter ? View.VISIBLE : View.GONE);
        fabFavStops.setVisibility(showWaitingTimes ? View.VISIBLE : View.GONE);

        ActivityService.ACTIVITY_TYPE = ACTIVITY_UNKOWN;
        ivNoConnexion.setVisibility(View.GONE);
        Utils.stopActivityService(getActivity());
    }

    /**
     * BIND_ABOVE_CLIENT ranks the service above this app under memory pressure. Without
     * BIND_AUTO_CREATE the bind does not create the service; it connects once the service has been
     * started by a command.
     */
    private void bindToService() {

        getActivity().bindService(new Intent(getActivity(), ActivityService.class), activityServiceConnection,
                Context.BIND_ABOVE_CLIENT);
    }

    /**
     * Reuses the map fragment found in R.id.map or creates one, then requests the map
     * asynchronously; every map listener is installed in onMapReady.
     */
    private void initiateMap() {
        Log.wtf("myytag", "initiatingMap");
        mSupportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (mSupportMapFragment == null) {
            // The new instance is assigned inside the replace call, so the null check below passes
            // and getMapAsync is requested on it right away.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.map, mSupportMapFragment = SupportMapFragment.newInstance())
                    .commit();
        }

        if (mSupportMapFragment != null) {
            mSupportMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap map) {
                    if (map != null) {
                        // Each ready map starts blank; stopMarkers is nulled because clear removed
                        // those markers.
                        googleMap = map;
                        googleMap.clear();
                        stopMarkers = null;
                        map.getUiSettings().setAllGesturesEnabled(true);

                        Location lastKnownLocation = Utils.getLastKnownLocation(getActivity());
                        // Without a last known location the camera moves to a fixed coordinate at
                        // zoom 11.
                        if (lastKnownLocation != null)
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()), 16));
                        else
                            map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(40.417026, -3.703543)).zoom(11).build()));

                        try {
                            // Needs location permission; a SecurityException skips my-location and
                            // the two follow listeners below.
                            map.setMyLocationEnabled(true);

                            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                                @Override
                                public void onMyLocationChange(Location location) {
                                    if (location != null) {
                                        // Follows the user only while an activity runs and follow
                                        // mode is on; the flag is set first so the move-started
                                        // listener ignores this move.
                                        if (holdMyPosition && ActivityService.IS_SERVICE_RUNNING) {
                                            mapMovingAutomatically = true;
                                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 16));
                                        }
                                    }
                                }
                            });

                            map.setOnCameraMoveStartedListener(reason -> {
                                // A move not started by code during an activity turns follow mode
                                // off and gives the icon the inactive tint until the my-location
                                // button is pressed.
                                if (!mapMovingAutomatically && ActivityService.IS_SERVICE_RUNNING) {
                                    holdMyPosition = false;
                                    ivMyLocation.setImageTintList(ColorStateList.valueOf(Color.parseColor("#888888")));
                                }
                            });

                            // The built-in button is hidden; the fab in the layout takes its
                            // place.
                            map.getUiSettings().setMyLocationButtonEnabled(false);
                            map.setOnMyLocationButtonClickListener(() -> false);
                        } catch (SecurityException exception) {
                            exception.printStackTrace();
                        }

                        actBottomSheetFragment.loadBottoms();

                        // With an activity already running, rebinds and restarts the timer; the
                        // segment list is reset because clear removed the old polylines.
                        if (ActivityService.IS_SERVICE_RUNNING) {
                            onResumeActivity();
                            userRoutePolylines = new ArrayList<>();
                        }

                        // The snippet is parsed as JSON and every listed key is read before the
                        // action runs, so a missing key throws, skips both the analytics event and
                        // the action, and only prints the trace. Returning true consumes the
                        // click, so the default info window and camera move do not happen.
                        googleMap.setOnMarkerClickListener(marker -> {
                            Log.wtf("mytagsnippet", marker.getSnippet());
                            try {
                                JSONObject snippetObject = new JSONObject(marker.getSnippet());
                                LiightAnalytics.with(getContext())
                                        .setType("marker_click")
                                        .setVal1(snippetObject.getString("filter_id"))
                                        .setVal2(snippetObject.getString("text_png"))
                                        .setParam("filter_id", snippetObject.getString("filter_id"))
                                        .setParam("is_cluster", snippetObject.getString("is_cluster"))
                                        .setParam("text_png", snippetObject.getString("text_png"))
                                        .setParam("action", snippetObject.getString("action"))
                                        .setParam("action_extra", snippetObject.getString("action_extra"))
                                        .sendToExternal(true)
                                        .send();

                                if (snippetObject.has("action") && snippetObject.getString("action") != null) {
                                    Utils.performAction((MainActivity) getActivity(), snippetObject.getString("action"), snippetObject.getString("action_extra"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return true;
                        });


                        googleMap.setOnCameraMoveListener(() -> {
                            isScreenMoving = true;
                        });

                        // When the camera stops, the automatic-move flag resets and, only without
                        // a running activity, markers are reloaded and the bottom sheet receives
                        // the new bounds.
                        googleMap.setOnCameraIdleListener(() -> {
                            isScreenMoving = false;
                            mapMovingAutomatically = false;
                            if (!ActivityService.IS_SERVICE_RUNNING) {
                                updateMarkers();
                                actBottomSheetFragment.onCameraIdle(map.getProjection().getVisibleRegion().latLngBounds);
                            }
                        });
                    }
                }
            });
        }

        // Runs right after the map is requested, not after it is ready.
        if (onFragmentLoadedCallback != null) {
            onFragmentLoadedCallback.onComplete();
            onFragmentLoadedCallback = null;
        }
    }

    /**
     * Without a running activity, fetches map points for the visible bounds, saves and applies the
     * button preferences from the response, then builds each point's marker on a background
     * thread; with one running, it only removes the markers. googleMap must already be set.
     */
    public void updateMarkers() {
        if (!ActivityService.IS_SERVICE_RUNNING) {
            GetMapData.with(getActivity()).send(googleMap.getProjection().getVisibleRegion().latLngBounds, new OnMapDataArrived() {
                @Override
                public void onComplete(ArrayList<MapInfoPoint> markerPoints, boolean showsWaitingTimes, boolean showMapFilter) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            fabFilter.setVisibility(showMapFilter ? View.VISIBLE : View.GONE);
                            fabFavStops.setVisibility(showsWaitingTimes ? View.VISIBLE : View.GONE);
                            sharedPreferences.edit().putBoolean("should_show_waiting_times", showsWaitingTimes).apply();
                            sharedPreferences.edit().putBoolean("should_show_map_filter", showMapFilter).apply();
                            // The build thread gives up at once if an activity started or the
                            // camera moved since the fetch.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ActivityService.IS_SERVICE_RUNNING || isScreenMoving) {
                                        return;
                                    }

                                    OnMarkerReadyToDrawListener markerReadyListener = new OnMarkerReadyToDrawListener() {
                                        @Override
                                        public void onReady(MapInfoPoint infoPoint) {
                                            // Each finished point is appended on the UI thread;
                                            // when the count equals the number fetched, the old
                                            // markers are removed and all new ones added together.
                                            // Example: with 12 points fetched, nothing is drawn
                                            // until the twelfth onReady.
                                            if (getActivity() == null)
                                                return;
                                            getActivity().runOnUiThread(() -> {
                                                initialMarkersInfoPoints.add(infoPoint);

                                                if (initialMarkersInfoPoints.size() == markerPoints.size()) {
                                                    // A camera move since the fetch discards this batch;
                                                    // the idle listener triggers a new load.
                                                    if (isScreenMoving) {
                                                        return;
                                                    }
                                                    removeMarkers();
                                                    for (MapInfoPoint point : initialMarkersInfoPoints) {
                                                        initialMapMarkers.add(googleMap.addMarker(point.getMarkerOptions()));
                                                    }
                                                }
                                            });
                                        }
                                    };

                                    // Posted before any marker is built, so the UI thread empties
                                    // the list before this batch's appends run.
                                    getActivity().runOnUiThread(() -> {
                                        initialMarkersInfoPoints = new ArrayList<>();
                                    });

                                    for (MapInfoPoint infoPoint : markerPoints) {
                                        infoPoint.setOnMarkerReadyToDrawListener(markerReadyListener);
                                        infoPoint.buildMarker();
                                    }
                                }
                            }).start();
                        });
                    }
                }
                @Override
                public void onError(String message, int from, int what) {
                }
            });
        } else {
            removeMarkers();
        }
    }


    /**
     * Asks MainActivity for the last location and animates to zoom 16, flagging the move as
     * automatic so follow mode stays on. Nothing happens before the map is ready or when the
     * location is null.
     */
    private void centerCamera() {
        if (googleMap != null) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).getLastKnownLocation(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            mapMovingAutomatically = true;
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 16));
                        }
                    }
                });
            }
        }
    }

    /**
     * Removes only the fetched map markers, not stop markers or the route, and always leaves an
     * empty list.
     */
    private void removeMarkers()
    {
        if (initialMapMarkers != null && initialMapMarkers.size() > 0) {
            for (Marker marker : initialMapMarkers) {
                marker.remove();
            }
        }
        initialMapMarkers = new ArrayList<>();
    }

    /**
     * Formats elapsed time as HH:MM:SS. Example: 3725000 ms gives 3725 s and 62 minutes, so 1
     * hour; then 62 % 60 = 2 minutes and 3725 % 60 = 5 s, giving "01:02:05". Hours are not
     * wrapped, so 100 hours shows "100".
     */
    private String getActivityTime() {
        if (initialMillis == -1) {
            return "...";
        }
        long seconds = (System.currentTimeMillis() - initialMillis) / 1000;
        int minutes = (int) seconds / 60;
        int hours = minutes / 60;
        String hoursString = hours < 10 ? ("0" + String.valueOf(hours)) : String.valueOf(hours);
        minutes = minutes % 60;
        String minutesString = minutes < 10 ? ("0" + String.valueOf(minutes)) : String.valueOf(minutes);
        seconds = seconds % 60;
        String secondsString = seconds < 10 ? ("0" + String.valueOf(seconds)) : String.valueOf(seconds);
        return hoursString + ":" + minutesString + ":" + secondsString;
    }

    /**
     * -1 means keep the current string, so callbacks pass only what they carry. Locale.ENGLISH
     * keeps a dot as the decimal separator.
     */
    private void setInfoString(double initialDistance, double initialLiights, double initialExp, double initialCO2, double initialSpeed) {
        if (initialDistance != -1) {
            // Distance in metres, shown in km with two decimals above 1000: 1234.5 gives
            // round(123.45) = 123, then 1.23, so "1.23km"; 850.456 gives "850.46m".
            if (initialDistance > 1000) {
                //if more than 1km
                mDistance = String.valueOf(Math.round(initialDistance * 100 / 1000) / 100.0) + "km";
            } else {
                mDistance = String.valueOf(Math.round(initialDistance * 100) / 100.0) + "m";
            }
        }
        if (initialSpeed != -1)
            mSpeed = String.valueOf(Math.round(initialSpeed * 100) / 100.0) + "km" + "/h";
        if (initialExp != -1)
            mExp = String.format(Locale.ENGLISH, "%.2f", initialExp);
        if (initialLiights != -1)
            mLiights = String.format(Locale.ENGLISH, "%.2f", initialLiights);
        // CO2 in grams, shown in kg above 1000: 2500 gives "2.50kg", 800 gives "800.00g".
        if (initialCO2 != -1) {
            if (initialCO2 > 1000)
                mCO2 = String.format(Locale.ENGLISH, "%.2fkg", initialCO2 / 1000.0);
            else
                mCO2 = String.format(Locale.ENGLISH, "%.2fg", initialCO2);
        }
    }

    /**
     * Redraws stop markers and the route from the stored options on the UI thread, removing the
     * previous ones first unless the map was cleared, in which case stopMarkers is null and is
     * simply recreated.
     */
    public void updateMap() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // remove prev
                if (stopMarkers != null && stopMarkers.size() > 0) {
                    for (Marker marker : stopMarkers) {
                        marker.remove();
                    }
                    stopMarkers = new ArrayList<>();
                }
                if (route != null) {
                    route.remove();
                    route = null;
                }

                // the list is dropped when the map is cleared
                if (stopMarkers == null)
                    stopMarkers = new ArrayList<>();

                if (stopMarkerOptions != null && stopMarkerOptions.size() > 0) {
                    for (MarkerOptions markerOptions : stopMarkerOptions) {
                        stopMarkers.add(googleMap.addMarker(markerOptions));
                    }
                }

                if (routeOptions != null) {
                    route = googleMap.addPolyline(routeOptions);
                }
            }
        });
    }


    /**
     * Fills unset fields with placeholders so the bundle never carries null, then passes all seven
     * values to the info fragment if the bottom sheet has one. mTime is computed here only while
     * still null; after that the timer keeps it current.
     */
    public void updateUIInfo() {
        if (mTime == null)
            mTime = getActivityTime();
        if (mDistance == null)
            mDistance = "...";
        if (mSpeed == null)
            mSpeed = "...";
        if (mExp == null)
            mExp = "...";
        if (mLiights == null)
            mLiights = "...";
        if (mCO2 == null)
            mCO2 = "...";
        if (mGPSUpdate == null)
            mGPSUpdate = "";


        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (actBottomSheetFragment.getActivityInfoFragment() != null) {
                        Bundle arguments = new Bundle();
                        arguments.putString("distance", mDistance);
                        arguments.putString("speed", mSpeed);
                        arguments.putString("liights", mLiights);
                        arguments.putString("exp", mExp);
                        arguments.putString("co2", mCO2);
                        arguments.putString("gps", mGPSUpdate);
                        arguments.putString("time", mTime);
                        actBottomSheetFragment.getActivityInfoFragment().loadData(arguments);
                    }
                }
            });
        }

    }

    /**
     * Recreates the map, sets button visibility from the running state or stored preferences,
     * re-enables my-location, resets GetMapData.millis and starts any pending activity.
     */
    @Override
    public void onResume() {
        initiateMap();
        if (ActivityService.IS_SERVICE_RUNNING) {
            fabFilter.setVisibility(View.GONE);
            fabFavStops.setVisibility(View.GONE);
        } else {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            // Map Filter
            boolean showWaitingTimes = sharedPreferences.getBoolean("should_show_waiting_times", false);
            boolean showMapFilter = sharedPreferences.getBoolean("should_show_map_filter", false);
            fabFilter.setVisibility(showMapFilter ? View.VISIBLE : View.GONE);
            fabFavStops.setVisibility(showWaitingTimes ? View.VISIBLE : View.GONE);
        }
        try {
            if (googleMap != null) {
                googleMap.setMyLocationEnabled(true);
            }
        } catch (SecurityException exception) {
            exception.printStackTrace();
        }

        GetMapData.millis = 0;
        reload();

        super.onResume();
    }

    /**
     * Starts an activity requested through the actually_start_activity preference. The key is
     * cleared whether or not parsing and start succeed, so each request is tried once; an unknown
     * type starts nothing, and a missing city_action_id becomes "-1".
     */
    public void reload() {
        if (getActivity() == null) return;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String pending = sharedPreferences.getString("actually_start_activity", null);
        if (pending != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            try {
                JSONObject jsonObject = new JSONObject(sharedPreferences.getString("actually_start_activity", null));
                String city_action_id = "-1";
                if (jsonObject.has("city_action_id"))
                    city_action_id = jsonObject.getString("city_action_id");
                // ACTIVITY_UNKOWN and ACTIVITY_CARSHARE have no case, so such requests are dropped
                // when the key is cleared.
                switch (jsonObject.getString("activity_type")) {
                    case ACTIVITY_WALK:
                        startLiightActivity(ACTIVITY_WALK, city_action_id);
                        break;
                    case ACTIVITY_WALK_IBERCAJA:
                        startLiightActivity(ACTIVITY_WALK_IBERCAJA, city_action_id);
                        break;
                    case ACTIVITY_RUN_IBERCAJA:
                        startLiightActivity(ACTIVITY_RUN_IBERCAJA, city_action_id);
                        break;
                    case ACTIVITY_BIKE:
                        startLiightActivity(ACTIVITY_BIKE, city_action_id);
                        break;
                    case ACTIVITY_BUS:
                        startLiightActivity(ACTIVITY_BUS, city_action_id);
                        break;
                    case ACTIVITY_RAILROAD:
                        startLiightActivity(ACTIVITY_RAILROAD, city_action_id);
                        break;
                    case ACTIVITY_METRO:
                        startLiightActivity(ACTIVITY_METRO, city_action_id);
                        break;
                    case ACTIVITY_GPS_UPDATES:
                        startLiightActivity(ACTIVITY_GPS_UPDATES, city_action_id, jsonObject.toString()); // activity_extras
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            editor.putString("actually_start_activity", null).apply();
        }
    }

    @Override
    public void onPause() {
        // The connection is unbound when the service runs or has been connected, also after the
        // activity stopped. The IllegalArgumentException thrown when it was never bound is caught.
        // Clearing mActualBinder stops the service calling into this paused fragment.
        if (ActivityService.IS_SERVICE_RUNNING || mService != null) {
            try {
                getActivity().unbindService(activityServiceConnection);
                if (mService != null)
                    mService.mActualBinder = null;
            } catch (IllegalArgumentException exception) {
                Log.wtf("myytag", "Caught illegal argument exception: " + exception.toString());
            }
        }
        Log.wtf("myytag", "onpause");

        // Stops the clock so no UI updates are posted while paused; onResumeActivity or
        // paintRunningActivity create a new timer.
        if (activityTimer != null)
            activityTimer.cancel();

        try {
            if (googleMap != null) {
                googleMap.setMyLocationEnabled(false);
                // Removes every marker and polyline; stopMarkers is nulled so updateMap will not
                // remove them again, and onMapReady rebuilds the map on resume.
                googleMap.clear();
                stopMarkers = null;
            }

        } catch (SecurityException exception) {
            exception.printStackTrace();
        }

        GetMapData.millis = 0;

        super.onPause();
    }

    /**
     * Drops MainActivity's reference so it no longer reaches this fragment once its view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MainActivity) getActivity()).activityFragment = null;
    }


    /**
     * Runs each second on the Timer's background thread: every fifth tick rechecks location
     * settings as onCreateView does, then recomputes the elapsed time and posts updateUIInfo to
     * the UI thread.
     */
    private class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            if (timerTicks % 5 == 0) {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).processLocationSettings(new OnTaskCompletedListener() {
                        @Override
                        public void onComplete(String state, int code, int errorCode) {
                            if (state.equals("just_turned")) {
                                Log.wtf("mytag", "just turned!");
                                Location lastKnownLocation = Utils.getLastKnownLocation(getActivity());
                                if (lastKnownLocation != null && googleMap != null)
                                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()), 16));
                            }
                        }
                    });
                }
            }
            timerTicks++;
            mTime = getActivityTime();

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUIInfo();
                    }
                });
            }
        }
    }

}
