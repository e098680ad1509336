/*
 * A location listener MainActivity can register and later remove. Each instance gets a random UUID
 * as its id, and equals compares only ids, so listeners sharing an id count as the same listener.
 * Both callbacks are empty here.
 */
package com.talvavio.light.light.domain;

import android.app.Activity;
import android.location.Location;

import com.talvavio.light.light.activities.MainActivity;
import com.talvavio.light.light.backend.interfaces.ILocationListener;

import java.util.UUID;

public class LocationListener implements ILocationListener {

    public static final String PURPOSE_ANY = "PURPOSE_ANY";

    public static final String ERROR_PERMISSION_DENIED = "ERROR_PERMISSION_DENIED";

    //allows multiple locationlisteners of the same class
    private String Id;

    private String purpose = PURPOSE_ANY;
    /**
     * Defaults to false, so a last known location is not accepted unless
     * setAllowLastLocation(true) is called.
     */
    private boolean allowLastLocation = false;

    private MainActivity activity;



    public LocationListener() {
        Id = UUID.randomUUID().toString();
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    @Override
    /**
     * Checks equality on the id.
     */
    public boolean equals(Object obj) {
        return (obj instanceof LocationListener && ((LocationListener) obj).getId().equals(this.Id));
    }

    public void onLocationChanged(Location location) {

    }

    @Override
    public void onError(String error) {
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    public void remove() {
        // Removal goes through the activity given to setActivity; with none set, nothing happens.
        if (activity != null) activity.removeLocationListener(this);
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public boolean allowsLastLocation() {
        return allowLastLocation;
    }

    public void setAllowLastLocation(boolean allowLastLocation) {
        this.allowLastLocation = allowLastLocation;
    }
}
