package unnamed;

public final class Checks {

    /** Null-safe equality of a stage name with the expected action. */
    public static boolean isAction(String stage, String action) {
        return stage == null ? action == null : stage.equals(action);
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }
}
