/*
 * Feeds frames to ML Kit one at a time and stops forwarding results after the first barcode.
 * CameraSource calls process for every preview frame, and the busy flag drops frames while one is
 * being decoded. CameraSource calls stop to close the scanner when it swaps or releases the
 * processor.
 */
package com.talvavio.light.light.domain.vision;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

/**
 * Decodes camera frames with ML Kit's barcode scanner, one frame at a time, and reports the first
 * code found once.
 */
public class BarcodeScanningProcessor {
    private final BarcodeScanner scanner = BarcodeScanning.getClient();
    private final OnBarcodeScannedListener listener;
    /**
     * Cleared in both result callbacks; frames arriving while it is set are dropped, not queued.
     */
    private boolean busy = false;
    /**
     * Never reset, so one instance reports at most one barcode; scanning again needs a new
     * instance.
     */
    private boolean found = false;

    private BarcodeScanningProcessor(OnBarcodeScannedListener listener) {
        this.listener = listener;
    }

    public static BarcodeScanningProcessor getInstanceWithListener(OnBarcodeScannedListener listener) {
        return new BarcodeScanningProcessor(listener);
    }

    /**
     * Frames are passed with rotation 0.
     */
    void process(byte[] nv21, int width, int height) {
        if (busy || found) return;
        busy = true;
        scanner.process(InputImage.fromByteArray(nv21, width, height, 0, InputImage.IMAGE_FORMAT_NV21))
                .addOnSuccessListener(barcodes -> {
                    busy = false;
                    if (!barcodes.isEmpty() && !found) {
                        found = true;
                        listener.onBarcodeScanned(barcodes.get(0));
                    }
                })
                .addOnFailureListener(e -> {
                    // Every failed frame calls onFailure, so the listener can hear it many times.
                    busy = false;
                    listener.onFailure(e.getMessage());
                });
    }

    void stop() {
        scanner.close();
    }
}
