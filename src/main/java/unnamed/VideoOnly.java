/*
 * Stateless singleton used as a marker value; compare it by identity with INSTANCE.
 */
package unnamed;

public final class VideoOnly {
    public static final VideoOnly INSTANCE = new VideoOnly();

    private VideoOnly() {
    }
}
