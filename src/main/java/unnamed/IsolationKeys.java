/*
 * Immutable scope values, one tenant string and two int ids, passed together into each offline
 * query.
 */
package unnamed;

/**
 * The tenant, factory and user that scope every offline query.
 */
public final class IsolationKeys {
    public final String tenantId;
    /**
     * Kept as an int, like userId, while tenantId is a string.
     */
    public final int factoryId;
    public final int userId;

    public IsolationKeys(String tenantId, int factoryId, int userId) {
        this.tenantId = tenantId;
        this.factoryId = factoryId;
        this.userId = userId;
    }
}
