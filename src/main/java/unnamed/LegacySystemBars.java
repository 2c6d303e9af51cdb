/*
 * Gives the status bar dark icons on API 23 through 25; the navigation bar is left unchanged.
 */
package unnamed;

import android.view.View;
import android.view.Window;

/** System bar icons before API 26: only the status bar can have dark icons (API 23). */
public class LegacySystemBars extends FeatureFlags {
    public LegacySystemBars(Window window) {
        super(window);
    }

    @Override
    public void updateStatusBarAppearance() {
        View decorView = this.window.getDecorView();
        // ORing in the flag keeps every visibility flag that is already set.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * Empty on purpose, because a light navigation bar flag does not exist before API 26.
     */
    @Override
    public void updateNavigationBarAppearance() {
    }
}
