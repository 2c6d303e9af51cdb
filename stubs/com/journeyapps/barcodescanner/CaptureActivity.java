// Stand-in for the barcode scanner library (com.journeyapps.barcodescanner): the camera is a device; written from its callers.
package com.journeyapps.barcodescanner;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import unnamed.CameraDelegate;

/**
 * Stand-in for the scanner library's CaptureActivity: a BarcodeView under its ViewfinderView,
 * scanned by a CameraDelegate. It answers RESULT_OK with SCAN_RESULT, SCAN_RESULT_FORMAT and the
 * other SCAN_RESULT_* extras (ActionRunnable kind 1), or RESULT_CANCELED when left.
 */
public class CaptureActivity extends Activity {
    private BarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        barcodeView = new BarcodeView(this);
        ViewfinderView viewfinderView = new ViewfinderView(this);
        viewfinderView.setCameraPreview(barcodeView);
        FrameLayout root = new FrameLayout(this);
        root.addView(barcodeView);
        root.addView(viewfinderView);
        setContentView(root);
        new CameraDelegate(this, barcodeView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    /**
     * Only resume and pause reach the view here. The library's CaptureActivity also forwards
     * onDestroy, onSaveInstanceState and key presses to its capture handling.
     */
    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }
}
