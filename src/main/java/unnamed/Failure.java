/*
 * Wraps a Throwable so that a failure can travel in the same slot as a successful result.
 */
package unnamed;

/** A failed outcome held in place of a value; callers test it with instanceof. */
public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
