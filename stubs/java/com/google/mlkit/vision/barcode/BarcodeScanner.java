// Stand-in for ML Kit barcode scanning (its decoder is native and cannot load here): decoding is handed to zxing.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.MultiFormatReader;

import java.util.ArrayList;
import java.util.List;

public final class BarcodeScanner {
    /** Finds the codes in the image: an empty list when there is none, a failure when decoding breaks. */
    public Task<List<Barcode>> process(InputImage image) {
        List<Barcode> barcodes = new ArrayList<>();
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getLuminance(), image.getWidth(),
                    image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
            // Finds at most one code per frame, where ML Kit returns every code it finds.
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            // Only the text is kept, with no format or bounding box.
            barcodes.add(new Barcode(result.getText()));
        } catch (NotFoundException e) {
            // no code in this frame
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(barcodes);
    }

    public void close() {
    }
}
