package com.talvavio.light.light.backend.interfaces;

import com.talvavio.light.light.domain.MapInfoPoint;

import java.util.ArrayList;

public interface OnMapDataArrived {
    /**
     * The two flags tell whether the points came from the cache and whether that cache had
     * expired.
     */
    void onComplete(ArrayList<MapInfoPoint> mapPoints, boolean cachedExpired, boolean fromCache);
    void onError(String error, int code, int errorCode);
}
