// Stand-in for Google Maps (play-services-maps), which renders only through Google Play services: keeps what is added to it, draws nothing.
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its markers, polylines and camera; a camera move calls the move-started, move and idle
 * listeners in that order, after it. The visible region is the area around the camera target that a
 * 256-pixel tile per zoom level spans on a 360 x 640 dp screen.
 */
public class GoogleMap {
    public interface OnMyLocationChangeListener { void onMyLocationChange(Location location); }
    public interface OnCameraMoveStartedListener { void onCameraMoveStarted(int reason); }
    public interface OnMyLocationButtonClickListener { boolean onMyLocationButtonClick(); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface OnCameraIdleListener { void onCameraIdle(); }

    public static final int REASON_DEVELOPER_ANIMATION = 3;

    public final List<Marker> markers = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    /**
     * Nothing in this stub calls the location, button or marker-click listeners, while the real
     * map calls them on location fixes and taps.
     */
    public OnMyLocationChangeListener myLocationChangeListener;
    public OnCameraMoveStartedListener cameraMoveStartedListener;
    public OnMyLocationButtonClickListener myLocationButtonClickListener;
    public OnMarkerClickListener markerClickListener;
    public OnCameraMoveListener cameraMoveListener;
    public OnCameraIdleListener cameraIdleListener;

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        move(update, REASON_DEVELOPER_ANIMATION);
    }

    /**
     * Jumps at once like moveCamera, where the real map animates over time and calls the move
     * listener many times.
     */
    public void animateCamera(CameraUpdate update) {
        move(update, REASON_DEVELOPER_ANIMATION);
    }

    /**
     * A camera move with the given reason (1 when the user drags the map): the camera
     * is there at once, its listeners are called afterwards on the main thread.
     */
    public void move(CameraUpdate update, int reason) {
        camera = update.position;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cameraMoveStartedListener != null) cameraMoveStartedListener.onCameraMoveStarted(reason);
            if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    /** There is no location layer to draw. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public Projection getProjection() {
        double latSpan = 640 * 360.0 / (256 * Math.pow(2, camera.zoom)) / 2;
        double lngSpan = 360 * 360.0 / (256 * Math.pow(2, camera.zoom)) / 2;
        LatLng target = camera.target;
        return new Projection(new VisibleRegion(new LatLngBounds(
                new LatLng(target.latitude - latSpan / 2, target.longitude - lngSpan / 2),
                new LatLng(target.latitude + latSpan / 2, target.longitude + lngSpan / 2))));
    }
}
