/*
 * Makes the navigation bar icons dark on API 26 to 29 by adding a flag to the decor view's system
 * UI visibility.
 */
package unnamed;

import android.view.View;
import android.view.Window;

/** API 26 to 29: dark navigation bar icons through the system UI flags. */
public class Api26SystemBars extends LegacySystemBars {
    public Api26SystemBars(Window window) {
        super(window);
    }

    @Override
    public void updateNavigationBarAppearance() {
        View decorView = this.window.getDecorView();
        // The flag is ORed in, so flags that are already set are kept.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
}
