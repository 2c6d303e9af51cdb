/*
 * Base for the helpers that switch the system bars to dark icons for one window. Subclasses pick
 * the decor-view flags their API level allows. The static part checks features against the
 * DebugFlag registry and builds ordered sets.
 */
package unnamed;

import android.view.Window;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of the per-release system bar helpers; its static part checks WebView features and builds
 * small sets.
 */
public abstract class FeatureFlags {
    /**
     * Subclasses change the system bar flags on this window's decor view.
     */
    public final Window window;

    public FeatureFlags(Window window) {
        this.window = window;
    }

    /** Dark status bar icons over the light page. */
    public abstract void updateStatusBarAppearance();

    /** Dark navigation bar icons over the light page. */
    public abstract void updateNavigationBarAppearance();

    /**
     * A feature is supported when a flag of that name is registered and either the framework has
     * it or the WebView reports its tag.
     */
    public static boolean isFeatureSupported(String feature) {
        // Scans the registry in order and returns at the first match. An unknown name gives false,
        // and every registry entry must be a DebugFlag or the cast throws.
        for (Object o : DebugFlag.registry) {
            DebugFlag flag = (DebugFlag) o;
            if (flag.id.equals(feature) && (flag.isAvailable() || flag.isEnabled())) {
                return true;
            }
        }
        return false;
    }

    /**
     * LinkedHashSet keeps the array's order and drops duplicates, so {"a","b","a"} gives [a, b].
     */
    public static <T> Set<T> setOf(T[] elements) {
        return new LinkedHashSet<>(Arrays.asList(elements));
    }
}
