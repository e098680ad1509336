package com.talvavio.light.light.backend.interfaces;

import com.talvavio.light.light.domain.MapInfoPoint;

import java.util.ArrayList;

public interface OnMapDataArrived {
    /**
     * The two flags tell whether the waiting-times (favourite stops) and map-filter buttons show.
     */
    void onComplete(ArrayList<MapInfoPoint> mapPoints, boolean showsWaitingTimes, boolean showMapFilter);
    void onError(String error, int code, int errorCode);
}
