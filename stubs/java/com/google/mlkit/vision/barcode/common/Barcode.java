// Stand-in for ML Kit barcode scanning (its decoder is native and cannot load here): decoding is handed to zxing.
package com.google.mlkit.vision.barcode.common;

public class Barcode {
    private final String displayValue;

    public Barcode(String displayValue) {
        this.displayValue = displayValue;
    }

    public String getDisplayValue() {
        return displayValue;
    }
}
