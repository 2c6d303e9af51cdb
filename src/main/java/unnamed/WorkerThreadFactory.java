/*
 * Creates daemon threads named by kind, so they do not keep the process alive at exit; any kind
 * other than 0 or 1 gets the "offline-db" name.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

/**
 * Names the single worker thread of each executor: kind 0 client error reports, 1 H5 updates,
 * 2 the offline database.
 */
public final class WorkerThreadFactory implements ThreadFactory {
    public final int kind;

    public WorkerThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, kind == 0 ? "client-error-reporter" : kind == 1 ? "h5-package-update" : "offline-db");
        thread.setDaemon(true);
        return thread;
    }
}
