/*
 * A layout listener that estimates the keyboard height on older Android versions and tells
 * WebViewActivity to reapply its insets when that height changes.
 */
package unnamed;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.lorroza.app.ui.WebViewActivity;

/**
 * Below API 30: the keyboard height is the part of the screen under the visible window frame,
 * counted only when it is more than a quarter of the screen (the navigation bar alone is less).
 */
public final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final WebViewActivity activity;

    public GlobalLayoutListener(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        WebViewActivity webViewActivity = this.activity;
        View decorView = webViewActivity.getWindow().getDecorView();
        Rect visible = new Rect();
        decorView.getWindowVisibleDisplayFrame(visible);
        int screenHeight = decorView.getHeight();
        // Example: with a screen height of 2400 and a visible bottom of 1500, covered is 900. That
        // is more than 600, so the keyboard is 900. A visible bottom of 2280 covers only 120,
        // which gives 0.
        int covered = screenHeight - visible.bottom;
        int keyboard = covered > screenHeight / 4 ? covered : 0;
        // Global layout fires on every layout pass. Comparing with the stored keyboardInset means
        // applySystemInsets runs only when the height actually changes, and keyboardInset is
        // updated before the call.
        if (keyboard != webViewActivity.keyboardInset) {
            webViewActivity.keyboardInset = keyboard;
            // The current URL is passed on when a WebView exists, and null otherwise.
            webViewActivity.applySystemInsets(webViewActivity.webView != null ? webViewActivity.webView.getUrl() : null);
        }
    }
}
