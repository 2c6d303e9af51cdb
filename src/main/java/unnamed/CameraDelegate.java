/*
 * Ties a CaptureActivity to its BarcodeView. The constructor registers a camera event listener and
 * starts a single decode, whose result travels through ScanContext. finish waits for the camera to
 * close before ending the activity, with finishOnClose marking that a close should end it.
 */
package unnamed;

import android.app.AlertDialog;

import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Runs the scan of a CaptureActivity: one barcode is decoded from its BarcodeView and goes back
 * through ScanContext. The extra BARCODE_IMAGE_ENABLED of the launch intent sets saveImage.
 */
public final class CameraDelegate {
	public final CaptureActivity activity;
	public final BarcodeView barcodeView;
	public final boolean saveImage;
	public boolean finishOnClose;

	public CameraDelegate(CaptureActivity activity, BarcodeView barcodeView) {
		this.activity = activity;
		this.barcodeView = barcodeView;
		this.saveImage = activity.getIntent().getBooleanExtra("BARCODE_IMAGE_ENABLED", false);
		// Added before the decode starts, so the listener is in place for the first camera event.
		barcodeView.j.add(new CameraEventDispatcher(1, this));
		barcodeView.decodeSingle(new ScanContext(this));
	}

	/**
	 * An open camera is closed first. The activity then finishes on its close event.
	 */
	public void finish() {
		if (barcodeView.isCameraClosed()) {
			activity.finish();
			return;
		}
		finishOnClose = true;
		barcodeView.pause();
	}

	/**
	 * Both confirming and cancelling the dialog end the activity, so an error always leads out of
	 * the scan.
	 */
	public void showError(String message) {
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> activity.finish())
				.setOnCancelListener(dialog -> activity.finish())
				.show();
	}
}
