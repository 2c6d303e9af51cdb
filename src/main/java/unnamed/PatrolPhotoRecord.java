/*
 * One immutable offline_patrol_photo row, pairing a photo file's local ids with its relative path,
 * mime type and size.
 */
package unnamed;

/**
 * One row of offline_patrol_photo.
 */
public final class PatrolPhotoRecord {
    public final String localFileId;
    public final String localId;
    public final String relativePath;
    public final String mimeType;
    public final long size;

    public PatrolPhotoRecord(String localFileId, String localId, String relativePath, String mimeType, long size) {
        this.localFileId = localFileId;
        this.localId = localId;
        this.relativePath = relativePath;
        this.mimeType = mimeType;
        this.size = size;
    }
}
