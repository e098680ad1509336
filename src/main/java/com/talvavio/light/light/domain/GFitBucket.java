/*
 * Mutable record of one activity bucket: its time span, step count, distance, move minutes,
 * activity type, duration and device. Callers fill it through setters, then call toJSON to turn it
 * into a JSONObject with snake_case keys. No field is validated or checked against another, so a
 * consistent start and end time is left to the caller.
 */
package com.talvavio.light.light.domain;

import org.json.JSONException;
import org.json.JSONObject;

public class GFitBucket {

    private String id;
    private long startTime;
    private long endTime;
    private int stepsNum;
    private double distance;
    private double moveMinutes;
    private String activityType;
    private int durationSeconds;
    private String device;

    /**
     * Device defaults to the four-character text "null", not a Java null, so toJSON writes that
     * text when no device was set. The numeric counters start at zero, while id and activityType
     * stay null.
     */
    public GFitBucket(){
        device = "null";
        stepsNum = 0;
        distance = 0;
        moveMinutes = 0;
        durationSeconds = 0;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getStepsNum() {
        return stepsNum;
    }

    public void setStepsNum(int stepsNum) {
        this.stepsNum = stepsNum;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getMoveMinutes() {
        return moveMinutes;
    }

    public void setMoveMinutes(double moveMinutes) {
        this.moveMinutes = moveMinutes;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public void setDurationSeconds(int durationSeconds) {
        this.durationSeconds = durationSeconds;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    /**
     * Builds a new JSONObject on every call from the current field values, so later setter calls
     * do not change objects already returned.
     */
    public JSONObject toJSON(){
        JSONObject j = new JSONObject();
        try{
            j.put("id", this.id);
            j.put("activity_type", this.activityType);
            j.put("start_millis", this.startTime);
            j.put("end_millis", this.endTime);
            j.put("steps_num", this.stepsNum);
            // Rounds distance to two decimals, for example 3.14159 * 100 = 314.159, rounded to
            // 314, then / 100.0 gives 3.14. The double divisor keeps the fraction, where an
            // integer divisor would truncate.
            j.put("distance", Math.round(this.distance * 100) / 100.0D);
            j.put("move_minutes", this.moveMinutes);
            j.put("duration_seconds", this.durationSeconds);
            j.put("device", this.device);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return j;
    }
}
