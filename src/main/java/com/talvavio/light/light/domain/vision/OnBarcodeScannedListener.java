/*
 * Results of BarcodeScanningProcessor: the first barcode found, or a failure message for each
 * failed frame.
 */
package com.talvavio.light.light.domain.vision;

import com.google.mlkit.vision.barcode.common.Barcode;

public interface OnBarcodeScannedListener {
    void onBarcodeScanned(Barcode barcode);

    void onFailure(String message);
}
