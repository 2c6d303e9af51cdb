/*
 * Robolectric tests that boot WebViewActivity against the shared local backend. start replays a
 * script of bridge calls and asserts that each gets a reply. While waiting, send and serve run the
 * looper, accept each dialog, and answer passes every intent started for a result to the matching
 * handler. The second test checks the loading text and that every bridge namespace is registered.
 */
package com.lorroza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lorroza.app.ui.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The start (README): the app in its host, Robolectric, against the backend stand-in; each line of
 * the calls file ("namespace.method {json}", property "calls", default examples/calls.txt; "${base}"
 * stands for the stand-in's address, which serves the calls file's folder under /files/) is sent
 * through DWebView as the page sends it and its reply printed. The host plays the device and its
 * user: it grants the permissions the app asks for, runs the app's own screens started for a result
 * and hands their results back, answers the system pickers with the files named by the property
 * "pick" (comma-separated) through content:// uris, and cancels other apps' screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static final backend.BackendServer SERVER = AppHarness.SERVER;
    /**
     * Action and extras of the system permission request, which answer replies to directly.
     */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    /**
     * Picker actions answered with the files named by the pick property.
     */
    private static final List<String> PICKERS = Arrays.asList(MediaStore.ACTION_PICK_IMAGES, Intent.ACTION_OPEN_DOCUMENT);

    @Test
    public void start() throws Exception {
        // Clears static state left by an earlier test in the same JVM: the update check's
        // in-progress flag and the cached OfflineDbHelper instance.
        unnamed.H5PackageManager.checkInProgress.set(false);
        unnamed.OfflineDbHelper.instance = null;
        // Must run before any content uri is made, so FileProvider maps this test's data dir.
        AppHarness.freshFileProviderRoots();
        // Publishes version 1.0.1 on the server before launch, so the startup update check finds
        // it.
        SERVER.publish("1.0.1", null, null, null);
        AppHarness.online(true);
        WebViewActivity activity = AppHarness.launch();
        View overlay = (View) activity.binding.loadingOverlay;
        boolean done = AppHarness.idleUntil(() -> overlay.getVisibility() == View.GONE);
        assertTrue("update check finished", done);
        System.out.println("loaded " + activity.lastUrl);
        File calls = new File(System.getProperty("calls", "examples/calls.txt"));
        // Copies every file beside the calls file into the server's files folder, so calls that
        // name ${base} URLs under /files/ can reach them.
        for (File example : calls.getAbsoluteFile().getParentFile().listFiles(File::isFile)) {
            Files.copy(example.toPath(), new File(SERVER.filesFolder, example.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        int answered = 0;
        int sent = 0;
        for (String line : Files.readAllLines(calls.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim().replace("${base}", SERVER.baseUrl());
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The method runs up to the first space, and the trimmed rest is the JSON argument,
            // e.g. "device.info {}" gives "device.info" and "{}"; a line without a space sends
            // null.
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            String arg = space < 0 ? null : line.substring(space + 1).trim();
            sent++;
            String reply = send(activity, method, arg);
            System.out.println(method + " -> " + reply);
            // send returns null only when no reply came in time; a rejected call returns its error
            // text, which counts as answered.
            if (reply != null) {
                answered++;
            }
        }
        assertEquals("every call answered", sent, answered);
    }

    /** The main screen shows "正在检查更新…" and registers all 11 bridges. */
    @Test
    public void mainScreenComesUpWithTheBridges() throws Exception {
        // Offline before launch; only the loading text shown at launch is checked.
        AppHarness.online(false);
        WebViewActivity activity = AppHarness.launch();
        assertEquals("正在检查更新…", ((TextView) activity.binding.loadingText).getText().toString());
        for (String namespace : new String[]{"device", "scan", "image", "file", "media", "longchen", "patrolOffline",
                "offlineFile", "hiddenDangerOffline", "flocIndex", "schemePack"}) {
            try {
                // A missing method is the probe: an unknown namespace and a missing method both
                // throw IllegalStateException wrapping NoSuchMethodException, and only the message
                // tells them apart.
                activity.webView.callFromPage(namespace + ".noSuchMethod", null, reply -> { });
                fail(namespace);
            } catch (IllegalStateException e) {
                assertTrue(namespace, e.getCause() instanceof NoSuchMethodException);
                assertTrue(namespace + " registered", !e.getCause().getMessage().startsWith("no object under namespace"));
            }
        }
    }

    /** Sends one call and plays the device until it is answered. */
    private static String send(WebViewActivity activity, String method, String arg) throws Exception {
        AtomicReference<String> reply = new AtomicReference<>();
        try {
            // A call that cannot be dispatched throws at once; its cause becomes the reply text so
            // the script keeps going.
            activity.webView.callFromPage(method, arg, reply::set);
        } catch (IllegalStateException e) {
            return "error: " + e.getCause();
        }
        // The reply may depend on screens, pickers or permission prompts the app opens, so serve
        // answers them while waiting.
        serve(activity, () -> reply.get() != null);
        return reply.get();
    }

    /** Answers what the activity starts for a result (request code >= 0) until done holds; confirms a dialog it shows. */
    private static void serve(Activity activity, BooleanSupplier done) {
        ShadowActivity shadow = shadowOf(activity);
        AppHarness.idleUntil(() -> {
            // Each started intent leaves the queue once; one with a negative request code expects
            // no result and is dropped.
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            if (started != null && started.requestCode >= 0) {
                try {
                    answer(activity, started.intent);
                } catch (Exception e) {
                    // The BooleanSupplier lambda cannot throw checked exceptions, so they are
                    // wrapped and fail the test.
                    throw new IllegalStateException(e);
                }
            }
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                // Accepts the latest dialog on every pass while it is showing.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            return done.getAsBoolean();
        });
    }

    private static void answer(Activity activity, Intent intent) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        ComponentName component = intent.getComponent();
        String picks = System.getProperty("pick", "");
        // Grants every requested permission and returns an all-zero results array, since 0 is
        // PackageManager.PERMISSION_GRANTED.
        if (REQUEST_PERMISSIONS.equals(intent.getAction())) {
            String[] names = intent.getStringArrayExtra(PERMISSION_NAMES);
            shadowOf(activity.getApplication()).grantPermissions(names);
            Intent granted = new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, new int[names.length]);
            shadow.receiveResult(intent, Activity.RESULT_OK, granted);
        } else if (component != null && component.getPackageName().equals(activity.getPackageName())) {
            Activity screen = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup().get();
            serve(screen, screen::isFinishing);
            shadow.receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        } else if (PICKERS.contains(intent.getAction()) && !picks.isEmpty()) {
            // Copies the picks under the cache dir, because getUriForFile only maps files inside
            // FileProvider's configured roots; a repeated name overwrites.
            File gallery = new File(activity.getCacheDir(), "gallery");
            gallery.mkdirs();
            Intent data = new Intent();
            for (String path : picks.split(",")) {
                File copy = new File(gallery, new File(path).getName());
                Files.copy(new File(path).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Uri uri = FileProvider.getUriForFile(activity, "com.lorroza.app.fileprovider", copy);
                // The first uri goes into both data and a new ClipData, and later uris become
                // extra items, e.g. pick=a.jpg,b.jpg gives data a.jpg and two clip items.
                if (data.getClipData() == null) {
                    data.setData(uri).setClipData(ClipData.newRawUri("", uri));
                } else {
                    data.getClipData().addItem(new ClipData.Item(uri));
                }
            }
            shadow.receiveResult(intent, Activity.RESULT_OK, data);
        } else {
            // Any other request, or a picker with no pick property, is cancelled with no data.
            shadow.receiveResult(intent, Activity.RESULT_CANCELED, null);
        }
    }
}
