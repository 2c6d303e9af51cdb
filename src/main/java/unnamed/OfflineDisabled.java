/*
 * An update result carrying the reason offline mode is unavailable.
 */
package unnamed;

public final class OfflineDisabled extends UpdateResult {
    public final String reason;

    public OfflineDisabled(String reason) {
        this.reason = reason;
    }
}
