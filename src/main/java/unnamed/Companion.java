/*
 * Creates the shared OfflineDbHelper lazily, using double-checked locking and the application
 * context.
 */
package unnamed;

import android.content.Context;

/**
 * Companion of OfflineDbHelper: one helper per process, at schema version 4.
 */
public final class Companion {
    public final OfflineDbHelper getInstance(Context context) {
        OfflineDbHelper helper = OfflineDbHelper.instance;
        if (helper == null) {
            // The second check inside the lock stops two threads from each creating a helper.
            synchronized (this) {
                helper = OfflineDbHelper.instance;
                if (helper == null) {
                    // The application context keeps the helper from holding an activity alive for
                    // the life of the process.
                    helper = new OfflineDbHelper(context.getApplicationContext(), "offline.db", null, 4);
                    OfflineDbHelper.instance = helper;
                }
            }
        }
        return helper;
    }
}
