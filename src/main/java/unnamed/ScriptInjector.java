/*
 * Always throws UnsupportedOperationException and reads none of its arguments, so every caller
 * must handle that exception and keep its existing injection path.
 */
package unnamed;

import android.webkit.WebView;

import java.util.Set;

/**
 * Adds a script that runs before any page script. Callers come here only when FeatureFlags reports
 * DOCUMENT_START_SCRIPT; the framework WebView has no call for it, so the request is refused and
 * the page-start injection stays in use.
 */
public final class ScriptInjector {
    public static void addDocumentStartScript(WebView webView, String script, Set<String> allowedOrigins) {
        throw new UnsupportedOperationException("DOCUMENT_START_SCRIPT is not supported by this WebView");
    }
}
