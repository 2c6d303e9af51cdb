/*
 * A stateless marker with one shared INSTANCE and a private constructor.
 */
package unnamed;

public final class ImageOnly {
    public static final ImageOnly INSTANCE = new ImageOnly();

    private ImageOnly() {
    }
}
