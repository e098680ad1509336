/*
 * Hosts an onboarding web page in a WebViewFragment and answers the page's requests through
 * listeners attached in goToWebview: login, password reset, deep link handling, permission status,
 * permission prompts and finishing. Permission outcomes return to the page through
 * permissionCameFromUser, which the permission launchers, onActivityResult and the Fit
 * subscription callbacks call. Automatic detection runs as a chain: activity recognition and fine
 * location permissions, a Google account, Fit read access for six data types, then one recording
 * subscription per type. A finished flow with a stored user id, or the page's end signal, leads to
 * MainActivity.
 */
package com.talvavio.light.light.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.talvavio.light.light.Auth;
import com.talvavio.light.light.R;
import com.talvavio.light.light.Utils;
import com.talvavio.light.light.backend.UpdateUser;
import com.talvavio.light.light.backend.interfaces.OnTaskEndedListener;
import com.talvavio.light.light.backend.interfaces.UpdateUserListener;
import com.talvavio.light.light.domain.UpdateUserResult;
import com.talvavio.light.light.fragments.WebViewFragment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RegonbActivity extends AppCompatActivity {

    /**
     * Status strings sent back to the web page; DECLINE_PERMISSION is sent only when an
     * automatic-detection permission prompt is refused.
     */
    private final static String GRANTED = "granted";
    private final static String NOT_GRANTED = "not_granted";
    private final static String DECLINE_PERMISSION = "decline_permission";
    /**
     * Static and shared by every instance: the data types whose read access makes up
     * fitnessOptions, and which fitnessSubscribe subscribes to one by one.
     */
    public static ArrayList<DataType> datatypes = new ArrayList<>();
    public static FitnessOptions fitnessOptions;
    /**
     * Counters for one fitnessSubscribe round. They are reset at its start and compared with
     * datatypes.size() as completions arrive; being static, they are shared across instances.
     */
    private static int fitnessSuccess;
    private static int fitnessProcessed;
    /**
     * Request codes that onActivityResult uses to tell the Google sign-in result from the Fit
     * permission result.
     */
    private static final int RC_SIGN_IN = 60;
    private static final int RC_OAUTH = 70;
    public static final String TAG = "RegonbActivity";

    static {

        // Six data types are listed, so a full subscription round ends after six completion
        // callbacks.
        datatypes.add(DataType.TYPE_ACTIVITY_SEGMENT);
        datatypes.add(DataType.TYPE_STEP_COUNT_DELTA);
        datatypes.add(DataType.TYPE_STEP_COUNT_CADENCE);
        datatypes.add(DataType.TYPE_STEP_COUNT_CUMULATIVE);
        datatypes.add(DataType.TYPE_CYCLING_PEDALING_CADENCE);
        datatypes.add(DataType.TYPE_DISTANCE_DELTA);

        FitnessOptions.Builder builder = FitnessOptions.builder();
        for (int i = 0; i < datatypes.size(); i++) {
            // Only read access is requested for each type.
            builder.addDataType(datatypes.get(i), FitnessOptions.ACCESS_READ);
        }
        fitnessOptions = builder.build();
    }

    /**
     * Refers to this activity; used as the context for package lookups and for starting
     * MainActivity.
     */
    private Activity mContext = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays "-1" if the package lookup fails; otherwise holds the integer versionCode as text.
        String appVersion = "-1";

        try {
            if (mContext != null) {
                appVersion = String.valueOf(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Each value is written in its own edit and committed synchronously.
        sp.edit().putString("app_version", appVersion).commit();
        sp.edit().putString("platform", "android").commit();

        // Missing keys default to "finished" and "false", so a first launch with no stored flow
        // state counts as finished. The user id check below then decides between MainActivity and
        // a fresh onboarding.
        String regonb_status = sp.getString("regonb_status", "finished");
        String regonb_post_segment = sp.getString("regonb_post_segment", "false");

        if (regonb_status.equals("finished") && regonb_post_segment.equals("false")) {
            // With a stored user id the activity forwards to MainActivity, carrying along any deep
            // link data; onCreate still continues below after that call.
            if (Auth.getFirid(mContext) != null) {
                goToMainActivity(false);
            } else {
                // Without a user id the flow keys are removed, so later reads fall back to the
                // defaults above.
                SharedPreferences.Editor editor = sp.edit();
                editor.remove("regonb_status");
                editor.remove("regonb_post_segment");
                editor.commit();
            }
        }

        setContentView(R.layout.activity_login);

        FirebaseApp.initializeApp(this);

        // Procesar el Deeplink (si lo hay)
        if (getIntent() != null && getIntent().getData() != null) {
            Uri deepLink = getIntent().getData();
            String scheme = deepLink.getScheme();
            String host = deepLink.getHost();
            String path = deepLink.getPath();
            String data = deepLink.getQueryParameter("data");
            String dataDecript = Utils.decrypt(Uri.decode(data));

            StringBuilder params = new StringBuilder();
            params.append("\uD83E\uDDEA Adjust Deeplink Info:\n");

            params.append("DeepLink recibido \u2705")
                    .append("\nScheme: ").append(scheme)
                    .append("\nHost: ").append(host)
                    .append("\nPath: ").append(path)
                    .append("\nQuery Params:")
                    .append("\n\u2022 data = ").append(data)
                    .append("\n\u2022 dataDecript = ").append(dataDecript)
                    .append("\n");
            Log.d(TAG, params.toString());

        } else {

            Log.d(TAG, "\uD83E\uDDEA Adjust No se recibi\u00f3 Deeplink (getIntent().getData() == null)");
        }

        // Loads the onboarding page into the fragment container, whichever branch ran above.
        goToWebview("https://php.example/webr/regonb/index.php?lcm=no-cache&hide_toolbar=true&send_user_data=true", false);
    }


    /**
     * Creates a fragment for link, attaches one listener per page request, then replaces whatever
     * fragment sits in R.id.wb_regonb. Each listener closes over this fragment instance, so each
     * answer goes back to the page that asked.
     */
    public void goToWebview(String link, boolean send_user_data) {
        WebViewFragment wbFragment = WebViewFragment.getInstance(link);

        wbFragment.setOnLogin(new OnTaskEndedListener() {
            @Override
            public void onSuccess(Object data) {
                // The page supplies a JSON object with "email" and "password"; if either key is
                // missing, the JSONException is printed and no answer is sent back.
                JSONObject dtJson = (JSONObject) data;
                try {
                    String email = dtJson.getString("email");
                    String password = dtJson.getString("password");

                    FirebaseAuth mAuth = FirebaseAuth.getInstance();
                    mAuth.signInWithEmailAndPassword(email, password)
                            .addOnCompleteListener(RegonbActivity.this, new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    // Builds the reply for the page: "fail" on an unsuccessful
                                    // sign-in, or "success" with the Firebase user id, platform
                                    // "android" and the version code.
                                    String appVersion = "-1";

                                    JSONObject json = new JSONObject();
                                    try {
                                        if (task.isSuccessful()) {
                                            json.put("result", "success");

                                            try {
                                                if (mContext != null) {
                                                    appVersion = String.valueOf(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode);
                                                }
                                            } catch (PackageManager.NameNotFoundException e) {
                                                e.printStackTrace();
                                            }
                                            json.put("firid", task.getResult().getUser().getUid());
                                            json.put("platform", "android");
                                            json.put("app_version", appVersion);
                                        } else {
                                            json.put("result", "fail");
                                        }

                                        // The reply goes back as a JSON string; if building it
                                        // throws, nothing is sent.
                                        wbFragment.onLoginCameBack(json.toString());

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Object err) {

            }
        });

        wbFragment.setOnForgotPassword(new OnTaskEndedListener() {
            @Override
            public void onSuccess(Object data) {
                // The page passes the address as a plain string; the outcome of the reset request
                // is not observed, so the page gets no reply.
                String email = (String) data;

                FirebaseAuth mAuth = FirebaseAuth.getInstance();
                mAuth.sendPasswordResetEmail(email);
            }

            @Override
            public void onError(Object err) {

            }
        });

        wbFragment.setOnProcessRegonbDynamicLink(new OnTaskEndedListener() {
            @Override
            public void onSuccess(Object data) {
                // Processes the launch intent's deep link before telling the page it is done; when
                // there is no link data, the page is told at once.
                if (getIntent().getData() != null) {
                    Utils.processDynamicLink(RegonbActivity.this, getIntent(), new OnTaskEndedListener() {
                        @Override
                        public void onSuccess(Object data) {
                            wbFragment.onRegonbDynamicLinkProcessed();
                        }

                        @Override
                        public void onError(Object err) {

                        }
                    });
                } else {
                    wbFragment.onRegonbDynamicLinkProcessed();
                }
            }

            @Override
            public void onError(Object err) {

            }
        });

        wbFragment.setOnRequestedPermissionStatus(new OnTaskEndedListener() {
            @Override
            public void onSuccess(Object data) {
                // Answers a status query without prompting the user; a permission name that
                // matches none of the three branches gets no answer.
                String status = NOT_GRANTED;

                String permit = (String) data;

                if (permit.equals("notifications")) {
                    // Before Android 13 notifications need no runtime permission, so they are
                    // reported as granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                            status = GRANTED;
                        }

                        wbFragment.onPermissionStatusCameBack(status);
                    } else {
                        wbFragment.onPermissionStatusCameBack(GRANTED);
                    }
                } else if (permit.equals("location")) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        status = GRANTED;
                    }

                    wbFragment.onPermissionStatusCameBack(status);
                } else if (permit.equals("automatic_detection")) {

                    // Automatic detection counts as granted only when a Google account is signed
                    // in and holds the Fit read access in fitnessOptions; device permissions are
                    // not checked here.
                    if (GoogleSignIn.getLastSignedInAccount(RegonbActivity.this) == null || !GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(RegonbActivity.this), fitnessOptions)) {
                        status = NOT_GRANTED;
                    } else {
                        status = GRANTED;
                    }

                    wbFragment.onPermissionStatusCameBack(status);
                }
            }

            @Override
            public void onError(Object err) {

            }
        });

        // Shared sink for permission outcomes. It is replaced each time goToWebview runs, so
        // outcomes go to the most recently created fragment.
        permissionCameFromUser = new OnTaskEndedListener() {
            @Override
            public void onSuccess(Object data) {
                wbFragment.onPermissionCameBackFromUser((String) data);
            }

            @Override
            public void onError(Object err) {

            }
        };

        wbFragment.setOnRequestedPermission(new OnTaskEndedListener() {
            @Override
            public void onSuccess(Object data) {
                String permit = (String) data;

                // Starts a permission prompt whose outcome arrives later through
                // permissionCameFromUser; before Android 13, notifications are answered at once as
                // granted.
                if (permit.equals("notifications")) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    } else {
                        if (permissionCameFromUser != null) {
                            permissionCameFromUser.onSuccess(GRANTED);
                        }
                    }

                } else if (permit.equals("location")) {
                    requestPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
                } else if (permit.equals("automatic_detection")) {
                    // hasPermissions launches the first missing step and returns false. Only when
                    // every step is already satisfied is GRANTED sent here, and no new
                    // subscription is made.
                    if (hasPermissions()) {
                        permissionCameFromUser.onSuccess(GRANTED);
                    }
                }
            }

            @Override
            public void onError(Object err) {

            }
        });

        wbFragment.setOnEndRegonb(new OnTaskEndedListener() {
            @Override
            public void onSuccess(Object data) {
                // Leaves onboarding without forwarding deep link data, because
                // goToMainActivity(true) skips copying it.
                goToMainActivity(true);
            }

            @Override
            public void onError(Object err) {

            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Only links that contain add_to_back_stack=true can be returned to with Back; the link
        // itself names the back stack entry.
        if (link.contains("add_to_back_stack=true")) {
            transaction.addToBackStack(link);
        }
        transaction.replace(R.id.wb_regonb, wbFragment);
        // Allowing state loss lets the swap happen even if it runs after the activity's state was
        // saved.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Set in goToWebview, which onCreate calls, so it exists before any permission flow can start;
     * the permission callbacks below report through it.
     */
    private OnTaskEndedListener permissionCameFromUser;

    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the activity result API requires. On grant it reruns hasPermissions, which moves on to the
     * next missing step; on refusal the page gets DECLINE_PERMISSION. Example: with location
     * granted but no account, granting activity recognition reruns the check, which opens Google
     * sign-in.
     */
    private ActivityResultLauncher<String> automaticDetectionPermissionsLaunch =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    if (hasPermissions()) {
                        permissionCameFromUser.onSuccess(GRANTED);
                    }
                } else {
                    permissionCameFromUser.onSuccess(DECLINE_PERMISSION);
                }
            });

    /**
     * Used for single notification or location prompts; the result maps straight to GRANTED or
     * NOT_GRANTED.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    if (permissionCameFromUser != null) {
                        permissionCameFromUser.onSuccess(GRANTED);
                    }
                } else {
                    if (permissionCameFromUser != null) {
                        permissionCameFromUser.onSuccess(NOT_GRANTED);
                    }
                }
            });

    /**
     * Opens the default Google sign-in screen; its result comes back to onActivityResult under
     * RC_SIGN_IN.
     */
    private void getGoogleAccount() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, gso);
        startActivityForResult(client.getSignInIntent(), RC_SIGN_IN);
    }


    /**
     * Starts one recording subscription per data type and reports once all have completed.
     * Example: with six types, if five tasks succeed and one fails, the sixth completion sees
     * fitnessSuccess 5 against fitnessProcessed 6. Access is then revoked, status "0" is stored
     * and NOT_GRANTED is sent; six successes store "1" and send GRANTED.
     */
    private void fitnessSubscribe() {
        fitnessSuccess = 0;
        fitnessProcessed = 0;

        for (DataType datatype : datatypes) {
            Fitness.getRecordingClient(this, GoogleSignIn.getAccountForExtension(this, fitnessOptions))
                    .subscribe(datatype)
                    .addOnCompleteListener(
                            new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    fitnessProcessed++;

                                    if (task.isSuccessful()) {
                                        fitnessSuccess++;
                                    }

                                    if (fitnessProcessed == datatypes.size()) {

                                        if (fitnessSuccess == fitnessProcessed) {
                                            updateGoogleFitStatus("1");
                                            permissionCameFromUser.onSuccess(GRANTED);
                                        } else {
                                            googleFitDisconnect();
                                            updateGoogleFitStatus("0");
                                            permissionCameFromUser.onSuccess(NOT_GRANTED);
                                        }
                                    }
                                }
                            })
                    .addOnFailureListener(err -> {
                        permissionCameFromUser.onSuccess(NOT_GRANTED);
                        Log.w(TAG, "Error al subscribirse a Google Fit");
                    });
        }
    }

    /**
     * Revokes the Fit access of the signed-in account, using sign-in options that carry the same
     * fitnessOptions extension. On success the server flag is set to "0" and the page is told
     * NOT_GRANTED; a failure is only logged.
     */
    private void googleFitDisconnect() {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder()
                        // Add extension to request Fit API access.
                        .addExtension(fitnessOptions)
                        // Build the signInOptions object.
                        .build();

        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);

        client
                .revokeAccess()
                .addOnSuccessListener(
                        aVoid -> {
                            updateGoogleFitStatus("0"); //mark Google Fit as inactive on the server
                            permissionCameFromUser.onSuccess(NOT_GRANTED);
                        }
                )
                .addOnFailureListener(
                        err -> Log.w(TAG, "Error: " + err.getMessage())
                );
    }

    /**
     * Sends value ("1" active, "0" inactive) through UpdateUser. The local
     * is_automatic_detection_enabled flag is written only after that completes, true exactly when
     * value is "1"; on error the local flag is left unchanged.
     */
    private void updateGoogleFitStatus(String value) {
        UpdateUser.with(this)
                .updateGoogleFitActive(value)
                .send(new UpdateUserListener() {
                    @Override
                    public void OnComplete(UpdateUserResult data) {
                        Log.w(TAG, "Google fit updated");

                        PreferenceManager.getDefaultSharedPreferences(RegonbActivity.this).edit().
                                putBoolean("is_automatic_detection_enabled", value.equals("1")).commit();
                    }

                    @Override
                    public void OnError(int error_code) {
                        Log.w(TAG, "Google fit not updated");
                    }
                });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Drives the Fit setup chain: a successful sign-in moves on to requesting Fit access, and
        // granted Fit access moves on to subscribing. Cancelling either step tells the page
        // NOT_GRANTED; other result codes give no answer.
        switch (requestCode) {
            case RC_SIGN_IN:
                if (resultCode == RESULT_OK) {
                    googleFitConnect();
                } else if (resultCode == RESULT_CANCELED) {
                    permissionCameFromUser.onSuccess(NOT_GRANTED);
                }
                break;
            case RC_OAUTH:
                if (resultCode == RESULT_OK) {
                    fitnessSubscribe();
                } else if (resultCode == RESULT_CANCELED) {
                    permissionCameFromUser.onSuccess(NOT_GRANTED);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Asks for sign-in first when no account exists; otherwise requests the Fit read scopes for
     * that account, answered under RC_OAUTH.
     */
    private void googleFitConnect() {
        if (GoogleSignIn.getLastSignedInAccount(this) == null) {
            getGoogleAccount();
        } else {
            GoogleSignIn.requestPermissions(this, RC_OAUTH, GoogleSignIn.getLastSignedInAccount(this), fitnessOptions);
        }
    }

    /**
     * Checks the automatic-detection prerequisites in order: activity recognition (Android 10 and
     * up), fine location, a Google account, then Fit access. At the first one missing it starts
     * the matching request and returns false, and that request's result resumes the chain through
     * the launcher callback or onActivityResult. Returns true only when nothing had to be
     * requested.
     */
    private boolean hasPermissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                automaticDetectionPermissionsLaunch.launch(Manifest.permission.ACTIVITY_RECOGNITION);
                return false;
            }
        }


        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            automaticDetectionPermissionsLaunch.launch(Manifest.permission.ACCESS_FINE_LOCATION);
            return false;
        } else if (GoogleSignIn.getLastSignedInAccount(this) == null) {
            getGoogleAccount();
            return false;
        } else if (!GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(this), fitnessOptions)) {
            googleFitConnect();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Opens MainActivity and finishes this one. With return_top false, the launch intent's data
     * URI is copied on, so a deep link reaches MainActivity. FLAG_ACTIVITY_CLEAR_TOP removes
     * activities above an existing MainActivity instead of stacking another one.
     */
    private void goToMainActivity(boolean return_top) {
        Intent intent = new Intent(mContext, MainActivity.class);

        if (!return_top) {
            if (getIntent() != null) {
                if (getIntent().getData() != null) {
                    intent.setData(getIntent().getData());
                }
            }
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        mContext.startActivity(intent);

        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
