// Stand-in for Google Fit (not served): records subscriptions and serves, bucketed, the history that has been handed to it.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataReadRequest {
    public final List<DataType[]> aggregates;
    public final long startMillis, endMillis, minSegmentMillis;

    private DataReadRequest(Builder builder) {
        aggregates = builder.aggregates;
        startMillis = builder.startMillis;
        endMillis = builder.endMillis;
        minSegmentMillis = builder.minSegmentMillis;
    }

    public static final class Builder {
        private final List<DataType[]> aggregates = new ArrayList<>();
        private long startMillis, endMillis, minSegmentMillis;

        public Builder aggregate(DataType input, DataType output) {
            aggregates.add(new DataType[]{input, output});
            return this;
        }

        /**
         * This does nothing here, whereas the real request also reads data kept on the server.
         */
        public Builder enableServerQueries() {
            return this;
        }

        public Builder bucketByActivitySegment(int minDuration, TimeUnit timeUnit) {
            minSegmentMillis = timeUnit.toMillis(minDuration);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit timeUnit) {
            startMillis = timeUnit.toMillis(start);
            endMillis = timeUnit.toMillis(end);
            return this;
        }

        public DataReadRequest build() {
            return new DataReadRequest(this);
        }
    }
}
