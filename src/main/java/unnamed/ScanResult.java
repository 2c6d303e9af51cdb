/*
 * Copies the fields of a decoder Result at construction, so later code does not hold the library
 * Result. The byte array and metadata map are stored as returned, not copied.
 */
package unnamed;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;

import java.util.Map;

/**
 * A decoded barcode: text, format, raw bytes and its metadata (null when the decoder gave none).
 */
public final class ScanResult {
	public final String text;
	public final BarcodeFormat format;
	public final byte[] rawBytes;
	public final Map<ResultMetadataType, Object> metadata;

	public ScanResult(Result result) {
		this.text = result.getText();
		this.format = result.getBarcodeFormat();
		this.rawBytes = result.getRawBytes();
		this.metadata = result.getResultMetadata();
	}
}
