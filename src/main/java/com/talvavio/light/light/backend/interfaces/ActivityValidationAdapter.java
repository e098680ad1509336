/*
 * Gives empty implementations of every ActivityValidationListener method, so a caller overrides
 * only the callbacks it needs, and holds the ActivityObject that ValidateActivity's constructor
 * assigns before the request is built.
 */
package com.talvavio.light.light.backend.interfaces;

import android.os.Bundle;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.talvavio.light.light.domain.ActivityObject;
import com.talvavio.light.light.domain.MapPoint;

import java.util.ArrayList;
import java.util.List;

public class ActivityValidationAdapter implements ActivityValidationListener {

    /**
     * Set by ValidateActivity's constructor to the same object that onComplete later updates with
     * acknowledged totals, so subclasses can read it inside callbacks.
     */
    private ActivityObject activityObject;

    public ActivityObject getActivityObject() {
        return activityObject;
    }

    public void setActivityObject(ActivityObject activityObject) {
        this.activityObject = activityObject;
    }

    @Override
    public void onError(String error, int code, int status) {

    }

    @Override
    public void onProbableLinesReceived(ArrayList<Bundle> lines) {

    }

    @Override
    public void onMapPointsUpdated(List<MapPoint> unvalidatedMapPoints, double liights_exp, double liights_coin, double co2) {

    }

    /**
     * ValidateActivity does not call this callback.
     */
    @Override
    public void onLineStopsUpdated(ArrayList<Bundle> selectedLineData, ArrayList<MarkerOptions> timedMarkers, Bundle needStopBundle) {

    }

    @Override
    public void onNeedStop() {

    }

    @Override
    public void onStopAcknowledged(ActivityObject activityObject) {

    }

    @Override
    public void onRouteMapPointsArrived(PolylineOptions mapRoute) {

    }
}
