/*
 * Holds one Source reference, which may be null and is never reassigned.
 */
package unnamed;

public final class SourceWrapper {
    public final Source source;

    public SourceWrapper(Source source) {
        this.source = source;
    }
}
