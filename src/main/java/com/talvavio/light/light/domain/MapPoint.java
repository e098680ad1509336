/*
 * Stores one route point as plain fields with getters and setters. ActivityService fills each
 * point from an Android Location and later sets validated to 1 when the server's answer names the
 * point's id.
 */
package com.talvavio.light.light.domain;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * One GPS fix of an activity's route. validated is -1 until the server has validated the point.
 */
public class MapPoint implements Serializable {

    /**
     * Built by ActivityService as the activity id, an underscore and the index, so index 3 gives
     * "<activity id>_3".
     */
    private String id;
    private double latitude;
    private double longitude;
    private long time;
    /**
     * Position in the route list; the segment ending at this point has index - 1, and point 0 has
     * none.
     */
    private int index;
    /**
     * km/h
     */
    private double speed;
    /**
     * Metres from the previous point.
     */
    private double distanceDelta;
    /**
     * Filled from Location.getAccuracy, in metres.
     */
    private double precision;
    private String detectedActivities = "[]";
    private int validated = -1;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Coordinates are stored as two doubles, and a new LatLng is built on every call.
     */
    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    public void setLatLng(LatLng latLng) {
        latitude = latLng.latitude;
        longitude = latLng.longitude;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public double getDistanceDelta() {
        return distanceDelta;
    }

    public void setDistanceDelta(double distanceDelta) {
        this.distanceDelta = distanceDelta;
    }

    public double getPrecision() {
        return precision;
    }

    public void setPrecision(double precision) {
        this.precision = precision;
    }

    public String getDetectedActivities() {
        return detectedActivities;
    }

    public int getValidated() {
        return validated;
    }

    public void setValidated(int validated) {
        this.validated = validated;
    }
}
