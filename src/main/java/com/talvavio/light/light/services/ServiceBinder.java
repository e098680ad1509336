/*
 * Declares the callbacks an implementer receives: map segment additions and polyline recolouring,
 * GPS text, liights, exp and CO2 values, info-screen JSON, stops with their map markers, route and
 * probable-line data, and a no-connection signal. onInitialDataArrived delivers the whole current
 * state in one call. Map geometry travels as Google Maps PolylineOptions and MarkerOptions, and
 * other records as Android Bundles.
 */
package com.talvavio.light.light.services;

import android.os.Bundle;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public interface ServiceBinder {
    void onPolylineUpdate(int polylineIndex, int color);

    void onGPSUpdate(String gpsUpdate);

    void onLiightsUpdate(double exp, double liights, double co2);

    void onNewMapPoint(double distance, double speed, PolylineOptions segment);

    void onInfoScreenUpdated(JSONObject infoscreenData);

    void onStopsDataUpdated(ArrayList<Bundle> stops, ArrayList<MarkerOptions> markerOptions);

    void onRouteDataArrived(PolylineOptions routeOptions);

    void onProbableLinesUpdated(ArrayList<Bundle> possibleLines);

    void onNoConnexion();

    /**
     * Carries the whole current state in one call, unlike the incremental callbacks above.
     * segments is copy-on-write, so it can be iterated while another thread appends.
     */
    void onInitialDataArrived(double initialLiights,
                              double initialExp,
                              double initialCO2,
                              double initialDistance,
                              double initialSpeed,
                              long millis,
                              CopyOnWriteArrayList<PolylineOptions> segments,
                              PolylineOptions routeOptions,
                              Bundle lastPoint,
                              ArrayList<Bundle> stopPoints,
                              ArrayList<Bundle> probableLines);

}
