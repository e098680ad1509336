// Stand-in for Google Fit (not served): records subscriptions and serves, bucketed, the history that has been handed to it.
package com.google.android.gms.fitness.data;

/**
 * Fields are shared constants matched by identity, since equals is not overridden; each holds a
 * name and an int flag.
 */
public final class Field {
    public static final Field FIELD_ACTIVITY = new Field("activity", false);
    public static final Field FIELD_STEPS = new Field("steps", true);
    public static final Field FIELD_RPM = new Field("rpm", false);
    public static final Field FIELD_DISTANCE = new Field("distance", false);
    public static final Field FIELD_DURATION = new Field("duration", true);
    public static final Field FIELD_NUM_SEGMENTS = new Field("num_segments", true);
    public static final Field FIELD_SPEED = new Field("speed", false);
    public static final Field FIELD_AVERAGE = new Field("average", false);
    public static final Field FIELD_MAX = new Field("max", false);
    public static final Field FIELD_MIN = new Field("min", false);

    private final String name;
    private final boolean isInt;

    private Field(String name, boolean isInt) {
        this.name = name;
        this.isInt = isInt;
    }

    public String getName() {
        return name;
    }

    public boolean isInt() {
        return isInt;
    }
}
