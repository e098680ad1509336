// Stand-in for ML Kit barcode scanning (its decoder is native and cannot load here): decoding is handed to zxing.
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {
    public static BarcodeScanner getClient() {
        return new BarcodeScanner();
    }
}
