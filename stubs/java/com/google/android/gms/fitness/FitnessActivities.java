// Stand-in for Google Fit (not served): records subscriptions and serves, bucketed, the history that has been handed to it.
package com.google.android.gms.fitness;

public final class FitnessActivities {
    public static final String STILL = "still";
    public static final String IN_VEHICLE = "in_vehicle";
    public static final String UNKNOWN = "unknown";
    public static final String WALKING = "walking";
    public static final String BIKING = "biking";
}
