// Stand-in for Google Maps (play-services-maps), which renders only through Google Play services: keeps what is added to it, draws nothing.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public final class Polyline {
    private final GoogleMap map;
    private final List<LatLng> points;
    private int color;

    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        // Shares the options' list, while the real polyline copies the points when it is added.
        this.points = options.getPoints();
        this.color = options.getColor();
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void remove() {
        map.polylines.remove(this);
    }
}
