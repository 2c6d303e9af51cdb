/*
 * Runnable chosen by kind: only kind 1 does work, calling ClientErrorReporter.uploadPendingErrors,
 * and any other kind returns at once. context is stored as Object and cast back.
 */
package unnamed;

import android.content.Context;

/** Startup work queued by MomApplication; kind 1 sends the pending client error reports. */
public final class StartupTask implements Runnable {
    public final Object context;
    public final int kind;

    public StartupTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (this.kind == 1) {
            ClientErrorReporter.uploadPendingErrors((Context) this.context);
        }
    }
}
