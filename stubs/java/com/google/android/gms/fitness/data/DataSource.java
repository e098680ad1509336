// Stand-in for Google Fit (not served): records subscriptions and serves, bucketed, the history that has been handed to it.
package com.google.android.gms.fitness.data;

public final class DataSource {
    private final DataType dataType;
    private final Device device;

    public DataSource(DataType dataType, Device device) {
        this.dataType = dataType;
        this.device = device;
    }

    public DataType getDataType() {
        return dataType;
    }

    public Device getDevice() {
        return device;
    }
}
