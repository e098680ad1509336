/*
 * Reports a loaded location, or on timeout hands over a fallback location instead.
 */
package com.talvavio.light.light.backend.interfaces;

import android.location.Location;

public interface OnLocationUpdateListener {

    void onLocationLoad(Location location);

    void onLocationTimeOut(Location fallbackLocation);

}
