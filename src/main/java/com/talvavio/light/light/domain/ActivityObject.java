/*
 * Holds one activity as ActivityService builds it: its identity and type, start and end times, the
 * route points appended for each GPS fix, and the totals the server reports back. Fields are plain
 * getters and setters with no checks. ActivityService fills them in order: id, type and start on
 * begin, points while tracking, totals on each validation, and the end time on stop. The object is
 * then stored for EndService.
 */
package com.talvavio.light.light.domain;

import android.os.Bundle;

import com.google.android.gms.maps.model.PolylineOptions;

import java.io.Serializable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One tracked activity and its route points. Two objects with the same id are the same activity.
 * The selected line and its route belong to the running screen and are not stored.
 */
public class ActivityObject implements Serializable {

    /**
     * ActivityService sets it from Utils.randomHexString(16), and every MapPoint id is built from
     * it.
     */
    private String id;
    private String type;
    private String caID;
    /**
     * Start time in epoch milliseconds, taken from the start intent's initial_millis or else the
     * current time; endMillis is set when tracking stops.
     */
    private long millis;
    private long endMillis;
    /**
     * -1 means no line is selected.
     */
    private int lineId = -1;
    /**
     * Java serialization skips transient fields, so a deserialized copy has both of these null.
     */
    private transient Bundle selectedLine;
    private transient PolylineOptions actualRoutePolyline;
    /**
     * 2 asks the server to acknowledge the stop, 3 once it has.
     */
    private int stop;
    /**
     * Final, so getUserRoutePoints always returns this one list and callers add to it directly;
     * copy-on-write means a loop over it sees a snapshot and is not broken by a point added
     * meanwhile.
     */
    private final CopyOnWriteArrayList<MapPoint> userRoutePoints = new CopyOnWriteArrayList<>();
    /**
     * Replaced, not summed, on each validation: liights takes the server's coin value and exp
     * takes its experience value.
     */
    private double liights;
    private double exp;
    private double co2;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCaID() {
        return caID;
    }

    public void setCaID(String caID) {
        this.caID = caID;
    }

    public long getMillis() {
        return millis;
    }

    public void setMillis(long millis) {
        this.millis = millis;
    }

    public long getEndMillis() {
        return endMillis;
    }

    public void setEndMillis(long endMillis) {
        this.endMillis = endMillis;
    }

    public int getLineId() {
        return lineId;
    }

    public Bundle getSelectedLine() {
        return selectedLine;
    }

    public PolylineOptions getActualRoutePolyline() {
        return actualRoutePolyline;
    }

    public void setActualRoutePolyline(PolylineOptions actualRoutePolyline) {
        this.actualRoutePolyline = actualRoutePolyline;
    }

    public int getStop() {
        return stop;
    }

    public void setStop(int stop) {
        this.stop = stop;
    }

    public CopyOnWriteArrayList<MapPoint> getUserRoutePoints() {
        return userRoutePoints;
    }

    public double getLiights() {
        return liights;
    }

    public void setLiights(double liights) {
        this.liights = liights;
    }

    public double getExp() {
        return exp;
    }

    public void setExp(double exp) {
        this.exp = exp;
    }

    public double getCo2() {
        return co2;
    }

    public void setCo2(double co2) {
        this.co2 = co2;
    }

    @Override
    public boolean equals(Object obj) {
        // With a null id this returns false even for the same object, and hashCode below returns
        // 0.
        return obj instanceof ActivityObject && id != null && id.equals(((ActivityObject) obj).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
