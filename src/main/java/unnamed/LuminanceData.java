/*
 * An immutable frame buffer paired with its pixel width and height.
 */
package unnamed;

/**
 * The bytes of one camera frame (NV21, luminance plane first) with its width and height.
 */
public final class LuminanceData {
	public final byte[] data;
	public final int width;
	public final int height;

	public LuminanceData(byte[] data, int width, int height) {
		this.data = data;
		this.width = width;
		this.height = height;
	}
}
