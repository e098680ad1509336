package com.talvavio.light.light.services;

import android.os.Bundle;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Callbacks that deliver map, position, stop and line updates to the implementer.
 */
public interface ServiceBinder {
    void onPolylineUpdate(int stopIndex, int liightIndex);

    void onGPSUpdate(String gpsLocJSON);

    void onLiightsUpdate(double heading, double latitude, double longitude);

    void onNewMapPoint(double latitude, double longitude, PolylineOptions lightRoute);

    void onInfoScreenUpdated(JSONObject infoscreenData);

    void onStopsDataUpdated(ArrayList<Bundle> stopsData, ArrayList<MarkerOptions> lines);

    void onRouteDataArrived(PolylineOptions lightRoute);

    void onProbableLinesUpdated(ArrayList<Bundle> possibleLines);

    void onNoConnexion();

    /**
     * Carries the whole current state in one call, unlike the incremental callbacks above.
     * historyPolylines is copy-on-write, so it can be iterated while another thread appends.
     */
    void onInitialDataArrived(double heading,
                              double currentTransitAngle,
                              double latitudeValue,
                              double longitudeValue,
                              double currentHeading,
                              long currentBusStopID,
                              CopyOnWriteArrayList<PolylineOptions> historyPolylines,
                              PolylineOptions historyLine,
                              Bundle infoscreenData,
                              ArrayList<Bundle> busStops,
                              ArrayList<Bundle> possibleLines);

}
