/*
 * Asks for light status and navigation bars, which means dark icons, through the window's insets
 * controller on API 30 and later.
 */
package unnamed;

import android.view.Window;
import android.view.WindowInsetsController;

/** API 30 and later: bar appearance through the window's insets controller. */
public class Api30SystemBars extends FeatureFlags {
    public Api30SystemBars(Window window) {
        super(window);
    }

    @Override
    public void updateStatusBarAppearance() {
        int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        // The value and the mask are the same flag, so only that bit is set and the other
        // appearance bits stay as they were.
        this.window.getInsetsController().setSystemBarsAppearance(light, light);
    }

    @Override
    public void updateNavigationBarAppearance() {
        int light = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        this.window.getInsetsController().setSystemBarsAppearance(light, light);
    }
}
