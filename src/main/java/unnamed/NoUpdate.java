package unnamed;

/**
 * The "nothing to do" result: throttled, already up to date, or the check was skipped.
 */
public final class EmptyCallback extends UpdateResult {
    public static final EmptyCallback INSTANCE = new EmptyCallback();
}
