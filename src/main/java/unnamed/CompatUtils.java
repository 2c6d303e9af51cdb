/*
 * Static helpers that call Android 11 (API 30) platform methods directly, covering edge-to-edge
 * window layout, editor surrounding text and accessibility state descriptions.
 */
package unnamed;

import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

public abstract class CompatUtils {
    public static void enableEdgeToEdge(Window window) {
        View decorView = window.getDecorView();
        // OR-ing keeps the flags already set, then decor fitting is turned off so content lays out
        // behind the system bars.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setDecorFitsSystemWindows(false);
    }

    public static void disableDecorFit(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void setInitialSurroundingSubText(EditorInfo outAttrs, CharSequence text) {
        // Start offset 0 states that the given text begins at index 0 of the editor's full text.
        outAttrs.setInitialSurroundingSubText(text, 0);
    }

    public static void setStateDescription(final AccessibilityNodeInfo nodeInfo, final CharSequence stateDescription) {
        nodeInfo.setStateDescription(stateDescription);
    }

    public static CharSequence getStateDescription(final AccessibilityNodeInfo nodeInfo) {
        return nodeInfo.getStateDescription();
    }
}
