// Stand-in for Google Fit (not served): records subscriptions and serves, bucketed, the history that has been handed to it.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class DataPoint {
    private final DataType dataType;
    private final DataSource source;
    private final long startMillis, endMillis;
    private final Object[] values;

    /** The values follow the order of the data type's fields. */
    public DataPoint(DataType dataType, DataSource source, long startMillis, long endMillis, Object... values) {
        this.dataType = dataType;
        this.source = source;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.values = values;
    }

    public DataType getDataType() {
        return dataType;
    }

    public DataSource getOriginalDataSource() {
        return source;
    }

    public Value getValue(Field field) {
        return new Value(values[dataType.getFields().indexOf(field)]);
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }
}
