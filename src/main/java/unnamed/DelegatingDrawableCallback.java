/*
 * Implements Drawable.Callback in one of two modes, fixed by which constructor set kind. The
 * no-argument form relays scheduling calls to a callback assigned later. The Drawable form turns
 * each callback into the matching self call on that drawable.
 */
package unnamed;

import android.graphics.drawable.Drawable;

/**
 * Kind 0 relays every callback to the given drawable's own self methods. Kind 1 forwards
 * scheduling to delegate, which must be a Drawable.Callback or null, and is null until assigned.
 */
public final class DelegatingDrawableCallback implements Drawable.Callback {
    /**
     * This field is public and non-final so a kind 1 instance can be pointed at its callback after
     * construction. In kind 0 it holds the wrapped drawable.
     */
    public Object delegate;
    public final int kind;

    public DelegatingDrawableCallback() {
        this.kind = 1;
        this.delegate = null;
    }

    public DelegatingDrawableCallback(Drawable drawable) {
        this.kind = 0;
        this.delegate = drawable;
    }

    private final void ignoreDrawable(Drawable drawable) {
    }

    @Override // android.graphics.drawable.Drawable.Callback
    public final void invalidateDrawable(Drawable drawable) {
        switch (this.kind) {
            // Kind 0 ignores the drawable passed in and acts on delegate. Kind 1 drops
            // invalidations entirely and forwards only scheduling.
            case 0:
                ((Drawable) this.delegate).invalidateSelf();
                return;
            default:
                return;
        }
    }

    @Override // android.graphics.drawable.Drawable.Callback
    public final void scheduleDrawable(Drawable drawable, Runnable runnable, long when) {
        switch (this.kind) {
            case 0:
                ((Drawable) this.delegate).scheduleSelf(runnable, when);
                return;
            default:
                Drawable.Callback callback = (Drawable.Callback) this.delegate;
                // Until delegate is assigned, kind 1 silently drops schedule and unschedule
                // requests.
                if (callback != null) {
                    callback.scheduleDrawable(drawable, runnable, when);
                    return;
                }
                return;
        }
    }

    @Override // android.graphics.drawable.Drawable.Callback
    public final void unscheduleDrawable(Drawable drawable, Runnable runnable) {
        switch (this.kind) {
            case 0:
                ((Drawable) this.delegate).unscheduleSelf(runnable);
                return;
            default:
                Drawable.Callback callback = (Drawable.Callback) this.delegate;
                if (callback != null) {
                    callback.unscheduleDrawable(drawable, runnable);
                    return;
                }
                return;
        }
    }
}
