/*
 * Mutable request whose media type stays MediaTypeAll until a caller assigns another marker.
 */
package unnamed;

/**
 * Input of the visual media contracts. mediaType is ImageOnly, VideoOnly or MediaTypeAll.
 */
public final class VisualMediaRequest {
    public Object mediaType = MediaTypeAll.INSTANCE;
}
