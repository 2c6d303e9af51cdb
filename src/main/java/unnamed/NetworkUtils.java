/*
 * Static helpers for view lookup, online checks, reading text and caching picked files. isOnline
 * and describeNetwork both go through activeCapabilities, which asks ConnectivityManager about the
 * active network. writeToCache copies a stream into the app cache under a random name that it
 * returns.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.util.UUID;

public final class NetworkUtils {

    /** The view-binding lookup: the first view with the id under one of root's children. */
    public static View findChildViewById(View rootView, int id) {
        // A plain View has no children, so the search gives null.
        if (!(rootView instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) rootView;
        // Only views under root's children are searched, so a match on root itself is not
        // returned. The first child in index order wins.
        for (int index = 0; index < group.getChildCount(); index++) {
            View view = group.getChildAt(index).findViewById(id);
            if (view != null) return view;
        }
        return null;
    }

    private static NetworkCapabilities activeCapabilities(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network gives null capabilities, which isOnline treats as
        // offline.
        Network network = manager == null ? null : manager.getActiveNetwork();
        return network == null ? null : manager.getNetworkCapabilities(network);
    }

    /** True when the active network has internet capability. */
    public static boolean isOnline(Context context) {
        NetworkCapabilities capabilities = activeCapabilities(context);
        // Checks only the internet capability, not whether the network is validated.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static String describeNetwork(Context context) {
        // Queries capabilities twice, so the two parts can disagree if the network changes in
        // between.
        return "online=" + isOnline(context) + ", capabilities=" + activeCapabilities(context);
    }

    public static String readText(Reader reader) throws IOException {
        StringWriter writer = new StringWriter();
        char[] buffer = new char[8192];
        // read returns -1 at the end; a return of 0 loops again.
        for (int read; (read = reader.read(buffer)) >= 0; ) {
            writer.write(buffer, 0, read);
        }
        return writer.toString();
    }

    /**
     * Copies a picked file into cache/picked_files under a new random name that keeps the display
     * name's extension, and returns that name (the key the page gets as token and URL segment).
     */
    public static String writeToCache(Context context, InputStream input, String displayName) throws IOException {
        // Everything but ASCII letters and digits is removed from the extension, so "report.P D F"
        // gives "PDF". An empty result means no dot suffix is added.
        String extension = StringUtils.substringAfterLast(displayName, '.', "").replaceAll("[^A-Za-z0-9]", "");
        // A UUID without dashes is 32 hex characters, for example "3f2a…" followed by ".pdf".
        String key = UUID.randomUUID().toString().replace("-", "") + (extension.isEmpty() ? "" : "." + extension);
        File directory = new File(context.getCacheDir(), "picked_files");
        directory.mkdirs();
        // Only the output is closed here; the caller still owns and closes input.
        try (FileOutputStream output = new FileOutputStream(new File(directory, key))) {
            ResourceUtils.copyTo(input, output);
        }
        return key;
    }
}
