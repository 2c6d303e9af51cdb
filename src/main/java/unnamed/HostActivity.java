/*
 * Holds a mutable Application reference that receiver registration relies on.
 */
package unnamed;

import android.app.Application;

public final class HostActivity {
    /** The context BroadcastMenuBase registers and unregisters its receiver with. */
    public Application application;
}
