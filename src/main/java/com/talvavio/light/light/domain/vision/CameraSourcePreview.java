/*
 * Hosts a SurfaceView and starts the given CameraSource on its holder. The source is remembered so
 * stop can stop the camera, and stop before any start does nothing. An IOException from opening
 * the camera reaches start's caller.
 */
package com.talvavio.light.light.domain.vision;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Shows the camera's preview frames.
 */
public class CameraSourcePreview extends FrameLayout {
    private final SurfaceView surfaceView;
    private CameraSource cameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.cameraSource = cameraSource;
        cameraSource.start(surfaceView.getHolder());
    }

    public void stop() {
        if (cameraSource != null) cameraSource.stop();
    }
}
