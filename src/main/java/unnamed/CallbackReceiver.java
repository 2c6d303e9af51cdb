/*
 * A broadcast receiver that ignores the intent's content and only asks its target to refresh.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Kind 0: every broadcast makes the BroadcastMenuBase in target refresh its state.
 */
public final class CallbackReceiver extends BroadcastReceiver {
    public final int kind;
    /**
     * Must be a BroadcastMenuBase; onReceive casts it without looking at kind.
     */
    public final Object target;

    public CallbackReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        ((BroadcastMenuBase) this.target).refreshState();
    }
}
