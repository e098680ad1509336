/*
 * Callbacks through which ValidateActivity reports the server's reply: updated point ids with
 * totals, probable lines, need-stop and stop acknowledgement, the route polyline, or an error.
 */
package com.talvavio.light.light.backend.interfaces;

import android.os.Bundle;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.talvavio.light.light.domain.ActivityObject;
import com.talvavio.light.light.domain.MapPoint;

import java.util.ArrayList;
import java.util.List;

public interface ActivityValidationListener {

    /**
     * Receives the raw response body with its code and status when the status is not SUCCESS.
     */
    void onError(String error, int code, int status);

    void onProbableLinesReceived(ArrayList<Bundle> lines);

    void onMapPointsUpdated(List<MapPoint> unvalidatedMapPoints, double liights_exp, double liights_coin, double co2);

    void onLineStopsUpdated(ArrayList<Bundle> selectedLineData, ArrayList<MarkerOptions> timedMarkers, Bundle needStopBundle);

    void onNeedStop();

    void onStopAcknowledged(ActivityObject activityObject);

    void onRouteMapPointsArrived(PolylineOptions mapRoute);

}
