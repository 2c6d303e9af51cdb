/*
 * Read-only view of a running camera preview for the viewfinder: its framing rectangle and its
 * preview frame size.
 */
package unnamed;

import android.graphics.Rect;

/**
 * A camera preview as its viewfinder reads it. Both values are null until the preview runs.
 */
public interface CameraPreviewView {
	Rect getFramingRect();

	FrameSize getPreviewSize();
}
