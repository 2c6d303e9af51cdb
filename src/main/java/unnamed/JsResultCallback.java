/*
 * Logs the page's reported online attribute alongside the state that was just pushed to it.
 */
package unnamed;

import android.util.Log;
import android.webkit.ValueCallback;

/** Logs what the page's data-mom-online attribute became after syncNetworkStatus. */
public final class JsResultCallback implements ValueCallback<String> {
    public final boolean online;

    public JsResultCallback(boolean online) {
        this.online = online;
    }

    @Override
    public void onReceiveValue(String value) {
        // The WebView delivers the script's result as JSON text, so a string value arrives quoted,
        // and a script result of null arrives as the text "null".
        Log.i("WebViewActivity", "syncNetworkStatus online=" + this.online + " page=" + value);
    }
}
