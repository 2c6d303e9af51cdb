/*
 * Routes camera lifecycle events to one of three targets, chosen by kind at construction. With
 * kind 0 the target is a BarcodeView, and each event is forwarded to every dispatcher in that
 * view's j list. With kind 1 the target is a CameraDelegate, which reacts to close and error by
 * finishing its activity or showing an error message. Any other kind holds a ViewfinderView, which
 * copies the framing rectangle and preview size when the preview starts and then redraws. The cast
 * in each branch depends on the target matching the kind given at construction.
 */
package unnamed;

import android.graphics.Rect;
import android.util.Log;

import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.ViewfinderView;
import com.lorroza.app.R;

import java.util.ArrayList;

/**
 * Listener for lifecycle events that may be useful for UI display
 */
public final class CameraEventDispatcher {

	public final int kind;
	public final Object target;

	public CameraEventDispatcher(int kind, final Object target) {
		this.kind = kind;
		this.target = target;
	}

	private void onStart() {
	}

	private void onCameraFailure(Exception exc) {
	}

	private void onResume() {
	}

	private void onBarcodeFound() {
	}

	private void onFramingChanged() {
	}

	private void onPreviewReady() {
	}

	private void onStopPreview() {
	}

	public final void onCameraClosed() {
		switch (this.kind) {
			case 0 : {
				ArrayList listeners = ((BarcodeView) this.target).j;
				// The count is read once, so listeners appended during dispatch are not called in
				// this round.
				int size = listeners.size();
				int i = 0;
				while (i < size) {
					Object listener = listeners.get(i);
					i++;
					((CameraEventDispatcher) listener).onCameraClosed();
				}
				return;
			}
			case 1 :
				final CameraDelegate cameraDelegate = (CameraDelegate) this.target;
				// Closing finishes the activity only when the delegate asked for that; otherwise
				// the close is ignored.
				if (cameraDelegate.finishOnClose) {
					Log.d("CameraDelegate", "Camera closed; finishing activity");
					cameraDelegate.activity.finish();
					return;
				}
				return;
			default :
				return;
		}
	}

	public final void onCameraError(Exception exc) {
		switch (this.kind) {
			case 0 : {
				ArrayList listeners = ((BarcodeView) this.target).j;
				int size = listeners.size();
				int i = 0;
				while (i < size) {
					Object listener = listeners.get(i);
					i++;
					((CameraEventDispatcher) listener).onCameraError(exc);
				}
				return;
			}
			case 1 :
				final CameraDelegate cameraDelegate = (CameraDelegate) this.target;
				// Every camera error produces the same resource message, whatever the exception
				// was.
				cameraDelegate.showError(cameraDelegate.activity.getString(R.string.zxing_msg_camera_framework_bug));
				return;
			default :
				return;
		}
	}

	public final void onPreviewStarted() {
		switch (this.kind) {
			case 0 : {
				ArrayList listeners = ((BarcodeView) this.target).j;
				int size = listeners.size();
				int i = 0;
				while (i < size) {
					Object listener = listeners.get(i);
					i++;
					((CameraEventDispatcher) listener).onPreviewStarted();
				}
				return;
			}
			// A CameraDelegate has nothing to do when the preview starts.
			case 1 :
				return;
			default :
				final ViewfinderView viewfinderView = (ViewfinderView) this.target;
				CameraPreviewView cameraPreviewView = viewfinderView.i;
				if (cameraPreviewView != null) {
					Rect framingRect = cameraPreviewView.getFramingRect();
					FrameSize previewSize = viewfinderView.i.getPreviewSize();
					// Both values must be present before either is stored, so a half-ready layout
					// keeps the earlier rectangle and size. The redraw below still happens in
					// every case.
					if (framingRect != null && previewSize != null) {
						viewfinderView.j = framingRect;
						viewfinderView.k = previewSize;
					}
				}
				viewfinderView.invalidate();
				return;
		}
	}

	/**
	 * Only kind 0 forwards resume and pause; the other kinds ignore them.
	 */
	public final void onResumeDispatch() {
		switch (this.kind) {
			case 0 : {
				ArrayList listeners = ((BarcodeView) this.target).j;
				int size = listeners.size();
				int i = 0;
				while (i < size) {
					Object listener = listeners.get(i);
					i++;
					((CameraEventDispatcher) listener).onResumeDispatch();
				}
				return;
			}
			default :
				return;
		}
	}

	public final void onPauseDispatch() {
		switch (this.kind) {
			case 0 : {
				ArrayList listeners = ((BarcodeView) this.target).j;
				int size = listeners.size();
				int i = 0;
				while (i < size) {
					Object listener = listeners.get(i);
					i++;
					((CameraEventDispatcher) listener).onPauseDispatch();
				}
				return;
			}
			default :
				return;
		}
	}
}
