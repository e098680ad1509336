/*
 * Callback pair for receiving a new device location or an error message.
 */
package com.talvavio.light.light.backend.interfaces;

import android.location.Location;

public interface ILocationListener {

    void onLocationChanged(Location location);
    void onError(String message);

}
