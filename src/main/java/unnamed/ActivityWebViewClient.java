/*
 * Keeps no popup window alive: the first URL a popup WebView tries to load goes to the main
 * WebView. When WebViewActivity counts the scheme as external, it goes to another app instead.
 */
package unnamed;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorroza.app.ui.WebViewActivity;

/**
 * Client of a popup window's WebView: the popup's first navigation is opened in the main WebView
 * (or in another app for an external scheme) and the popup is dropped.
 */
public final class ActivityWebViewClient extends WebViewClient {
    public final WebViewActivity activity;

    public ActivityWebViewClient(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        WebViewActivity webViewActivity = this.activity;
        if (WebViewActivity.isExternalScheme(webViewActivity, url)) {
            WebViewActivity.openExternalScheme(webViewActivity, url);
        } else {
            webViewActivity.webView.loadUrl(url.toString());
        }
        // Only the target URL was needed, so the popup is destroyed right after its first
        // navigation.
        view.destroy();
        // Returning true stops the popup from loading the URL itself.
        return true;
    }
}
