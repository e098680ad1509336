// Stand-in for Google Fit (not served): records subscriptions and serves, bucketed, the history that has been handed to it.
package com.google.android.gms.fitness.data;

public final class Value {
    private final Object value;

    Value(Object value) {
        this.value = value;
    }

    public int asInt() {
        return ((Number) value).intValue();
    }

    public float asFloat() {
        return ((Number) value).floatValue();
    }

    /**
     * Activities are stored by name here, while real Fit stores an int code and maps it to the
     * name.
     */
    public String asActivity() {
        return (String) value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
