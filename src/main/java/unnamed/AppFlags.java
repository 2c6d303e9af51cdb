/*
 * Holds the app's page and server addresses and decides between local and remote pages. The base
 * URLs come from JVM system properties when the class loads, with built-in defaults. isLocalMode
 * reads the activity's fallback flag and a stored preference on every call.
 */
package unnamed;

import android.content.Context;

import com.lorroza.app.ui.WebViewActivity;

/**
 * The app's build settings. The base URLs are read from system properties whose defaults are the
 * app's own addresses, so a run can point them at another server.
 */
public final class AppFlags {
    /** Host under which the bundled or downloaded H5 files are served by H5WebViewClient. */
    public static final String ASSET_HOST = "www.app.example";
    /**
     * LOCAL_URL below is the entry page under this host.
     */
    public static final String BASE_URL = "https://" + ASSET_HOST;
    public static final String LOCAL_URL = BASE_URL + "/index.html";
    /**
     * Read once when the class loads; setting the property later has no effect.
     */
    public static final String remoteUrl = System.getProperty("mom.h5.url", "https://www.app.example");
    public static final String API_BASE = System.getProperty("mom.api.base", "https://www.app.example/api");
    public static final String H5_UPDATE_BASE = System.getProperty("mom.h5.update.base", "https://updates.example/mobile-h5");

    /**
     * Local pages are used unless the server has disabled offline use, and always once the
     * activity has fallen back to them after the remote page failed.
     */
    public static boolean isLocalMode(Context context) {
        // The fallback flag wins over the preference, so after a remote failure the local pages
        // stay in use.
        if (context instanceof WebViewActivity && ((WebViewActivity) context).fallbackTried) {
            return true;
        }
        // With no stored value the flag counts as false, so a fresh install starts in local mode.
        return !context.getApplicationContext()
                .getSharedPreferences("h5_package", Context.MODE_PRIVATE).getBoolean("disable_offline", false);
    }
}
