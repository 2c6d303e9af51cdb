/*
 * Wraps the barcode scanner: starts CaptureActivity once and copies its result extras into this
 * page's own result keys.
 */
package com.lorroza.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The scan page: runs the scanner screen (CaptureActivity) and answers with scan_text and
 * scan_format, or RESULT_CANCELED.
 */
public class ScanActivity extends Activity {

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Only on a fresh start; after a recreation the scanner is already running, so it is not
      // launched a second time.
      if (savedInstanceState == null) {
         startActivityForResult(new Intent(this, CaptureActivity.class), 0);
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // A cancel or missing data leaves the result unset, which the caller receives as
      // RESULT_CANCELED.
      if (resultCode == RESULT_OK && data != null) {
         setResult(RESULT_OK, new Intent()
               .putExtra("scan_text", data.getStringExtra("SCAN_RESULT"))
               .putExtra("scan_format", data.getStringExtra("SCAN_RESULT_FORMAT")));
      }
      // Finishes on every outcome, so the caller always gets an answer.
      finish();
   }
}
