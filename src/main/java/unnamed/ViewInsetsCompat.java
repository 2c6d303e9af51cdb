/*
 * Passes an ActionHandler straight to View.setOnApplyWindowInsetsListener, replacing any listener
 * set before.
 */
package unnamed;

import android.view.View;

public final class ViewInsetsCompat {
    public static void setOnApplyWindowInsetsListener(View view, ActionHandler listener) {
        view.setOnApplyWindowInsetsListener(listener);
    }
}
