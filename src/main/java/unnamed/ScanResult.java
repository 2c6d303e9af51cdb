package unnamed;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.EnumMap;
import java.util.Map;

/**
 * A decoded barcode: text, format, raw bytes and the metadata ResultMetadataType names (null when
 * the decoder gave none).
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
		Map<com.google.zxing.ResultMetadataType, Object> decoded = result.getResultMetadata();
		this.metadata = decoded == null ? null : new EnumMap<>(ResultMetadataType.class);
		if (decoded != null) {
			for (ResultMetadataType type : ResultMetadataType.values()) {
				Object value = decoded.get(com.google.zxing.ResultMetadataType.valueOf(type.name()));
				if (value != null) {
					this.metadata.put(type, value);
				}
			}
		}
	}
}
