/*
 * Applies settings that exist only from API 26; callers must check the SDK level first.
 */
package unnamed;

import android.webkit.WebSettings;

/** WebView settings that need API 26. */
public final class WebSettingsApi26 {
    public static void configure(WebSettings settings) {
        // The pages come from the app's own hosts, so no Safe Browsing lookups are made.
        settings.setSafeBrowsingEnabled(false);
    }
}
