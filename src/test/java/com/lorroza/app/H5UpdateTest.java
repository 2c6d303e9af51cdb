/*
 * Tests H5PackageManager updating the offline web package against the shared backend. Each test
 * publishes a version on SERVER, writing an index.html whose body is the version so the installed
 * copy can be identified. The update is then run through checkForUpdate directly or through an
 * online app launch. setUp and tearDown save and restore the server's version JSON and index.html,
 * and setUp clears checkInProgress so a check left over from another test can't block this one.
 * Checks are throttled, so unthrottle() removes last_check_ts whenever the next check must really
 * contact the server.
 */
package com.lorroza.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import com.lorroza.app.ui.WebViewActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import unnamed.ActionHandler;
import unnamed.AppFlags;
import unnamed.AppVersionTooLow;
import unnamed.NoUpdate;
import unnamed.H5PackageManager;
import unnamed.H5Updated;
import unnamed.OfflineDisabled;
import unnamed.UpdateFailed;
import unnamed.UpdateResult;

@RunWith(RobolectricTestRunner.class)
public class H5UpdateTest {
    private static final backend.BackendServer SERVER = AppHarness.SERVER;
    /**
     * The server builds its packages from this file, so publish() rewrites it for each version.
     */
    private static final File INDEX = new File(SERVER.h5Folder, "index.html");
    private String savedJson;
    private byte[] savedIndex;
    private WebViewActivity activity;

    @Before
    public void setUp() throws Exception {
        savedJson = SERVER.versionJson;
        savedIndex = Files.readAllBytes(INDEX.toPath());
        // Cleared so a check still flagged from an earlier test does not make this test's checks
        // skip.
        H5PackageManager.checkInProgress.set(false);
    }

    @After
    public void tearDown() throws Exception {
        // Restores the shared server's page and version JSON for the other test classes.
        Files.write(INDEX.toPath(), savedIndex);
        SERVER.versionJson = savedJson;
    }

