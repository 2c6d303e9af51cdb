/*
 * Serves local H5 files to the WebView client from the app's files and its bundled assets. It
 * keeps the Context and its AssetManager for reading files. The static helpers choose a
 * Content-Type from the file extension and set caching headers on each response. blockedRoots
 * lists the first path segments that must go to the network instead.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.webkit.WebResourceResponse;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Where H5WebViewClient reads local H5 files from: the app's files and its bundled assets. */
public final class H5AssetHandler {
    /** First path segments never served locally: the API shares the asset host. */
    public static final Set<String> blockedRoots = FeatureFlags.setOf(new String[]{"api"});

    /**
     * The Context this handler reads from; the asset manager is taken from it once, in the
     * constructor.
     */
    public final Context context;
    public final AssetManager assets;

    public H5AssetHandler(Context context) {
        this.context = context;
        this.assets = context.getAssets();
    }

    public static String guessMimeType(String name) {
        int dot = name.lastIndexOf('.');
        // The extension is the text after the last dot, lowercased with Locale.ROOT so that locale
        // rules such as Turkish casing cannot change it. For example, "app.JS" becomes "js". A
        // name with no dot gives "" and falls to the default.
        switch (dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT)) {
            case "html":
            case "htm":
                return "text/html";
            case "js":
            case "mjs":
                return "application/javascript";
            case "css":
                return "text/css";
            case "json":
            case "map":
                return "application/json";
            case "svg":
                return "image/svg+xml";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "gif":
                return "image/gif";
            case "webp":
                return "image/webp";
            case "ico":
                return "image/x-icon";
            case "woff":
                return "font/woff";
            case "woff2":
                return "font/woff2";
            case "ttf":
                return "font/ttf";
            case "txt":
                return "text/plain";
            case "mp4":
                return "video/mp4";
            case "pdf":
                return "application/pdf";
            case "wasm":
                return "application/wasm";
            // Unknown extensions, including the last part of names such as "x.tar.gz" (which is
            // "gz"), are sent as generic binary.
            default:
                return "application/octet-stream";
        }
    }

    /** index.html is always revalidated so a new version shows at once; other files are cached. */
    public static void applyHeaders(WebResourceResponse response, String path) {
        Map<String, String> headers = new HashMap<>();
        // Only an exact ".html" suffix gets no-cache. Everything else, ".htm" included, may be
        // cached for 86400 seconds, which is one day. These headers replace any the response
        // already had.
        headers.put("Cache-Control", path.endsWith(".html") ? "no-cache" : "max-age=86400");
        response.setResponseHeaders(headers);
    }
}
