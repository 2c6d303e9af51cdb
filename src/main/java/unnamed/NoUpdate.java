/*
 * A shared singleton result meaning no update was needed.
 */
package unnamed;

/**
 * The "nothing to do" result: throttled, already up to date, or the check was skipped.
 */
public final class NoUpdate extends UpdateResult {
    public static final NoUpdate INSTANCE = new NoUpdate();
}
