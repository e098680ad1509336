/*
 * Callbacks reporting an ended activity's details as strings, or no connection.
 */
package com.talvavio.light.light.services;

public interface EndServiceBinder {
    void onServiceEnded(String activityId, String stopTimestamp, String activityType, String calories, String co2, String km);

    void noConnection();
}
