/*
 * Holds the views of one screen layout in untyped fields, so every reader casts each field to its
 * view type.
 */
package unnamed;

/**
 * Views of layout activity_webview: root (FrameLayout), loadingOverlay (LinearLayout), loadingText
 * (TextView) and webView (DWebView). Built from a Request, it holds that request in root.
 */
public final class ActivityWebviewBinding {
    public final Object root;
    public final Object loadingOverlay;
    public final Object loadingText;
    public final Object webView;

    public ActivityWebviewBinding(Object root, Object loadingOverlay, Object loadingText, Object webView) {
        this.root = root;
        this.loadingOverlay = loadingOverlay;
        this.loadingText = loadingText;
        this.webView = webView;
    }

    /**
     * The one-argument form fills only root; the three view fields stay null.
     */
    public ActivityWebviewBinding(Object request) {
        this(request, null, null, null);
    }
}
