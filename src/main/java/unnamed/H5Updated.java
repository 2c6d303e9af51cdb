/*
 * An update result carrying a new H5 version string and an extra value.
 */
package unnamed;

public final class H5Updated extends UpdateResult {
    public final String version;
    public final String extra;

    public H5Updated(String version, String extra) {
        this.version = version;
        this.extra = extra;
    }
}
