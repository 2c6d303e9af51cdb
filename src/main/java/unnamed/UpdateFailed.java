/*
 * Failure outcome of an update check; message carries the text for the caller.
 */
package unnamed;

public final class UpdateFailed extends UpdateResult {
    public final String message;

    public UpdateFailed(String message) {
        this.message = message;
    }
}
