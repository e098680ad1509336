/*
 * Owns the back camera and the current frame processor, both guarded by this object's lock. start
 * opens the camera, sets the NV21 preview format and forwards every frame, with the preview size,
 * to whichever processor is set at that moment. stop releases the camera, and release also stops
 * and drops the processor.
 */
package com.talvavio.light.light.domain.vision;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Opens the back camera and hands each NV21 preview frame to the frame processor.
 */
public class CameraSource {
    private Camera camera;
    private BarcodeScanningProcessor frameProcessor;

    public CameraSource(Activity activity, GraphicOverlay graphicOverlay) {
    }

    /**
     * Takes the same lock as the preview callback, so once this returns no frame reaches the old
     * processor, whose scanner is closed here.
     */
    public synchronized void setMachineLearningFrameProcessor(BarcodeScanningProcessor processor) {
        if (frameProcessor != null) frameProcessor.stop();
        frameProcessor = processor;
    }

    synchronized void start(SurfaceHolder holder) throws IOException {
        // A second start while the camera is open does nothing.
        if (camera != null) return;
        camera = Camera.open();
        // Camera.open returns null when the device has no back-facing camera.
        if (camera == null) throw new IOException("Could not find a camera");
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        // Read once; every frame is passed with this size.
        Camera.Size size = camera.getParameters().getPreviewSize();
        camera.setPreviewDisplay(holder);
        camera.setPreviewCallback((data, cam) -> {
            synchronized (CameraSource.this) {
                if (frameProcessor != null) frameProcessor.process(data, size.width, size.height);
            }
        });
        camera.startPreview();
    }

    synchronized void stop() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    public void release() {
        stop();
        setMachineLearningFrameProcessor(null);
    }
}
