package com.lorroza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.lorroza.app.ui.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The start (README): the app in its host, Robolectric, against the backend stand-in; each line of
 * the calls file ("namespace.method {json}", property "calls", default examples/calls.txt) is sent
 * through DWebView as the page sends it and its reply printed. The device cancels every screen the
 * app opens and denies every permission.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static final backend.BackendServer SERVER = AppHarness.SERVER;

    @Test
    public void start() throws Exception {
        unnamed.H5PackageManager.checkInProgress.set(false);
        unnamed.OfflineDbHelper.instance = null;
        SERVER.publish("1.0.1", null, null, null);
        AppHarness.online(true);
        WebViewActivity activity = AppHarness.launch();
        View overlay = (View) activity.binding.loadingOverlay;
        boolean done = AppHarness.idleUntil(() -> overlay.getVisibility() == View.GONE);
        assertTrue("update check finished", done);
        System.out.println("loaded " + activity.lastUrl);
        File calls = new File(System.getProperty("calls", "examples/calls.txt"));
        int answered = 0;
        int sent = 0;
        for (String line : Files.readAllLines(calls.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            String arg = space < 0 ? null : line.substring(space + 1).trim();
            sent++;
            String reply = send(activity, method, arg);
            System.out.println(method + " -> " + reply);
            if (reply != null) {
                answered++;
            }
        }
        assertEquals("every call answered", sent, answered);
    }

    /** J2: the main screen shows "正在检查更新…" and registers all 11 bridges. */
    @Test
    public void mainScreenComesUpWithTheBridges() throws Exception {
        AppHarness.online(false);
        WebViewActivity activity = AppHarness.launch();
        assertEquals("正在检查更新…", ((TextView) activity.binding.loadingText).getText().toString());
        for (String namespace : new String[]{"device", "scan", "image", "file", "media", "longchen", "patrolOffline",
                "offlineFile", "hiddenDangerOffline", "flocIndex", "schemePack"}) {
            try {
                activity.webView.callFromPage(namespace + ".noSuchMethod", null, reply -> { });
                fail(namespace);
            } catch (IllegalStateException e) {
                assertTrue(namespace, e.getCause() instanceof NoSuchMethodException);
                assertTrue(namespace + " registered", !e.getCause().getMessage().startsWith("no object under namespace"));
            }
        }
    }

    /** Sends one call; a screen or permission request the app opens meanwhile is cancelled or denied. */
    private static String send(Activity activity, String method, String arg) {
        AtomicReference<String> reply = new AtomicReference<>();
        try {
            ((WebViewActivity) activity).webView.callFromPage(method, arg, reply::set);
        } catch (IllegalStateException e) {
            return "error: " + e.getCause();
        }
        ShadowActivity shadow = shadowOf(activity);
        AppHarness.idleUntil(() -> {
            ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
            if (forResult != null) {
                shadow.receiveResult(forResult.intent, Activity.RESULT_CANCELED, null);
            }
            return reply.get() != null;
        });
        return reply.get();
    }
}
