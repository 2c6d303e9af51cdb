/*
 * Robolectric tests for the page-to-native scan.start bridge call. The page call is issued through
 * the WebView, then the started ScanActivity and the CaptureActivity it starts are built by hand.
 * Each activity's result code and intent are handed back up the chain until the page callback
 * receives a JSON answer. Camera permission is granted on the application shadow before launch,
 * except in the denial test. The mom.scan.image system property chooses the image file for the
 * camera frame, and each reply sits in an AtomicReference that stays null until the callback
 * fires.
 */
package com.lorroza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.lorroza.app.ui.ScanActivity;
import com.lorroza.app.ui.WebViewActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Reading AppHarness.SERVER in a static initialiser forces AppHarness to initialise before any
     * test; the field is not used again in this class.
     */
    private static final backend.BackendServer SERVER = AppHarness.SERVER;
    /**
     * Gives each test its own temporary directory, deleted afterwards, for the generated PNG and
     * the missing-file path.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** scan.start opens the scan screen; the QR code in the camera frame comes back as {text, format}. */
    @Test
    public void scanAnswersTheDecodedCode() throws Exception {
        // Encodes the text into a 240 by 240 module matrix; the loops below copy it pixel by pixel
        // into an ARGB bitmap, black where a bit is set, because the property below takes an image
        // file path rather than a matrix.
        BitMatrix matrix = new QRCodeWriter().encode("MOM-42", BarcodeFormat.QR_CODE, 240, 240);
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File png = tmp.newFile("qr.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Quality 100 has no effect on lossless PNG; the stream is closed before the path is
            // published so the file is complete when read.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Set before launch so the scan run uses this PNG as its camera frame.
        System.setProperty("mom.scan.image", png.getPath());
        WebViewActivity main = launchGranted();
        AtomicReference<String> reply = start(main);
        // scanThrough drives both activities to completion and returns the raw JSON string the
        // page callback received.
        JSONObject answer = new JSONObject(scanThrough(main, reply));
        assertEquals("SUCCESS", answer.getString("code"));
        assertEquals("MOM-42", answer.getJSONObject("data").getString("text"));
        assertEquals("QR_CODE", answer.getJSONObject("data").getString("format"));
    }

    /** Cancel and busy: a second call while a scan runs is refused; leaving the screen (camera error) answers E_USER_CANCEL, then a new scan starts. */
    @Test
    public void busyThenCancelledAfterCameraError() throws Exception {
        // The file does not exist in the temp folder, so the capture screen ends in the camera
        // error case instead of decoding.
        System.setProperty("mom.scan.image", new File(tmp.getRoot(), "missing.png").getPath());
        WebViewActivity main = launchGranted();
        AtomicReference<String> first = start(main);
        // This call arrives while the first scan still waits on its activity result, so it is
        // refused with E_INTERNAL at once and the first reply must still be empty.
        assertEquals("E_INTERNAL", AppHarness.call(main.webView, "scan.start", "{}").getString("code"));
        assertNull(first.get());
        // Once the error dialog is confirmed, both screens finish without a decoded text, which
        // reaches the first caller as E_USER_CANCEL.
        assertEquals("E_USER_CANCEL", new JSONObject(scanThrough(main, first)).getString("code"));
        // The cancel must have cleared the busy state, so a fresh call starts ScanActivity again.
        start(main);
        assertTrue(shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName().endsWith("ScanActivity"));
    }

    /** Denial: the CAMERA request answered with a denial gives E_PERMISSION_DENIED and starts no scan. */
    @Test
    public void deniedCameraPermission() throws Exception {
        WebViewActivity main = AppHarness.launch();
        AtomicReference<String> reply = start(main);
        // With CAMERA not granted, the activity started for result is the permission request, not
        // ScanActivity; answering it with RESULT_CANCELED counts as a denial.
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(AppHarness.idleUntil(() -> reply.get() != null));
        assertEquals("E_PERMISSION_DENIED", new JSONObject(reply.get()).getString("code"));
        // Nothing else was started, so the scan screen never opened.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    /** Empty result: RESULT_OK with a blank scan_text is E_INTERNAL, not SUCCESS. */
    @Test
    public void blankResultIsAnError() throws Exception {
        WebViewActivity main = launchGranted();
        AtomicReference<String> reply = start(main);
        IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        // A single space counts as blank, so whitespace-only text must not pass as a decoded code.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("scan_text", " "));
        assertTrue(AppHarness.idleUntil(() -> reply.get() != null));
        assertEquals("E_INTERNAL", new JSONObject(reply.get()).getString("code"));
    }

    /**
     * Grants CAMERA on the application shadow before launch, so scan.start skips the permission
     * request and starts ScanActivity directly.
     */
    private static WebViewActivity launchGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return AppHarness.launch();
    }

    /**
     * Issues scan.start with empty JSON params from the page side; the returned reference is set
     * with the JSON answer string when the bridge calls back.
     */
    private static AtomicReference<String> start(WebViewActivity main) {
        AtomicReference<String> reply = new AtomicReference<>();
        main.webView.callFromPage("scan.start", "{}", reply::set);
        return reply;
    }

    /** Runs the started ScanActivity and its CaptureActivity (a camera error dialog is confirmed) and hands each result back. */
    private static String scanThrough(WebViewActivity main, AtomicReference<String> reply) {
        IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        // setup() runs create, start and resume, and during them ScanActivity starts
        // CaptureActivity for result, which the next line picks up.
        ScanActivity scanActivity = Robolectric.buildActivity(ScanActivity.class, scan.intent).setup().get();
        IntentForResult capture = shadowOf(scanActivity).getNextStartedActivityForResult();
        CaptureActivity captureActivity = Robolectric.buildActivity(CaptureActivity.class, capture.intent).setup().get();
        // Waits for either outcome: the capture finishing by itself after a decode, or a camera
        // error dialog appearing.
        assertTrue(AppHarness.idleUntil(() -> captureActivity.isFinishing() || ShadowAlertDialog.getLatestDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A dialog appears only on the error path; confirming it with the positive button is what
        // lets the capture screen finish.
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        assertTrue(AppHarness.idleUntil(captureActivity::isFinishing));
        // Each hop is delivered explicitly with receiveResult, capture to scan and then scan to
        // main, in the order the activities were started.
        shadowOf(scanActivity).receiveResult(capture.intent, shadowOf(captureActivity).getResultCode(),
                shadowOf(captureActivity).getResultIntent());
        // ScanActivity must finish as soon as it gets the capture result, carrying its own result
        // code and intent for the main screen.
        assertTrue(scanActivity.isFinishing());
        shadowOf(main).receiveResult(scan.intent, shadowOf(scanActivity).getResultCode(), shadowOf(scanActivity).getResultIntent());
        assertTrue(AppHarness.idleUntil(() -> reply.get() != null));
        return reply.get();
    }
}
