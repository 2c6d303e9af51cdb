/*
 * Bundles a message code and a payload so they reach an AssetStreamLoader's fallback listener when
 * the task runs, on whichever thread runs it.
 */
package unnamed;

import java.io.Serializable;

/**
 * Kind 0: hands the message (what, arg) to the fallback listener of the AssetStreamLoader in
 * target.
 */
public final class DispatchTask implements Runnable {
    public final Object target;
    public final int what;
    /**
     * Must be Serializable; run casts it before passing it on.
     */
    public final Object arg;
    public final int kind;

    public DispatchTask(Object target, int what, Object arg, int kind) {
        this.target = target;
        this.what = what;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ((AssetStreamLoader) this.target).fallbackHandler.onMessage(this.what, (Serializable) this.arg);
    }
}
