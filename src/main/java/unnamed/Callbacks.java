/*
 * Has no methods; the kind value is all it carries.
 */
package unnamed;

/**
 * A shrinker-merged callback holder; only its kind is set (OfflineDbHelper.callback, kind 15).
 */
public final class Callbacks {
    public final int kind;

    public Callbacks(int kind) {
        this.kind = kind;
    }
}
