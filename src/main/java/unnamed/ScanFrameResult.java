/*
 * Immutable pairing of a decoded ScanResult and the PreviewFrame it was found in.
 */
package unnamed;

/**
 * A decoded barcode with the preview frame it was found in.
 */
public final class ScanFrameResult {
	public final ScanResult result;
	public final PreviewFrame preview;

	public ScanFrameResult(ScanResult result, PreviewFrame preview) {
		this.result = result;
		this.preview = preview;
	}
}
