/*
 * Receives the full list of map marker options once they are built.
 */
package com.talvavio.light.light.backend.interfaces;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public interface OnMarkersBuilt {

    void onComplete(ArrayList<MarkerOptions> markers);
}
