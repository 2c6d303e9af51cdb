/*
 * A stateless marker with one shared INSTANCE and a private constructor.
 */
package unnamed;

/** Images and videos. */
public final class MediaTypeAll {
    public static final MediaTypeAll INSTANCE = new MediaTypeAll();

    private MediaTypeAll() {
    }
}
