// Stand-in for Google Fit (not served): records subscriptions and serves, bucketed, the history that has been handed to it.
package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class HistoryClient {
    /** The device's recorded data points. */
    static final List<DataPoint> HISTORY = new ArrayList<>();
    private final GoogleSignInAccount account;

    HistoryClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /** How the device's recordings reach the history. */
    public Task<Void> insertData(DataSet dataSet) {
        // Data is stored with no sign-in or scope check, in one list shared by every account. Fit
        // refuses an insert that the account has not granted write access for.
        synchronized (HISTORY) {
            HISTORY.addAll(dataSet.getDataPoints());
        }
        return Tasks.forResult(null);
    }

    /** One bucket per recorded activity segment in the range, holding each asked aggregate. */
    public Task<DataReadResponse> readData(DataReadRequest request) {
        for (DataType[] pair : request.aggregates) {
            Exception denied = RecordingClient.checkAccess(account, pair[0]);
            if (denied != null) return Tasks.forException(denied);
        }
        List<Bucket> buckets = new ArrayList<>();
        synchronized (HISTORY) {
            for (DataPoint segment : HISTORY) {
                long start = segment.getStartTime(TimeUnit.MILLISECONDS), end = segment.getEndTime(TimeUnit.MILLISECONDS);
                if (segment.getDataType() != DataType.TYPE_ACTIVITY_SEGMENT || start < request.startMillis
                        || end > request.endMillis || end - start < request.minSegmentMillis) continue;
                String activity = segment.getValue(Field.FIELD_ACTIVITY).asActivity();
                List<DataSet> dataSets = new ArrayList<>();
                for (DataType[] pair : request.aggregates) {
                    dataSets.add(aggregate(pair[0], pair[1], segment, start, end, activity));
                }
                buckets.add(new Bucket(activity, start, end, dataSets));
            }
        }
        return Tasks.forResult(new DataReadResponse(buckets));
    }

    private static DataSet aggregate(DataType input, DataType output, DataPoint segment, long start, long end, String activity) {
        List<DataPoint> inside = new ArrayList<>();
        for (DataPoint point : HISTORY) {
            if (point.getDataType() == input && point.getStartTime(TimeUnit.MILLISECONDS) >= start
                    && point.getEndTime(TimeUnit.MILLISECONDS) <= end) inside.add(point);
        }
        List<DataPoint> result = new ArrayList<>();
        if (output == DataType.AGGREGATE_ACTIVITY_SUMMARY) {
            result.add(new DataPoint(output, segment.getOriginalDataSource(), start, end,
                    activity, (int) (end - start), 1));
        } else if (!inside.isEmpty()) {
            Field field = input.getFields().get(0);
            float sum = 0, max = Float.NEGATIVE_INFINITY, min = Float.POSITIVE_INFINITY;
            for (DataPoint point : inside) {
                float value = point.getValue(field).asFloat();
                sum += value;
                max = Math.max(max, value);
                min = Math.min(min, value);
            }
            DataPoint first = inside.get(0);
            result.add(output == DataType.AGGREGATE_SPEED_SUMMARY
                    ? new DataPoint(output, first.getOriginalDataSource(), start, end, sum / inside.size(), max, min)
                    : new DataPoint(output, first.getOriginalDataSource(), start, end, field.isInt() ? (Object) (int) sum : sum));
        }
        return new DataSet(output, result);
    }
}
