/*
 * Builds a request to a fixed update_user.php URL by adding one query parameter per field the
 * caller wants changed, then sends it. Each update method appends to the shared Uri.Builder and
 * returns this, so calls chain, for example with(ctx).updateName("A").updateEmail("b").send().
 * send hands the builder to the base class, registers this object as listener and executes.
 * onComplete turns the outcome into either an error code or a parsed UpdateUserResult for the
 * caller's UpdateUserListener.
 */
package com.talvavio.light.light.backend;

import android.content.Context;
import android.net.Uri;

import com.talvavio.light.light.backend.interfaces.OnTaskCompletedListener;
import com.talvavio.light.light.backend.interfaces.UpdateUserListener;
import com.talvavio.light.light.domain.UpdateUserResult;

public class UpdateUser extends MyServerClass implements OnTaskCompletedListener {
    private UpdateUserListener mCallback;
    private Uri.Builder builder;
    private Context mContext;
    public static final String BIKE = "bike",BUS = "bus", OTHER = "other",RAILROAD = "railroad",WALK = "walk",RECYCLE = "recycle",CHALLENGE = "challenge",REMOVE = "remove",CAR_SHARE = "car_share";


    public UpdateUser(Context context) {
        super(context);
        this.mContext = context;
        // The builder is created once per instance, and every update call adds to this same query.
        builder = Uri.parse("https://php.backend.example/api/v2/app/update_user.php?").buildUpon();
    }

    public static UpdateUser with(Context context) {
        return new UpdateUser(context);
    }

    /**
     * Field updates have to be chained before send, because send passes the builder to setUri and
     * then executes.
     */
    public void send(UpdateUserListener listener) {
        mCallback = listener;
        super.setUri(builder);
        setListener(this);
        execute();
    }

    /**
     * Sends with an empty listener, so both the result and any error are dropped.
     */
    public void send() {
        send(new UpdateUserListener() {
            @Override
            public void OnError(int errorType) {

            }

            @Override
            public void OnComplete(UpdateUserResult result) {

            }
        });
    }


    public UpdateUser updateUsername(String username) {
        // appendQueryParameter adds to the query and never replaces, so calling updateUsername
        // twice sends username twice.
        builder.appendQueryParameter("username", username);
        return this;
    }

    public UpdateUser updateAmbassadorCode(String ambassadorCode) {
        builder.appendQueryParameter("ambassador_code", ambassadorCode);
        return this;
    }

    public UpdateUser updateGoogleFitActive(String active) {
        builder.appendQueryParameter("google_fit_active", active);
        return this;
    }

    public UpdateUser updateGoogleFitLastTime(String time) {
        builder.appendQueryParameter("google_fit_last_time", time);
        return this;
    }

    public UpdateUser confirmAcceptedTerms() {
        builder.appendQueryParameter("terms", "accepted");
        return this;
    }

    public UpdateUser updateProfilePicture(String url) {
        builder.appendQueryParameter("profile_picture_url", url);
        return this;
    }


    public UpdateUser updateEmail(String email) {
        builder.appendQueryParameter("email", email);
        return this;
    }

    public UpdateUser updateName(String name) {
        builder.appendQueryParameter("name", name);
        return this;
    }

    public UpdateUser updateSecondName(String secondName) {
        builder.appendQueryParameter("second_name", secondName);
        return this;
    }


    @Override
    public void onComplete(String response, int responseCode, int customResponseCode) {

        if (mCallback != null) {
            if (customResponseCode != SUCCESS) {
                // The listener receives the HTTP responseCode, not the custom code that marked the
                // failure.
                mCallback.OnError(responseCode);
            } else {
                // The raw response string is parsed into an UpdateUserResult before it reaches the
                // listener.
                mCallback.OnComplete(UpdateUserResult.getResultFromJSONString(response));
            }

        }


    }
}
