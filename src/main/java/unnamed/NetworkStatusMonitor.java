/*
 * Turns connectivity changes into online/offline calls to a listener on the main thread.
 * NetworkStatusCallback calls dispatchStatus from the connectivity thread; dispatchStatus reads
 * the current state and posts it through a Handler that only this monitor uses. callback is stored
 * so that it can be registered and unregistered later.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Watches connectivity for an activity. context is the Context, handler the main-thread Handler,
 * callback the registered NetworkStatusCallback (null when none).
 */
public final class NetworkStatusMonitor {
    public final Object context;
    public final Object handler;
    public Object callback;
    public final ActionHandler listener;

    public NetworkStatusMonitor(Context context, ActionHandler listener) {
        this.context = context;
        // A Handler private to this monitor, so clearing its queue removes only status posts.
        this.handler = new Handler(Looper.getMainLooper());
        this.listener = listener;
    }

    /** Reads the current online state and hands it to the listener on the main thread. */
    public final void dispatchStatus() {
        // Read on the calling thread at the moment of the event, not at delivery time.
        boolean online = NetworkUtils.isOnline((Context) this.context);
        Log.i("NetworkStatusMonitor", "status online=" + online);
        Handler mainHandler = (Handler) this.handler;
        // Only the latest state matters, so a not yet delivered one is dropped.
        mainHandler.removeCallbacksAndMessages(null);
        // online is captured per post, so the listener always sees the value read by the newest
        // dispatch.
        mainHandler.post(() -> this.listener.invoke(online));
    }
}
