/*
 * Shows the figures of the running activity: distance, time, experience, coins, CO2 and a GPS
 * text. They arrive as strings in a Bundle through loadData, which may be called before the view
 * exists. The bundle is kept and applied in onCreateView, and then the owning ActivityFragment is
 * asked to refresh. Labels come from preferences with fixed fallbacks, and several text colours
 * change when the "client" preference equals "once".
 */
package com.talvavio.light.light.fragments;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.talvavio.light.light.R;
import com.talvavio.light.light.services.ActivityService;

public class ActivityInfoFragment extends Fragment {

    private View myView;
    private ActivityFragment activityFragment;
    private TextView tvDistance, tvExp, tvLiights, tvCO2, tvTime, tvGPS;
    private View sendOneTimeServer;
    private Bundle info;
    private long timeIn;

    public ActivityInfoFragment() {

    }

    /**
     * Sets the owning fragment that onCreateView asks to refresh.
     */
    public static ActivityInfoFragment getInstance(ActivityFragment activityFragment) {
        ActivityInfoFragment activityInfoFragment = new ActivityInfoFragment();
        activityInfoFragment.setActivityFragment(activityFragment);
        return activityInfoFragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        myView = inflater.inflate(R.layout.fragment_activity_info, container, false);

        tvDistance = myView.findViewById(R.id.tv_distance);
        tvExp = myView.findViewById(R.id.tv_liights_exp);
        tvLiights = myView.findViewById(R.id.tv_liights_coin);
        tvCO2 = myView.findViewById(R.id.tv_co2);

        ////////////////////////////////////
        // Texts from preferences and client colours
        ////////////////////////////////////
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext()
                .getApplicationContext());
        String runningActivityDistanceTextFromServer = sp.getString("t" +
                ".tv_running_activity_distance_text", "Distancia");
        String runningActivityTimeTextFromServer = sp.getString("t" +
                ".tv_running_activity_time_text", "Tiempo");

        ((TextView) myView.findViewById(R.id.tv_running_activity_distance_text)).setText(runningActivityDistanceTextFromServer);
        ((TextView) myView.findViewById(R.id.tv_running_activity_time_text)).setText(runningActivityTimeTextFromServer);

        // The fallback "null" means a missing preference never matches.
        if (sp.getString("client", "null").equals("once")) {
            tvExp.setTextColor(Color.parseColor("#685003"));
            tvLiights.setTextColor(Color.parseColor("#1E5294"));
            tvCO2.setTextColor(Color.parseColor("#0E6225"));
            ((TextView) myView.findViewById(R.id.tv_activity_type)).setTextColor(
                    Color.parseColor("#1E5294"));
        }

        tvTime = myView.findViewById(R.id.tv_time);
        tvGPS = myView.findViewById(R.id.tv_gps);

        sendOneTimeServer = myView.findViewById(R.id.send_one_time_server);
        // The send button exists only when this static flag is on. A click only raises
        // ActivityService.CAN_SEND_ONE_TIME_SERVER; nothing in this class acts on it.
        if (ActivityService.ACTIVATE_ONE_TIME_SERVER_COMM) {
            sendOneTimeServer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityService.CAN_SEND_ONE_TIME_SERVER = true;
                }
            });
        } else {
            sendOneTimeServer.setVisibility(View.GONE);
        }

        // Applies any bundle stored by an earlier loadData call made before the view existed.
        loadData(info);
        if (activityFragment != null) {
            activityFragment.updateUIInfo();
        }

        return myView;
    }

    /**
     * Can be called at any time. The activity name always comes from
     * ActivityService.ACTIVITY_NAME, and the text views are filled only once the view exists.
     */
    public void loadData(Bundle info) {
        if (myView != null) {
            ((TextView) myView.findViewById(R.id.tv_activity_type)).setText(
                    ActivityService.ACTIVITY_NAME);
        }
        // A null bundle leaves the stored one as it was; the fields then show their fallbacks,
        // "..." for most values and empty for GPS.
        if (info == null) {
            info = new Bundle();
        } else {
            this.info = info;
        }
        if (myView != null) {
            tvDistance.setText(info.getString("distance", "..."));
            tvTime.setText(info.getString("time", "..."));
            tvExp.setText(info.getString("exp", "..."));
            // Content descriptions repeat the value with a unit and use "0" as their fallback
            // instead of "...".
            tvExp.setContentDescription(info.getString("exp", "0") + " rayitos");
            tvCO2.setText(info.getString("co2", "..."));
            tvCO2.setContentDescription(info.getString("co2", "0 gramos") + " de CO2 reducido");
            tvLiights.setText(info.getString("liights", "..."));
            tvLiights.setContentDescription(info.getString("liights", "0") + " liights");
            tvGPS.setText(info.getString("gps", ""));
        }
    }

    public ActivityFragment getActivityFragment() {
        return activityFragment;
    }

    public void setActivityFragment(ActivityFragment activityFragment) {
        this.activityFragment = activityFragment;
    }


}
