/*
 * Tests the web page's device features: QR scanning through QRActivity, the photo file input and
 * audio recording. profilePage opens the profile tab, keeps that fragment so lastJs can read the
 * script the app ran on it, and returns its "LiightClient" bridge. The QR test reaches
 * QRActivity's camera through reflection, feeds it built preview frames, and hands the activity
 * result back to the main screen by hand, as Robolectric does not route it.
 */
package com.talvavio.light.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talvavio.light.light.activities.QRActivity;
import com.talvavio.light.light.fragments.WebViewFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * QR scan and audio, from a web screen of the main screen.
 */
public class DeviceTest extends AppTest {

    private Fragment page;

    private WebViewFragment.WBIMain profilePage() {
        openMain(new Intent());
        main.selectTab("profile");
        // Lets the tab switch finish before the shown fragment is read.
        idleUntil(() -> false, 200);
        page = shown();
        return bridge(page, "LiightClient");
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared in the owner's own class, so an inherited
        // field throws NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** An NV21 camera frame of the preview size showing a QR code of the text. */
    private static byte[] frameWithQr(Camera camera, String text) throws Exception {
        // The QR code is encoded at the full preview size, so it fills the frame the decoder
        // reads.
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 holds a full-size luma plane followed by interleaved chroma at quarter size. A
        // 640x480 preview, for example, needs 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, so the frame has no colour and only the luma written below
        // matters.
        java.util.Arrays.fill(frame, (byte) 128);
        // Dark modules become luma 0 and light ones 255, row by row, from the matrix read at (x,
        // y).
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                frame[y * size.width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
        return frame;
    }

    @Test
    public void aScannedQrCodeReachesThePage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        WebViewFragment.WBIMain client = profilePage();
        client.scanQR();
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(QRActivity.class.getName(), scan.getComponent().getClassName());

        // setup runs the activity through to resumed, which starts its camera.
        ActivityController<QRActivity> qr = Robolectric.buildActivity(QRActivity.class, scan).setup();
        // The camera sits two levels down: the activity's cameraSource field, then that object's
        // camera field.
        Camera camera = (Camera) field(field(qr.get(), "cameraSource"), "camera");
        // A blank frame of the right size holds no code and must not end the scan.
        shadowOf(camera).invokePreviewCallback(new byte[camera.getParameters().getPreviewSize().width * camera.getParameters().getPreviewSize().height * 3 / 2]);
        idleUntil(() -> false, 100);
        assertTrue(!qr.get().isFinishing());
        shadowOf(camera).invokePreviewCallback(frameWithQr(camera, "liight:stop:42"));
        assertTrue(idleUntil(() -> qr.get().isFinishing(), 3000));
        assertEquals(Activity.RESULT_OK, shadowOf(qr.get()).getResultCode());
        Intent result = shadowOf(qr.get()).getResultIntent();
        assertEquals("liight:stop:42", result.getStringExtra("qr_string"));

        // The result is passed back to the main screen by hand, and the page must get
        // onQRScannerResult with the scanned text.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, result);
        idleUntil(() -> false, 100);
        assertEquals("onQRScannerResult(\"liight:stop:42\")", lastJs(page));
    }

    @Test
    public void aCanceledScanTellsThePageAndNoCameraPermissionOpensNothing() {
        WebViewFragment.WBIMain client = profilePage();
        client.scanQR();
        // Without camera permission, scanQR starts no activity at all.
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        client.scanQR();
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        QRActivity qr = Robolectric.buildActivity(QRActivity.class, scan).setup().get();
        // The cancel button must finish with RESULT_CANCELED. The main screen is then given that
        // result with no data, and the page gets onQRScannerCanceled.
        qr.findViewById(R.id.tv_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(qr).getResultCode());
        shadowOf(main).receiveResult(scan, Activity.RESULT_CANCELED, null);
        idleUntil(() -> false, 100);
        assertEquals("onQRScannerCanceled()", lastJs(page));
    }

    @Test
    public void aPhotoFileInputIsAnsweredWhenTheCameraIsRefusedOrTheShotCanceled() {
        profilePage();
        WebView view = webView(page);
        // Parameters for an image input with capture enabled, which is the case that needs the
        // camera.
        WebChromeClient.FileChooserParams photo = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return true; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        List<Uri[]> answers = new ArrayList<>();
        // answers::add records every value given to the file callback, so its size shows how many
        // times the page was answered.
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, answers::add, photo);
        Object cameraRequest = shadowOf(main).getLastRequestedPermission();
        answerPermission(main, false);
        // The same request object must still be the last one, so a denial does not lead to a
        // second permission request.
        assertTrue(cameraRequest == shadowOf(main).getLastRequestedPermission());
        assertEquals(1, answers.size());
        // A refused camera still answers the chooser, with null meaning nothing was picked.
        assertNull(answers.get(0));

        // With camera and storage granted, the chooser starts an image capture, and cancelling it
        // must also answer null.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, answers::add, photo);
        Intent shot = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        shadowOf(main).receiveResult(shot, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void aRecordedAudioIsUploadedAndItsUrlReachesThePage() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        WebViewFragment.WBIMain client = profilePage();
        client.recordAudio();
        // Stopping straight after starting still makes a file. The page must get onAudioRecorded
        // with a local file URL under an uploads folder, and that file must exist.
        client.stopRecordingAudio();
        assertTrue(idleUntil(() -> String.valueOf(lastJs(page)).startsWith("onAudioRecorded("), 3000));
        // Strips the call wrapper and keeps the quoted argument.
        String url = lastJs(page).replaceAll("onAudioRecorded\\('(.*)'\\)", "$1");
        assertTrue(url, url.startsWith("file:") && url.contains("/uploads/audio_"));
        assertTrue(new File(android.net.Uri.parse(url).getPath()).isFile());
    }
}
