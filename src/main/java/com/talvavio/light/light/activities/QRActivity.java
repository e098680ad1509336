/*
 * Shows a camera preview, runs the frames through a barcode-scanning processor and finishes with
 * the first result. createCameraSource builds the camera and attaches the processor once, in
 * onCreate. onResume starts the preview, onPause stops it and onDestroy releases the camera. A
 * scan and a scanner failure both finish with RESULT_OK and a string under "qr_string", while the
 * cancel label finishes with RESULT_CANCELED and no data.
 */
package com.talvavio.light.light.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.talvavio.light.light.R;
import com.talvavio.light.light.Utils;
import com.talvavio.light.light.domain.vision.BarcodeScanningProcessor;
import com.talvavio.light.light.domain.vision.CameraSource;
import com.talvavio.light.light.domain.vision.CameraSourcePreview;
import com.talvavio.light.light.domain.vision.GraphicOverlay;
import com.talvavio.light.light.domain.vision.OnBarcodeScannedListener;

import java.io.IOException;

public class QRActivity extends AppCompatActivity {

    public static final String SECRET_STRING = "YOUR_SECRET_STRING";
    public static final String TAG = "mytagqr";
    private CameraSource cameraSource = null;
    private CameraSourcePreview preview;
    private GraphicOverlay graphicOverlay;
    private TextView tvCancel;
    private Handler handler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.wtf("liight TAG", "onCreate");

        setContentView(R.layout.activity_qr);

        // Get reference of widgets from XML layout
        preview = findViewById(R.id.firePreview);

        tvCancel = findViewById(R.id.tv_cancel);
        // Cancelling returns RESULT_CANCELED with no intent, so in that case the caller gets no
        // "qr_string" extra.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }

                setResult(RESULT_CANCELED);
                finish();
            }
        });
        graphicOverlay = findViewById(R.id.fireFaceOverlay);

        createCameraSource();

    }

    /**
     * Reuses a camera source kept from an earlier call and only replaces its frame processor; the
     * listener handed to the processor is what ends the activity.
     */
    private void createCameraSource() {

        // If there's no existing cameraSource, create one.
        if (cameraSource == null) {
            cameraSource = new CameraSource(this, graphicOverlay);
        }
        Log.i(TAG, "Using Barcode Detector Processor");
        cameraSource.setMachineLearningFrameProcessor(
                BarcodeScanningProcessor.getInstanceWithListener(new OnBarcodeScannedListener() {

                    @Override
                    public void onBarcodeScanned(Barcode barcode) {
                        Log.wtf("mytag", "barcode scanned");

                        Utils.vibrate(QRActivity.this, 500);

                        if (handler != null) {
                            handler.removeCallbacksAndMessages(null);
                        }

                        Intent intent = new Intent();
                        intent.putExtra("qr_string", barcode.getDisplayValue());
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onFailure(String msg) {
                        FirebaseCrashlytics.getInstance().recordException(new Exception(msg));
                        if (handler != null) {
                            handler.removeCallbacksAndMessages(null);
                        }

                        Intent intent = new Intent();
                        intent.putExtra("qr_string", "error_barcode");
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }));
    }

    /**
     * Starts or restarts the camera source, if it exists.
     */
    private void startCameraSource() {
        // Called from onResume; skipped entirely when no camera source exists.
        if (cameraSource != null) {
            try {
                if (preview == null) {
                    Log.wtf("liight TAG", "resume: Preview is null");
                }
                if (graphicOverlay == null) {
                    Log.wtf("liight TAG", "resume: graphOverlay is null");
                }
                preview.start(cameraSource, graphicOverlay);
                Log.d(TAG, "Camera started");
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                // After a failed start the camera is released and dropped, and only onCreate
                // creates one, so later onResume calls start nothing until the activity is created
                // again.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.wtf("liight TAG", "onResume");
        startCameraSource();
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Stops the preview but keeps cameraSource, so the next onResume can restart it; only
        // onDestroy releases it.
        preview.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cameraSource != null) {
            cameraSource.release();
        }
    }
}
