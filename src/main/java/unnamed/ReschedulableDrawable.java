package unnamed;

import android.graphics.drawable.Drawable;

/**
 * A drawable whose invalidate and schedule calls DelegatingDrawableCallback (kind 0) relays to
 * its own invalidateSelf, scheduleSelf and unscheduleSelf.
 */
public abstract class ReschedulableDrawable extends Drawable {
}
