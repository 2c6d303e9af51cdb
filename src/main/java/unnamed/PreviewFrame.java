/*
 * An immutable camera frame: image data, rotation in degrees and ImageFormat code, kept together
 * for decoding.
 */
package unnamed;

/**
 * A preview frame as the camera delivers it: its data, its rotation in degrees and its
 * android.graphics.ImageFormat.
 */
public final class PreviewFrame {
	public final LuminanceData data;
	public final int rotation;
	public final int format;

	public PreviewFrame(LuminanceData data, int rotation, int format) {
		this.data = data;
		this.rotation = rotation;
		this.format = format;
	}
}
