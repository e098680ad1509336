/*
 * Called with a single map info point once its marker can be drawn.
 */
package com.talvavio.light.light.backend.interfaces;

import com.talvavio.light.light.domain.MapInfoPoint;

public interface OnMarkerReadyToDrawListener {

    void onReady(MapInfoPoint marker);

}