    /** As the app runs them: "正在检查更新…" over the page, each stage's text, the published package installed, its page loaded and served. */
    @Test
    public void onlineStartInstallsAndLoadsPackage() throws Exception {
        publish("1.2.0", null, null);
        AppHarness.online(true);
        // This task holds the update executor until countDown. The test relies on the check queued
        // by the launch waiting behind it, so the first text can be read and the watcher attached
        // before any stage changes.
        CountDownLatch gate = new CountDownLatch(1);
        H5PackageManager.EXECUTOR.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        try {
            activity = AppHarness.launch();
            TextView text = (TextView) activity.binding.loadingText;
            View overlay = (View) activity.binding.loadingOverlay;
            assertEquals("正在检查更新…", text.getText().toString());
            assertEquals(View.VISIBLE, overlay.getVisibility());
            List<String> texts = new ArrayList<>();
            text.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
                public void onTextChanged(CharSequence s, int a, int b, int c) { texts.add(s.toString()); }
                public void afterTextChanged(Editable s) { }
            });
            gate.countDown();
            // The overlay is hidden once the new page is switched in.
            assertTrue(AppHarness.idleUntil(() -> overlay.getVisibility() == View.GONE));
            assertEquals(Arrays.asList("正在检查更新…", "正在下载新版本…", "正在切换版本…"), texts);
        } finally {
            // Released here too, so a failed assertion never leaves the executor blocked for later
            // tests.
            gate.countDown();
        }
        assertEquals("1.2.0", active());
        assertEquals(html("1.2.0"), current());
        assertEquals(AppFlags.LOCAL_URL, shadowOf(activity.webView).getLastLoadedUrl());
        // A dynamic proxy stands in for WebResourceRequest, answering every method with the
        // LOCAL_URL uri. It is used here for its url.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(AppFlags.LOCAL_URL));
        // The page is read back through the client's request interception, which serves the
        // installed package.
        byte[] page = activity.webView.getWebViewClient().shouldInterceptRequest(activity.webView, request).getData().readAllBytes();
        assertEquals(html("1.2.0"), new String(page, UTF_8));
    }

    /** No request within 30 min; same version repairs h5/current; a newer one replaces it; the oldest of three is pruned. */
    @Test
    public void throttleRepairReplaceAndPrune() throws Exception {
        offline();
        String v1 = publish("1.0.0", null, null);
        // The first check installs 1.0.0.
        assertTrue(check() instanceof H5Updated);
        // With no version JSON on the server, NoUpdate shows no request was made inside the
        // throttle window.
        SERVER.versionJson = null;
        assertSame(NoUpdate.INSTANCE, check());
        SERVER.versionJson = v1;
        // Deleting the installed page, then checking the same version again, shows the check
        // repairs h5/current rather than skipping it.
        new File(activity.getFilesDir(), "h5/current/index.html").delete();
        unthrottle();
        assertSame(NoUpdate.INSTANCE, check());
        assertEquals(html("1.0.0"), current());
        // Dating 1.0.0 back by its modification time makes it the oldest, so it is the one pruned
        // once a third version arrives.
        new File(activity.getFilesDir(), "h5/versions/1.0.0").setLastModified(1000L);
        unthrottle();
        publish("2.0.0", null, null);
        assertTrue(check() instanceof H5Updated);
        assertEquals("2.0.0", active());
        assertEquals(html("2.0.0"), current());
        unthrottle();
        publish("3.0.0", null, null);
        assertTrue(check() instanceof H5Updated);
        // Three versions existed after 3.0.0 was installed, and only the two newest are kept.
        String[] kept = new File(activity.getFilesDir(), "h5/versions").list();
        Arrays.sort(kept);
        assertEquals(Arrays.asList("2.0.0", "3.0.0"), Arrays.asList(kept));
    }

    /** A wrong sha256 or another package's signature fails the update, keeps the active version and drops the download. */
    @Test
    public void badHashOrSignatureKeepsActiveVersion() throws Exception {
        offline();
        String v1 = publish("1.0.0", null, null);
        check();
        unthrottle();
        String v2 = publish("2.0.0", null, null);
        // The first JSON carries a different 64-character sha256. The second carries v1's
        // signature, valid but for another package.
        String[] jsons = {v2.replace(field(v2, "sha256"), "0".repeat(64)), v2.replace(field(v2, "signature"), field(v1, "signature"))};
        String[] messages = {"sha256 mismatch", "signature verify failed"};
        for (int i = 0; i < 2; i++) {
            // No unthrottle between the two rounds: the test relies on a failed check not starting
            // the throttle window.
            SERVER.versionJson = jsons[i];
            UpdateResult result = check();
            assertTrue(messages[i], ((UpdateFailed) result).message.startsWith(messages[i]));
            assertEquals("1.0.0", active());
            assertEquals(html("1.0.0"), current());
            assertFalse(new File(activity.getFilesDir(), "h5/versions/2.0.0").exists());
            // The failed download is also removed from the h5-update cache folder.
            assertEquals(0, new File(activity.getCacheDir(), "h5-update").list().length);
        }
    }

    /** disableOffline gives its reason; a minAppVersion above the app installs nothing. */
    @Test
    public void disableOfflineAndMinAppVersion() throws Exception {
        offline();
        // disableReason is passed straight through as OfflineDisabled.reason.
        publish("1.0.0", null, "maintenance");
        assertEquals("maintenance", ((OfflineDisabled) check()).reason);
        unthrottle();
        // "1.0.1103" is taken as above the app's own version, so nothing is installed.
        publish("1.0.0", "1.0.1103", null);
        assertSame(AppVersionTooLow.INSTANCE, check());
        assertTrue(AppFlags.isLocalMode(activity));
        // getActiveVersion returns an empty string because no version was ever installed in this
        // test.
        assertEquals("", active());
    }

    /** Version order: numeric parts left to right, missing parts as 0, digits of "rc1" count. */
    @Test
    public void versionComparison() {
        // The digits inside "rc1" become a third part, giving 2, 0, 1.
        assertEquals(Arrays.asList(2L, 0L, 1L), H5PackageManager.parseVersionParts("2.0-rc1"));
        // 2.0.1 against 2.0 padded with 0 makes the rc version the greater one.
        assertEquals(1, H5PackageManager.compareVersions("2.0-rc1", "2.0"));
        assertEquals(0, H5PackageManager.compareVersions("1.2", "1.2.0"));
        // Parts compare as numbers, so 10 beats 9, unlike a string comparison.
        assertEquals(1, H5PackageManager.compareVersions("1.10", "1.9"));
        assertEquals(-1, H5PackageManager.compareVersions("1.9.9", "1.10"));
    }

    private void offline() {
        AppHarness.online(false);
        activity = AppHarness.launch();
    }

    private UpdateResult check() {
        return H5PackageManager.checkForUpdate(activity.getApplicationContext(), new ActionHandler(activity, 1));
    }

    private void unthrottle() {
        // Without this removal, a check within 30 minutes of the last one returns NoUpdate without
        // contacting the server.
        activity.getSharedPreferences("h5_package", Context.MODE_PRIVATE).edit().remove("last_check_ts").commit();
    }

    private String active() {
        return H5PackageManager.getActiveVersion(activity);
    }

    private String current() throws Exception {
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), "h5/current/index.html").toPath()), UTF_8);
    }

    private static String publish(String version, String minAppVersion, String disableReason) throws Exception {
        Files.write(INDEX.toPath(), html(version).getBytes(UTF_8));
        // Returns the version JSON the server now serves, which tests keep to restore or alter
        // later.
        return SERVER.publish(version, minAppVersion, disableReason, null);
    }

    private static String html(String version) {
        return "<html><body>" + version + "</body></html>";
    }

    private static String field(String json, String name) throws Exception {
        return new JSONObject(json).getString(name);
    }
}
