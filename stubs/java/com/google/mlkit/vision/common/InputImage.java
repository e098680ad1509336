// Stand-in for ML Kit barcode scanning (its decoder is native and cannot load here): decoding is handed to zxing.
package com.google.mlkit.vision.common;

public final class InputImage {
    public static final int IMAGE_FORMAT_NV21 = 17;
    final byte[] data;
    final int width, height;

    private InputImage(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    /**
     * Ignores rotation and format, which ML Kit uses when scanning.
     */
    public static InputImage fromByteArray(byte[] byteArray, int width, int height, int rotationDegrees, int format) {
        return new InputImage(byteArray, width, height);
    }

    /** The luminance plane: the first width x height bytes of an NV21 frame. */
    public byte[] getLuminance() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
