/*
 * Immutable pixel dimensions of a camera preview frame.
 */
package unnamed;

/**
 * Width and height of a camera preview frame, in pixels.
 */
public final class FrameSize {
	public final int width;
	public final int height;

	public FrameSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
