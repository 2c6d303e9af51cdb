/*
 * Callback interface that receives a loaded Typeface to apply.
 */
package unnamed;

import android.graphics.Typeface;

/**
 * Takes a loaded typeface; ActionRunnable kind 4 hands it over.
 */
public interface FontHolder {
    void apply(Typeface typeface);
}
