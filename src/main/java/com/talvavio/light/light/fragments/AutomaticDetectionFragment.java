/*
 * Lets the user switch automatic activity detection on or off. Turning it on subscribes the Google
 * Fit recording client to a fixed list of six data types, and the on/off state is stored on the
 * backend user. The screen uses a User passed in through getInstance(User), or else fetches one
 * with GetUser and shows a retry panel if the fetch fails. Turning the switch on runs
 * comprobarPermisos(), a chain of checks in which each missing step launches one request and
 * returns false; that request's callback re-enters the chain or calls activateGoogleFit().
 * subscribe() counts asynchronous completions in shared fields and updates the backend only after
 * every data type has reported. setLoading() keeps the busy flag, the progress overlay and the
 * switch's enabled state in step.
 */
package com.talvavio.light.light.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talvavio.light.light.LiightAnalytics;
import com.talvavio.light.light.R;
import com.talvavio.light.light.backend.GetUser;
import com.talvavio.light.light.backend.UpdateUser;
import com.talvavio.light.light.backend.interfaces.OnUserArrivedListener;
import com.talvavio.light.light.backend.interfaces.UpdateUserListener;
import com.talvavio.light.light.domain.GoogleFitApi;
import com.talvavio.light.light.domain.UpdateUserResult;
import com.talvavio.light.light.domain.User;

import java.util.ArrayList;

public class AutomaticDetectionFragment extends Fragment {

    // Boolean para saber si algo se está cargando o no
    private boolean isLoading = false;

    /**
     * Tag shared by every log call in this class.
     */
    public static final String TAG = "tag";
    /**
     * Request code for the Google sign-in activity. onActivityResult matches it so that a
     * successful sign-in can be followed by the Fit scope check.
     */
    private static final int RC_SIGN_IN = 60;
    private GoogleApiClient client;
    private SignInClient oneTapClient;
    private BeginSignInRequest signInRequest;
    // Activity Recognition Permission
    private ActivityResultLauncher<String> activityRecognitionLauncher;

    // Permission Detecting Location for GoogleFit
    private ActivityResultLauncher<String> locationPermissionLauncher;

    /**
     * Request code passed to GoogleSignIn.requestPermissions. A RESULT_OK returned under this code
     * goes straight to activateGoogleFit in onActivityResult.
     */
    private static final int RC_OAUTH = 70;

    /**
     * Shared by subscribe, unsubscribe and the fitnessOptions build below. Adding or removing a
     * type changes both the requested read scopes and the set of subscriptions, and subscribe uses
     * its size as the count of completions to wait for.
     */
    public static ArrayList<DataType> datatypes;
    public static FitnessOptions fitnessOptions;
    static {
        datatypes = new ArrayList<>();
        datatypes.add(DataType.TYPE_ACTIVITY_SEGMENT);
        datatypes.add(DataType.TYPE_STEP_COUNT_DELTA);
        datatypes.add(DataType.TYPE_STEP_COUNT_CADENCE);
        datatypes.add(DataType.TYPE_STEP_COUNT_CUMULATIVE);
        datatypes.add(DataType.TYPE_CYCLING_PEDALING_CADENCE);
        datatypes.add(DataType.TYPE_DISTANCE_DELTA);


        // Each type is requested with read access only. The built options are what
        // comprobarPermisos and onActivityResult check the signed-in account against.
        FitnessOptions.Builder fitnessOptionsBuilder = FitnessOptions.builder();
        for (int i = 0; i < datatypes.size(); i++)
            fitnessOptionsBuilder.addDataType(datatypes.get(i), FitnessOptions.ACCESS_READ);
        fitnessOptions = fitnessOptionsBuilder.build();
    }

