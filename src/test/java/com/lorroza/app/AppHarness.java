/*
 * Shared Robolectric test scaffolding. A static initializer builds a temp folder tree, starts one
 * BackendServer and sets the app's base URL properties from its address before any test touches
 * the app. The helpers reset FileProvider's cache, set connectivity, launch WebViewActivity and
 * send page calls, running the main looper until replies arrive.
 */
package com.lorroza.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;

import com.lorroza.app.ui.WebViewActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;
import wendu.dsbridge.DWebView;

/**
 * What the tests share: one backend stand-in on localhost for the whole run (the app reads its base
 * URLs once, from system properties set here before the app's classes load), the network state, the
 * app's own launch of WebViewActivity, and page calls through DWebView.
 */
public final class AppHarness {
    public static final BackendServer SERVER;

    static {
        try {
            // A new temp root per run keeps the h5 and files folders apart from earlier runs.
            File root = Files.createTempDirectory("backend").toFile();
            File h5 = new File(root, "h5");
            File files = new File(root, "files");
            h5.mkdirs();
            files.mkdirs();
            // Gives the h5 folder a minimal index.html before the server starts on it.
            Files.write(new File(h5, "index.html").toPath(), "<html><body>h5</body></html>".getBytes(StandardCharsets.UTF_8));
            SERVER = new BackendServer(h5, files);
            // start returns the base address; the three properties add fixed path suffixes to it.
            String base = SERVER.start();
            System.setProperty("mom.h5.update.base", base + "/mobile-h5");
            System.setProperty("mom.api.base", base + "/api");
            System.setProperty("mom.h5.url", base + "/files/index.html");
        } catch (Exception e) {
            // Any setup failure becomes ExceptionInInitializerError, and later uses of the class
            // then fail with NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    private AppHarness() {
    }

    /** FileProvider caches its roots statically, while Robolectric gives each test a new data dir. */
    public static void freshFileProviderRoots() throws ReflectiveOperationException {
        // Reflection on a private static field; clearing it makes the next getUriForFile rebuild
        // its roots from the current test's directories.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Gives the active network the INTERNET capability (online) or none (offline). */
    public static void online(boolean online) {
        ConnectivityManager manager = context().getSystemService(ConnectivityManager.class);
        // A new capabilities object starts empty, so leaving out INTERNET reports the active
        // network as offline.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Launches WebViewActivity as the launcher does (created, started, resumed, visible). */
    public static WebViewActivity launch() {
        return Robolectric.buildActivity(WebViewActivity.class).setup().get();
    }

    /** Runs the main looper until done() holds or ten seconds pass; background threads post to it. */
    public static boolean idleUntil(java.util.function.BooleanSupplier done) {
        // Wall-clock deadline; the condition is checked before each idle, so a condition that
        // already holds returns at once.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short pause gives worker threads time to post their results between idle
                // passes.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and reports failure instead of waiting on.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** Sends "namespace.method" with its JSON argument as the page does and returns the first reply. */
    public static String callRaw(DWebView webView, String method, String jsonArg) {
        AtomicReference<String> reply = new AtomicReference<>();
        // AtomicReference lets the reply arrive from another thread; null means no reply yet, so a
        // null reply also counts as none.
        webView.callFromPage(method, jsonArg, reply::set);
        if (!idleUntil(() -> reply.get() != null)) {
            throw new AssertionError("no reply to " + method);
        }
        return reply.get();
    }

    public static JSONObject call(DWebView webView, String method, String jsonArg) throws Exception {
        // Throws JSONException when the reply is not a JSON object.
        return new JSONObject(callRaw(webView, method, jsonArg));
    }
}
