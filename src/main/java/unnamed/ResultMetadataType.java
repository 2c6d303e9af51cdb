package unnamed;

/**
 * The metadata of a decoded barcode that goes into the scan result intent.
 */
public enum ResultMetadataType {
	ORIENTATION,
	BYTE_SEGMENTS,
	ERROR_CORRECTION_LEVEL,
	UPC_EAN_EXTENSION
}
