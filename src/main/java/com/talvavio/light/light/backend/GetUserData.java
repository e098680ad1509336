/*
 * Fetches the user's data from get_data and forwards the raw response body to an optional
 * listener. The constructor sets the URI and the object's own listener, so send only stores the
 * callback and executes.
 */
package com.talvavio.light.light.backend;

import android.content.Context;
import android.net.Uri;

import com.talvavio.light.light.backend.interfaces.OnTaskCompletedListener;

public class GetUserData extends MyServerClass implements OnTaskCompletedListener {

    private Context mContext;
    private OnTaskCompletedListener mCallback;

    public GetUserData(Context context) {
        super(context);
        this.mContext = context;
        setUp();
    }

    public static GetUserData with(Context context) {
        return new GetUserData(context);
    }

    private void setUp() {
        setUri(Uri.parse(getNodeHost() + "/api/user/get_data?").buildUpon());
        setListener(this);
    }

    public void send(OnTaskCompletedListener callback) {
        mCallback = callback;
        send();
    }

    /**
     * Without a callback the request still runs, but its result is discarded.
     */
    public void send() {
        execute();
    }


    @Override
    public void onComplete(String result, int responseCode, int customResponseCode) {
        // Failures are silent: the callback fires only on success, with both codes forced to SUCCESS.
        if (customResponseCode == SUCCESS && mCallback != null)
            mCallback.onComplete(result, SUCCESS, SUCCESS);
    }
}
