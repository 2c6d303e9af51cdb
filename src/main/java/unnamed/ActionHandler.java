/*
 * Routes WebViewActivity callbacks by a fixed kind; one class serves as the Consumer for results
 * and as the window-insets listener. Update callbacks are moved to the UI thread through
 * ActionRunnable. The file-chooser paths take the activity's pending callback, pending intent and
 * temporary capture file, and clear them so each chooser is answered at most once. Insets are
 * stored on the activity, which then pads its root.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ValueCallback;

import androidx.core.util.Consumer;

import com.lorroza.app.ui.WebViewActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Callbacks of WebViewActivity, picked by kind: 0 update check finished (UpdateResult), 1 update
 * stage (step), 2 online state (Boolean), 3 file chooser result (LauncherResult), 4 CAMERA
 * permission answer (Boolean), 5 window insets.
 */
public final class ActionHandler implements Consumer<Object>, View.OnApplyWindowInsetsListener {
    public final WebViewActivity activity;
    /**
     * Selects the branch in invoke; any value other than 0, 2 and 3 takes the default branch.
     */
    public final int kind;

    public ActionHandler(WebViewActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    /** Shows the text of an update stage; called from the update thread. */
    public final void step(String stage) {
        // ActionRunnable kind 6 carries the stage text to the UI thread, because views cannot be
        // changed from the update thread.
        this.activity.runOnUiThread(new ActionRunnable(this.activity, 6, stage));
    }

    @Override
    public final void accept(Object value) {
        // Consumer entry point; it behaves exactly like calling invoke.
        invoke(value);
    }

    public final void invoke(Object value) {
        WebViewActivity webViewActivity = this.activity;
        switch (this.kind) {
            case 0:
                // Hides the overlay and loads the page, on the main thread.
                webViewActivity.runOnUiThread(new ActionRunnable(webViewActivity, 7, value));
                return;
            case 2:
                webViewActivity.syncNetworkStatus((Boolean) value, true);
                return;
            case 3:
                LauncherResult result = (LauncherResult) value;
                // The callback is taken and cleared before any other step, so the page is answered
                // once even if this path runs again.
                ValueCallback callback = webViewActivity.filePathCallback;
                webViewActivity.filePathCallback = null;
                webViewActivity.pendingFileIntent = null;
                // Uris from the data and from its clip data, without repeats; the list is empty on
                // cancel.
                ArrayList<Uri> uris = ContractType.uriList(result.resultCode, result.data);
                File captured = webViewActivity.tempFile;
                // A camera app writes to tempUri and returns no uri, or tempUri itself.
                if (uris.isEmpty() && result.resultCode == Activity.RESULT_OK && captured != null && captured.length() > 0) {
                    uris.add(webViewActivity.tempUri);
                } else if (!uris.contains(webViewActivity.tempUri)) {
                    webViewActivity.deleteTempFile();
                }
                Log.i("WebViewActivity", "file chooser result=" + result.resultCode + " uris=" + uris);
                if (callback != null) {
                    // An empty pick is passed as null rather than as an empty array, which the
                    // WebView file chooser takes as no selection.
                    callback.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
                }
                return;
            default:
                // kind 4
                Intent pending = webViewActivity.pendingFileIntent;
                webViewActivity.pendingFileIntent = null;
                if (pending == null) {
                    return;
                }
                // Without CAMERA the chooser still opens, only without the camera option.
                if (!(Boolean) value) {
                    Log.w("WebViewActivity", "CAMERA denied, chooser without capture");
                    // Dropping the initial intents is what removes the camera option from the
                    // chooser.
                    pending.removeExtra("android.intent.extra.INITIAL_INTENTS");
                    // With no camera the capture file is not needed, so it is removed before the
                    // chooser opens.
                    webViewActivity.deleteTempFile();
                }
                webViewActivity.launchFileChooser(pending);
                return;
        }
    }

    /** Stores the bar and keyboard insets and pads the root by them; the insets stop here. */
    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        WebViewActivity webViewActivity = this.activity;
        // API 30 and later read typed insets, including the keyboard; older versions never set
        // imeInset, so it keeps its last value.
        if (Build.VERSION.SDK_INT >= 30) {
            webViewActivity.statusBarInset = insets.getInsets(WindowInsets.Type.statusBars()).top;
            webViewActivity.navigationBarInset = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
            webViewActivity.imeInset = insets.getInsets(WindowInsets.Type.ime()).bottom;
        } else {
            webViewActivity.statusBarInset = insets.getSystemWindowInsetTop();
            // The stable bottom inset is used, so the value does not shrink when the navigation
            // bar is hidden for a moment.
            webViewActivity.navigationBarInset = insets.getStableInsetBottom();
        }
        // The current URL is passed so the padding can depend on the page shown; it is null before
        // the WebView exists.
        webViewActivity.applySystemInsets(webViewActivity.webView != null ? webViewActivity.webView.getUrl() : null);
        // Returning consumed insets gives the child views none, so the WebView is not padded a
        // second time.
        return Build.VERSION.SDK_INT >= 30 ? WindowInsets.CONSUMED : insets.consumeSystemWindowInsets();
    }
}