    private View myView;
    private Toolbar myToolbar;
    private LinearLayout llGooglefit;
    private Switch googlefitSwitch;
    /**
     * Null until it is passed in through getInstance(User) or setUser, or fetched by getData;
     * loadData chooses its branch on this.
     */
    private User user;
    /**
     * Reset at the start of each subscribe. dtSent counts every completed subscription task,
     * successful or not, and dtSuccess counts only the successful ones.
     */
    private int dtSent;
    private int dtSuccess;

    private LinearLayout llMainScreen;
    private LinearLayout llNotConnected;
    private Button btRetryConnect;
    private FrameLayout flProgress;



    /**
     * Without a user, onCreateView ends up in getData, which fetches the user before the switch is
     * wired.
     */
    public static AutomaticDetectionFragment getInstance() {
        return new AutomaticDetectionFragment();
    }

    /**
     * The user is kept only in a field and is not put in the arguments, so an instance the system
     * recreates starts with a null user and fetches it again through loadData.
     */
    public static AutomaticDetectionFragment getInstance(User user) {
        AutomaticDetectionFragment automaticDetectionFragment = new AutomaticDetectionFragment();
        automaticDetectionFragment.setUser(user);
        return automaticDetectionFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launchers are registered in onCreate because registerForActivityResult must run before
        // the fragment is started. A grant re-runs comprobarPermisos() so the chain moves on to
        // the next check, and subscribes once nothing is missing.
        activityRecognitionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                if (comprobarPermisos()) activateGoogleFit();

            } else {
                setLoading(false);
                Toast.makeText(getActivity(), "Sin el permiso de Detección de Actividades no podrá funcionar la Detección Automática", Toast.LENGTH_LONG).show();
            }
        });

        // Permission Detecting Location for GoogleFit
        locationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                if (comprobarPermisos()) activateGoogleFit();
            } else {
                setLoading(false);
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        myView = inflater.inflate(R.layout.fragment_automatic_detection, container, false);

        // The casts here require the host activity to be an AppCompatActivity, since this toolbar
        // becomes its support action bar.
        myToolbar = myView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(myToolbar);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        myToolbar.setTitle("Detección automática");
        myToolbar.setTitleTextColor(Color.parseColor("#ffffff"));
        // The toolbar's navigation icon behaves like the system back button.
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        llGooglefit = myView.findViewById(R.id.googlefit);
        googlefitSwitch = myView.findViewById(R.id.googlefitSwith);

        llMainScreen = myView.findViewById(R.id.ll_main_screen);

        llNotConnected = myView.findViewById(R.id.ll_not_connected);
        btRetryConnect = myView.findViewById(R.id.bt_retry_connect);

        // Retrying re-runs the fetch. On success getData hides the not-connected panel and wires
        // the switch through loadData.
        btRetryConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getData();
            }
        });

        // Returning true consumes the event, so touches handled by the main layout itself are
        // swallowed while isLoading is true.
        llMainScreen.setOnTouchListener((view, motionEvent) -> {
            return isLoading;
        });

        flProgress = myView.findViewById(R.id.fl_progress);


        // Runs after every view lookup, because both branches of loadData use googlefitSwitch and
        // flProgress.
        loadData();
        return myView;


    }


    /**
     * With a user, it reflects the stored Fit state on the switch and installs the listener.
     * Without one, it calls getData, which stores the user and calls back in here, so the listener
     * is only installed once a user exists.
     */
    private void loadData() {
        if (user != null) {

            // This only ever checks the switch; an inactive user leaves it in the layout's default
            // state.
            if (user.isGoogleFitActive()) googlefitSwitch.setChecked(true);

            // The listener is attached after the initial setChecked above, so showing the stored
            // state does not start an activation.
            googlefitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    // Only a change made by the user's press is acted on. The programmatic
                    // setChecked calls in this method and in subscribe's callbacks would otherwise
                    // re-enter activation or deactivation.
                    if (compoundButton.isPressed()) {
                        if (googlefitSwitch.isChecked()) {

                            setLoading(true);
                            // The switch is put back off while the checks and the subscription
                            // run. It is set on again only in subscribe's success path, after the
                            // backend confirms.
                            googlefitSwitch.setChecked(false);
                            // If a check is missing, the chain continues later from a launcher
                            // callback or from onActivityResult, which call activateGoogleFit once
                            // nothing else is missing.
                            if (comprobarPermisos()) {
                                activateGoogleFit();
                            }

                        } else {
                            // Turning the switch off sets no loading state and does not wait for
                            // the backend or for the unsubscribe calls.
                            deactivateGoogleFit();
                        }
                    }
                }
            });
        } else {
            getData();
        }
    }

    private void getData() {
        // The overlay stays up until one of the two callbacks below clears it.
        setLoading(true);

        GetUser.with(getActivity()).send(new OnUserArrivedListener() {
            @Override
            public void OnComplete(User user) {

                // On success the switch is re-enabled, since an earlier OnError may have disabled
                // it.
                setLoading(false);
                googlefitSwitch.setEnabled(true);
                googlefitSwitch.setClickable(true);
                llNotConnected.setVisibility(View.GONE);
                // The user is stored before loadData so that loadData takes the user branch
                // instead of fetching again.
                AutomaticDetectionFragment.this.user = user;
                loadData();
            }

            @Override
            public void OnError(String error, int code, int errorCode) {
                // setLoading(false) re-enables the switch, so the two calls after it must follow
                // it to leave the switch disabled until a retry succeeds.
                setLoading(false);
                llNotConnected.setVisibility(View.VISIBLE);
                googlefitSwitch.setEnabled(false);
                googlefitSwitch.setClickable(false);
            }
        });
    }


    /**
     * The single place where the busy flag is set. It shows or hides the progress overlay and
     * disables the switch while busy.
     */
    private void setLoading(boolean isLoading) {
        flProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        googlefitSwitch.setEnabled(!isLoading);
        googlefitSwitch.setClickable(!isLoading);
        this.isLoading = isLoading;
    }

    private void activateGoogleFit() {
        subscribe();
    }

    private void deactivateGoogleFit() {

        // send() is called with no listener, so the backend result of turning Fit off is not
        // observed here.
        user.setGoogleFitActive(false);
        UpdateUser.with(getContext())
                .updateGoogleFitActive("0")
                .send();
        // Clears every subscription in datatypes, including ones that were never made.
        unsubscribe();


    }


    /**
     * Checks, in order: activity recognition, fine location, a signed-in Google account, and the
     * Fit read scopes. It returns true only when all four hold. The first missing one launches its
     * request and returns false; for example, on Android 10 with recognition granted but location
     * denied, only the location request is launched.
     */
    private boolean comprobarPermisos() {
        // The activity recognition runtime permission exists only from API 29 (Q), so on older
        // versions this step is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                // Launch request for permission
                activityRecognitionLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION);
                return false;
            }
        }

        // A grant arrives in locationPermissionLauncher, which runs this method again from the
        // top.
        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
            return false;
        }
        // With no signed-in account the sign-in screen is started. Its result comes back under
        // RC_SIGN_IN in onActivityResult.
        if (GoogleSignIn.getLastSignedInAccount(getContext()) == null) {
            GoogleSignInClient googleSignInClient =
                    GoogleSignIn.getClient(getContext(), GoogleSignInOptions.DEFAULT_SIGN_IN);
            startActivityForResult(googleSignInClient.getSignInIntent(), RC_SIGN_IN);

            return false;

        }

        // The account exists but lacks the read scopes in fitnessOptions, so they are requested.
        // The result comes back under RC_OAUTH.
        if (!GoogleSignIn.hasPermissions(
                GoogleSignIn.getLastSignedInAccount(getContext()), fitnessOptions)) {
            GoogleSignIn.requestPermissions(
                    this,
                    RC_OAUTH,
                    GoogleSignIn.getLastSignedInAccount(getContext()),
                    fitnessOptions);
            Log.wtf(TAG, "Error in permission");

            return false;
        } else

        {
            Log.println(Log.ERROR, TAG, "Success in permission");

            return true;
        }


    }


    /**
     * Expects a signed-in account that holds the Fit scopes, which comprobarPermisos ensures
     * before calling activateGoogleFit. One subscribe task is started per data type, and the
     * tasks' listeners fire asynchronously in any order.
     */
    public void subscribe() {

        // Both counters are reset so that a second activation does not add to the counts of the
        // previous one.
        dtSent = 0;
        dtSuccess = 0;

        for (DataType dt : datatypes) {
            Fitness
                    .getRecordingClient(getContext(), GoogleSignIn.getLastSignedInAccount(getContext()))
                    .subscribe(dt)
                    .addOnCompleteListener(
                            new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    // Incremented on every completion, so the last task to finish,
                                    // whatever its outcome, triggers the check below.
                                    dtSent++;
                                    if (task.isSuccessful()) {
                                        dtSuccess++;
                                    } else {
                                        FirebaseCrashlytics.getInstance().recordException(task.getException());
                                        LiightAnalytics.with(getActivity())
                                                .setType("gfit_subscribe_task_unsuccessful")
                                                .setVal1("exception: " + task.getException())
                                                .send();

                                    }

                                    // Only the final completion goes on. For example, with six
                                    // types of which five succeed, dtSent reaches 6 while
                                    // dtSuccess is 5, so the failure branch runs.
                                    if (dtSent == datatypes.size()) {

                                        //Dale siempre tiempo para terminar
                                        if (dtSuccess == dtSent) {

                                            // All six subscriptions succeeded, so the backend is
                                            // marked active before any local state changes.
                                            UpdateUser.with(getContext())
                                                    .updateGoogleFitActive("1")
                                                    .send(new UpdateUserListener() {
                                                        @Override
                                                        public void OnComplete(UpdateUserResult updateUserResult) {
                                                            // The local user and the switch change only once the
                                                            // server has confirmed.
                                                            user.setGoogleFitActive(true);
                                                            googlefitSwitch.setChecked(true);
                                                            setLoading(false);
                                                            Toast.makeText(getActivity().getApplicationContext(), "Has activado la detección automática con éxito", Toast.LENGTH_LONG).show();
                                                            Log.wtf(TAG, "success!!! :)");
                                                            // A fresh user is fetched before
                                                            // GoogleFitApi.execute rather than reusing the
                                                            // field. Any error from this fetch is ignored.
                                                            // The user may have left this screen by then.
                                                            Context appContext = getActivity().getApplicationContext();
                                                            GetUser.with(getActivity()).send(new OnUserArrivedListener() {
                                                                @Override
                                                                public void OnComplete(User user) {
                                                                    GoogleFitApi.execute(appContext, user);
                                                                }

                                                                @Override
                                                                public void OnError(String error, int code, int errorCode) {

                                                                }
                                                            });
                                                            //Register if this user activated Google Fit on their own
                                                            PreferenceManager.getDefaultSharedPreferences(getActivity())
                                                                    .edit()
                                                                    .putBoolean("is_automatic_detection_enabled", true)
                                                                    .commit();

                                                        }

                                                        @Override
                                                        public void OnError(int errorCode) {

                                                            // The server rejected the update, so the switch is
                                                            // reverted and deactivateGoogleFit sends "0" and
                                                            // removes the subscriptions that were just made.
                                                            googlefitSwitch.setChecked(false);
                                                            setLoading(false);
                                                            deactivateGoogleFit();
                                                            Toast.makeText(getActivity().getApplicationContext(), "Ha habido un error con el servidor", Toast.LENGTH_LONG).show();
                                                            Log.wtf(TAG, "strange error 2");
                                                            FirebaseCrashlytics.getInstance().recordException(new Exception("Update User came back with an error"));
                                                        }
                                                    });

                                        } else {

                                            FirebaseCrashlytics.getInstance().recordException(new Exception("One of the subscribe tasks wasn't successful..."));

                                            // Some subscription failed, so the backend is set
                                            // inactive before the local cleanup below.
                                            UpdateUser.with(getContext())
                                                    .updateGoogleFitActive("0")
                                                    .send(new UpdateUserListener() {
                                                        @Override
                                                        public void OnComplete(UpdateUserResult updateUserResult) {

                                                            googlefitSwitch.setChecked(false);
                                                            setLoading(false);
                                                            // Unsubscribes every type, including those whose
                                                            // subscription succeeded, so no partial set is left
                                                            // recording.
                                                            unsubscribe();
                                                            Toast.makeText(getActivity().getApplicationContext(), "Ha habido un error al subscribir los permisos de Google Fit", Toast.LENGTH_LONG).show();
                                                            Log.wtf(TAG, "Comprobar permisos falló");

                                                        }

                                                        @Override
                                                        public void OnError(int errorCode) {

                                                            // Handled the same way as the server error in the
                                                            // success branch: the switch is reverted and
                                                            // deactivateGoogleFit resends "0" and unsubscribes.
                                                            googlefitSwitch.setChecked(false);
                                                            setLoading(false);
                                                            deactivateGoogleFit();
                                                            Toast.makeText(getActivity().getApplicationContext(), "Ha habido un error con el servidor", Toast.LENGTH_LONG).show();
                                                            Log.wtf(TAG, "strange error 2");
                                                            FirebaseCrashlytics.getInstance().recordException(new Exception("Update User came back with an error"));
                                                        }
                                                    });


                                        }

                                    }
                                }
                            });

        }
    }


    /**
     * The returned tasks are not observed, so a failed unsubscribe goes unnoticed. The catch
     * covers only exceptions thrown synchronously while getting the client or starting a call.
     */
    public void unsubscribe() {

        try {
            for (DataType dt : datatypes) {
                Fitness.getRecordingClient(getActivity(),
                        GoogleSignIn.getLastSignedInAccount(getContext()))
                        .unsubscribe(dt);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(new Exception("Exception when trying to unsubscribe: " + e.toString()));

        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A RESULT_OK here means the scopes were granted. The runtime permissions were already
        // checked earlier in the chain, so this goes straight to subscribing.
        if (requestCode == RC_OAUTH) {
            if (resultCode == Activity.RESULT_OK) {
                activateGoogleFit();
            } else {
                setLoading(false);
                Toast.makeText(getActivity().getApplicationContext(), "Debes aceptar los permisos para poder activar la detección automática", Toast.LENGTH_LONG).show();
                Log.wtf(TAG, "Comprobar permisos falló");

            }
        } else if (requestCode == RC_SIGN_IN) {
            if (resultCode == Activity.RESULT_OK) {
                // After a sign-in the new account may still lack the Fit scopes, which costs a
                // second round trip under RC_OAUTH before subscribing.
                if (!GoogleSignIn.hasPermissions(
                        GoogleSignIn.getLastSignedInAccount(getContext()), fitnessOptions)) {
                    GoogleSignIn.requestPermissions(
                            this,
                            RC_OAUTH,
                            GoogleSignIn.getLastSignedInAccount(getContext()),
                            fitnessOptions);
                    Log.wtf(TAG, "Error in permission");

                } else {
                    activateGoogleFit();
                }
            } else {
                // A cancelled or failed sign-in ends the loading state. The switch stays off
                // because it was reset before the checks began.
                setLoading(false);
                Toast.makeText(getActivity().getApplicationContext(), "Google ha devuelto un error al intentar iniciar sesión", Toast.LENGTH_LONG).show();

            }
        }
    }

    /**
     * Must be called before onCreateView to matter, because loadData reads the user there.
     */
    public void setUser(User user) {
        this.user = user;
    }
}
