/*
 * Posts each decoded result to the main looper as an ActionRunnable of kind 1 carrying this object
 * and the result, so it is handled on the main thread whatever thread calls back. List updates are
 * dropped.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * The decode callback of a CameraDelegate (camera). The result intent is built on the main thread
 * by ActionRunnable kind 1.
 */
public final class ScanContext implements ListCallback {
	public final CameraDelegate camera;

	public ScanContext(CameraDelegate camera) {
		this.camera = camera;
	}

	@Override
	public void onListLoaded(List list) {
		// Possible result points are not shown.
	}

	@Override
	public void onResultReceived(ScanFrameResult result) {
		new Handler(Looper.getMainLooper()).post(new ActionRunnable(this, 1, result));
	}
}
