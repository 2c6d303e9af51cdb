/*
 * Robolectric tests for the WebView shell around the H5 page. They cover the crash reporter
 * installed by MomApplication, the update check and the choice of local or remote start URL, and
 * the WebViewClient's interception, page hooks, load errors and external schemes. They also cover
 * the WebChromeClient's file chooser, popups and console messages, window insets and back
 * handling. Most tests launch WebViewActivity through AppHarness and call the clients it
 * installed, reached through the WebView shadow. Reports travel through ClientErrorReporter's
 * executor to the shared test server, so tests poll SERVER.errorLogs or drain that executor.
 */
package com.lorroza.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorroza.app.ui.WebViewActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import unnamed.AppFlags;
import unnamed.ClientErrorReporter;
import unnamed.H5PackageManager;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * Shared test backend; tests publish version data on it and read the error logs it received.
     */
    private static final backend.BackendServer SERVER = AppHarness.SERVER;
    /**
     * Base URL of the local host; in the tests below only https requests to this host are served
     * from local files.
     */
    private static final String HOST = "https://www.app.example/";

    @Before
    public void reset() throws Exception {
        // checkInProgress is static and outlives a test, and the update test leaves it true, so it
        // is cleared here; each test also starts offline with fresh FileProvider roots.
        H5PackageManager.checkInProgress.set(false);
        AppHarness.online(false);
        AppHarness.freshFileProviderRoots();
    }

    /** An uncaught exception becomes a report file, then reaches the previous handler; StartupTask sends it and deletes it on code 0, one the API refuses stays. */
    @Test
    public void crashIsReportedAndPassedOn() throws Exception {
        // The previous default handler is restored in finally, because MomApplication.onCreate
        // replaces the process-wide handler and later tests would otherwise inherit it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passed = new ArrayList<>();
        // A recording handler installed before onCreate lets the test see the crash passed on to
        // whatever handler was already there.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed.add(e));
        MomApplication app = (MomApplication) RuntimeEnvironment.getApplication();
        try {
            app.onCreate();
            // Drains report work from earlier starts so only the new crash file is counted below.
            drainReports();
            RuntimeException crash = new RuntimeException("crash-j1");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(Collections.singletonList(crash), passed);
            File dir = new File(app.getFilesDir(), "client-errors");
            // Exactly one report file exists, written before the handler returned.
            assertEquals(1, dir.listFiles().length);
            assertTrue(read(dir.listFiles()[0]).contains("crash-j1"));
            // A truncated JSON report, which the API refuses, so it must stay on disk after the
            // upload.
            write(new File(dir, "0_cut.json"), "{\"message\":\"cut");
            // A second onCreate runs the startup upload: the crash report is sent and deleted, and
            // the refused one stays, so the directory ends up holding only 0_cut.json.
            app.onCreate();
            assertReported("crash-j1");
            drainReports();
            assertEquals(Collections.singletonList("0_cut.json"), Arrays.asList(dir.list()));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** Offline, or with a check already running, no check runs and the page loads at once. */
    @Test
    public void updateCheckSkippedOfflineOrWhileRunning() throws Exception {
        // A newer version is published, so a check that did run would have something to activate.
        SERVER.publish("2.0.0", null, null, null);
        // Two runs: online with a check already marked running, then offline with none running; in
        // neither may a check start.
        for (boolean running : new boolean[]{true, false}) {
            AppHarness.online(running);
            H5PackageManager.checkInProgress.set(running);
            WebViewActivity a = AppHarness.launch();
            // The loading overlay is already hidden, so the page does not wait on any check.
            assertEquals(View.GONE, ((View) a.binding.loadingOverlay).getVisibility());
            // Waiting on an empty task on EXECUTOR gives any check queued before it time to finish
            // before the version is read.
            H5PackageManager.EXECUTOR.submit(() -> { }).get();
            // No version was activated, and the flag keeps the value it was given, so the skipped
            // check neither set nor cleared it.
            assertEquals("", H5PackageManager.getActiveVersion(a));
            assertEquals(running, H5PackageManager.checkInProgress.get());
            assertEquals(AppFlags.LOCAL_URL, shadowOf(a.webView).getLastLoadedUrl());
        }
    }

    /** When the server disables offline use the remote H5 URL loads. */
    @Test
    public void offlineDisabledLoadsRemoteUrl() throws Exception {
        // versionJson is restored in finally so later tests see the default published version.
        String published = SERVER.versionJson;
        // This publish call is what disables offline use in the check's answer.
        SERVER.publish("2.0.0", null, "maintenance", null);
        AppHarness.online(true);
        try {
            WebViewActivity a = AppHarness.launch();
            // Online, the check runs and the overlay hides only once it is done; after that the
            // remote URL must be the one loaded.
            assertTrue(AppHarness.idleUntil(() -> ((View) a.binding.loadingOverlay).getVisibility() == View.GONE));
            assertEquals(AppFlags.remoteUrl, shadowOf(a.webView).getLastLoadedUrl());
        } finally {
            SERVER.versionJson = published;
        }
    }

    /** Picked files by name; the active version serves index.html for the root and dotted paths, top-level ones too (query dropped); without its index.html, h5/current, then the assets. */
    @Test
    public void servesActiveVersionThenCurrentThenAssets() throws Exception {
        WebViewActivity a = AppHarness.launch();
        File files = a.getFilesDir();
        write(new File(files, "h5/versions/2.0.0/js/app.js"), "js2");
        // active_version names the directory under h5/versions; it holds js/app.js but no
        // index.html yet, so index.html falls through to the next source.
        prefs(a).edit().putString("active_version", "2.0.0").commit();
        // Neither the active version nor h5/current has index.html, so it comes from the bundled
        // assets, compared here against the source asset file.
        assertEquals(read(new File("src/main/assets/index.html")), body(intercept(a, HOST + "index.html")));
        write(new File(files, "h5/current/index.html"), "current");
        // Once h5/current has index.html, it wins over the assets.
        assertEquals("current", body(intercept(a, HOST + "index.html")));
        // A file found in none of the three places is not intercepted (null), so the WebView
        // fetches it from the network.
        assertNull(intercept(a, HOST + "missing.js"));
        write(new File(a.getCacheDir(), "picked_files/p.jpg"), "jpg");
        // The __picked__ prefix maps to cache/picked_files, and the MIME type follows the
        // extension: .jpg gives image/jpeg.
        WebResourceResponse picked = intercept(a, HOST + "__picked__/p.jpg");
        assertEquals("jpg", body(picked));
        assertEquals("image/jpeg", picked.getMimeType());
        write(new File(files, "h5/versions/2.0.0/index.html"), "v2");
        // With the active version's own index.html present, the bare root URL is served from it as
        // text/html with Cache-Control no-cache.
        WebResourceResponse index = intercept(a, HOST);
        assertEquals("v2", body(index));
        assertEquals("text/html", index.getMimeType());
        assertEquals("no-cache", index.getResponseHeaders().get("Cache-Control"));
        write(new File(files, "h5/versions/2.0.0/favicon.ico"), "ico");
        // A top-level dotted path is served from the active version too.
        assertEquals("ico", body(intercept(a, HOST + "favicon.ico")));
        // The query string is dropped before the lookup, so ?v=2 still finds js/app.js, served as
        // application/javascript.
        WebResourceResponse js = intercept(a, HOST + "js/app.js?v=2");
        assertEquals("js2", body(js));
        assertEquals("application/javascript", js.getMimeType());
    }

    /** Traversal out of cache/picked_files or h5/current is blocked; routes without a dot, the api root, other hosts, plain http and remote mode go to the network. */
    @Test
    public void traversalBlockedAndRoutesGoToNetwork() throws Exception {
        WebViewActivity a = AppHarness.launch();
        write(new File(a.getCacheDir(), "picked_files/p.jpg"), "jpg");
        // secret.jpg sits in cache, one level above picked_files, as the target of the traversal
        // attempt.
        write(new File(a.getCacheDir(), "secret.jpg"), "secret");
        File current = new File(a.getFilesDir(), "h5/current");
        write(new File(current, "index.html"), "current");
        // A sibling whose name begins with current, so a bare string-prefix test on the resolved
        // path would let ../current2 through.
        write(new File(a.getFilesDir(), "h5/current2/x.js"), "outside");
        // Files exist for the route and api paths, so a null answer shows they go to the network
        // by rule and not for lack of a file.
        write(new File(current, "orders/list"), "route");
        write(new File(current, "api/data.json"), "{}");
        // %2F is an encoded slash, so the picked path decodes to ../secret.jpg.
        for (String url : new String[]{HOST + "__picked__/..%2Fsecret.jpg", HOST + "../current2/x.js", HOST + "orders/list",
                HOST + "api/data.json", "https://other.example/index.html", "http://www.app.example/index.html"}) {
            assertNull(url, intercept(a, url));
        }
        // With disable_offline set, even an index.html that exists on the local host is left to
        // the network.
        prefs(a).edit().putBoolean("disable_offline", true).commit();
        assertNull(intercept(a, HOST + "index.html"));
    }

    /** Page start injects the API base and syncs the online flag; finish also notifies the page; network changes reach it. */
    @Test
    public void pageHooksSyncNetworkStatus() {
        // Built with its own controller so the test can destroy it and check that the network
        // callback is unregistered.
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class).setup();
        WebViewActivity a = controller.get();
        // A separate WebView receives the API base script, showing that onPageStarted evaluates it
        // on the view passed in, while the online flag goes to the activity's own WebView.
        WebView page = new WebView(a);
        client(a).onPageStarted(page, HOST + "index.html", null);
        assertEquals("window.__MOM_API_BASE__='" + AppFlags.API_BASE + "';", shadowOf(page).getLastEvaluatedJavascript());
        String js = lastJs(a);
        // At page start only the flag is set; the mom:native-network event waits for page finish.
        assertTrue(js.startsWith("window.__MOM_NATIVE_ONLINE__=false;") && !js.contains("mom:native-network"));
        client(a).onPageFinished(a.webView, HOST + "index.html");
        // Offline shows as data-mom-online '0'.
        assertTrue(lastJs(a).contains("'data-mom-online','0'") && lastJs(a).contains("mom:native-network"));
        AppHarness.online(true);
        ConnectivityManager manager = a.getSystemService(ConnectivityManager.class);
        // Each registered network callback is fired by hand after going online; idling the main
        // looper then lets any work they posted run before the check.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(manager.getActiveNetwork(), null);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastJs(a).startsWith("window.__MOM_NATIVE_ONLINE__=true;") && lastJs(a).contains("APPLY_NATIVE_ONLINE__(true)"));
        // Destroying the activity must unregister its network callback.
        controller.destroy();
        assertTrue(shadowOf(manager).getNetworkCallbacks().isEmpty());
    }

    /** Insets pad the root by status bar and the larger of keyboard and navigation bar; #/login gets top 0. */
    @Test
    public void insetsPadRootExceptLoginTop() {
        WebViewActivity a = AppHarness.launch();
        View root = (View) a.binding.root;
        // Status bar 60 gives top 60; bottom is the larger of IME 0 and navigation bar 48, so 48.
        root.dispatchApplyWindowInsets(insets(0));
        assertPadding(root, 60, 48);
        // An IME of 700 beats the navigation bar's 48, so the bottom is 700.
        root.dispatchApplyWindowInsets(insets(700));
        assertPadding(root, 60, 700);
        // On a #/login page the top padding drops to 0 while the bottom stays 700.
        client(a).onPageFinished(a.webView, HOST + "index.html#/login");
        assertPadding(root, 0, 700);
    }

    /** A main-frame error is reported and switches once to the local bundle; sub-frame ones are not; HTTP errors reported. */
    @Test
    public void loadFailuresReportedAndSwitchOnce() throws Exception {
        WebViewActivity a = AppHarness.launch();
        // disable_offline makes the remote URL the page in use, so the main-frame failure below is
        // a remote one.
        prefs(a).edit().putBoolean("disable_offline", true).commit();
        WebViewClient c = client(a);
        // Sub-frame errors cause no switch and no report.
        c.onReceivedError(a.webView, request("https://remote.example/x.js", false), error("sub-j6"));
        // A main-frame remote failure loads LOCAL_URL and shows the switch toast.
        c.onReceivedError(a.webView, request(AppFlags.remoteUrl, true), error("remote-j6"));
        assertEquals(AppFlags.LOCAL_URL, shadowOf(a.webView).getLastLoadedUrl());
        assertEquals("远程H5不可达，已尝试切换到本地离线包", ShadowToast.getTextOfLatestToast());
        // After the switch, the local URL is intercepted again even though disable_offline was
        // set.
        assertNotNull(intercept(a, AppFlags.LOCAL_URL));
        // Moves the current URL away so that any further reload would show as the last loaded URL.
        a.webView.loadUrl("about:blank");
        // A second main-frame failure, now on the local URL, does not switch again: the last URL
        // stays about:blank and only the failure toast with the description shows.
        c.onReceivedError(a.webView, request(AppFlags.LOCAL_URL, true), error("local-j6"));
        assertEquals("about:blank", shadowOf(a.webView).getLastLoadedUrl());
        assertEquals("H5加载失败：local-j6", ShadowToast.getTextOfLatestToast());
        // An HTTP error off the main frame (418) gets no toast and no report; the main-frame 502
        // gets both.
        c.onReceivedHttpError(a.webView, request(HOST + "x.png", false), new WebResourceResponse("text/html", "utf-8", 418, "No", null, null));
        c.onReceivedHttpError(a.webView, request(AppFlags.LOCAL_URL, true),
                new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null));
        assertEquals("主页面HTTP错误：502", ShadowToast.getTextOfLatestToast());
        // Main-frame load errors are reported with errorType RESOURCE.
        assertTrue(assertReported("remote-j6").contains("\"errorType\":\"RESOURCE\""));
        assertReported("local-j6");
        // The HTTP report carries source WEBVIEW, errorType HTTP, the page URL, and the status
        // inside extraJson, which is itself a JSON string.
        JSONObject http = new JSONObject(assertReported("MainFrame HTTP 502"));
        assertEquals("WEBVIEW HTTP " + AppFlags.LOCAL_URL + " 502", http.getString("source") + " " + http.getString("errorType") + " "
                + http.getString("pageUrl") + " " + new JSONObject(http.getString("extraJson")).getInt("status"));
        // Draining first means that sub-frame or 418 reports, had any been queued, would have
        // reached errorLogs by now.
        drainReports();
        assertFalse(SERVER.errorLogs.stream().anyMatch(l -> l.contains("sub-j6") || l.contains("MainFrame HTTP 418")));
    }

    /** Web schemes stay; intent:// opens browsable without component, not into this app; other schemes VIEW. */
    @Test
    public void externalSchemesOpenOtherApps() {
        WebViewActivity a = AppHarness.launch();
        WebViewClient c = client(a);
        // Web schemes match case-insensitively; about: and a scheme-less URL also stay in the
        // WebView (false).
        for (String url : new String[]{"HTTPS://x.example/a", "about:blank", "page#/a"}) {
            assertFalse(url, c.shouldOverrideUrlLoading(a.webView, request(url, true)));
        }
        // Other schemes are handled (true) by a browsable ACTION_VIEW carrying the whole URL.
        assertTrue(c.shouldOverrideUrlLoading(a.webView, request("tel:10086", true)));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("tel:10086", view.getDataString());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        c.shouldOverrideUrlLoading(a.webView, request("intent://pay/#Intent;scheme=alipays;package=com.other;component=com.other/.Pay;end", true));
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals("com.other", intent.getPackage());
        assertNull(intent.getComponent());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        // An intent naming this app's own package is consumed with nothing started.
        assertTrue(c.shouldOverrideUrlLoading(a.webView, request("intent://x/#Intent;scheme=mom;package=com.lorroza.app;end", true)));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** With no app installed intent:// opens its fallback URL and weixin/alipay/others get their hints. */
    @Test
    public void missingAppsFallBackOrHint() {
        WebViewActivity a = AppHarness.launch();
        // With checkActivities on, starting an intent nothing resolves fails, so only the https
        // browser registered below can handle a launch.
        shadowOf(a.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.browser", "com.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(browser, filter);
        WebViewClient c = client(a);
        // No app handles alipays, so the percent-decoded S.browser_fallback_url opens in the
        // browser instead.
        c.shouldOverrideUrlLoading(a.webView, request(
                "intent://pay#Intent;scheme=alipays;package=com.other;S.browser_fallback_url=https%3A%2F%2Fm.example.com%2Fpay;end", true));
        assertEquals("https://m.example.com/pay", shadowOf(a).getNextStartedActivity().getDataString());
        // Without an app, weixin and alipays get their own hint toasts; any other scheme gets a
        // generic toast naming it, here tel, and every case still returns true.
        String[][] hints = {{"weixin://dl/scan", "未检测到微信，请安装微信后重试"}, {"alipays://platformapi", "未检测到支付宝，请安装支付宝后重试"},
                {"tel:1", "未找到可打开该链接的应用：tel"}};
        for (String[] hint : hints) {
            assertTrue(c.shouldOverrideUrlLoading(a.webView, request(hint[0], true)));
            assertEquals(hint[1], ShadowToast.getTextOfLatestToast());
        }
    }

    /** Back asks the page first; "true" stays, otherwise history goes back, else the screen finishes. */
    @Test
    public void backPageThenHistoryThenFinish() {
        WebViewActivity a = AppHarness.launch();
        // Back only asks the page by evaluating window.__handleNativeBack(); handleBackResult acts
        // on the page's answer.
        a.onBackPressed();
        assertTrue(lastJs(a).contains("window.__handleNativeBack()"));
        shadowOf(a.webView).pushEntryToHistory(HOST + "index.html#/b");
        shadowOf(a.webView).pushEntryToHistory(HOST + "index.html#/c");
        // The answer "true" means the page handled back itself, so there is no history step.
        WebViewActivity.handleBackResult(a, "true");
        assertEquals(0, shadowOf(a.webView).getGoBackInvocations());
        // Any other answer goes back while the WebView has history.
        WebViewActivity.handleBackResult(a, "false");
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        assertFalse(a.isFinishing());
        // One goBack left the first of the two pushed entries current with nothing before it, so
        // this time the activity finishes.
        WebViewActivity.handleBackResult(a, "null");
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        assertTrue(a.isFinishing());
    }

    /** The chooser opens for several files, its uris answer the page; with no chooser app the page gets null. */
    @Test
    public void fileChooserAnswersPickedFiles() {
        WebViewActivity a = AppHarness.launch();
        List<Uri[]> answers = new ArrayList<>();
        // Mode 1 is multiple selection and reaches the chooser as EXTRA_ALLOW_MULTIPLE.
        assertTrue(chrome(a).onShowFileChooser(a.webView, answers::add, params(1, false, "image/*")));
        IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertTrue(chooser.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent data = new Intent();
        // Multiple picks come back as ClipData items, answered to the page in item order.
        data.setClipData(ClipData.newRawUri("", Uri.parse("content://p/1")));
        data.getClipData().addItem(new ClipData.Item(Uri.parse("content://p/2")));
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, data);
        assertEquals(Arrays.asList(Uri.parse("content://p/1"), Uri.parse("content://p/2")), Arrays.asList(answers.get(0)));
        // From here an unresolvable chooser fails to start, so the page callback gets null and a
        // toast shows.
        shadowOf(a.getApplication()).checkActivities(true);
        chrome(a).onShowFileChooser(a.webView, answers::add, params(0, false));
        assertNull(answers.get(1));
        assertEquals("未找到可用的文件选择器", ShadowToast.getTextOfLatestToast());
    }

    /** Capture asks for CAMERA (denied: no camera, file dropped); granted, the photo answers (kept also when the camera hands back its output uri); a new chooser ends the old. */
    @Test
    public void fileChooserCapture() throws Exception {
        WebViewActivity a = AppHarness.launch();
        List<Uri[]> first = new ArrayList<>();
        chrome(a).onShowFileChooser(a.webView, first::add, params(0, true, "video/*"));
        File video = a.tempFile;
        assertTrue(video.getName().endsWith(".mp4"));
        IntentForResult permission = shadowOf(a).getNextStartedActivityForResult();
        // On denial the temp file is deleted and the chooser still opens, but without a camera
        // intent.
        shadowOf(a).receiveResult(permission.intent, Activity.RESULT_CANCELED, null);
        assertFalse(video.exists());
        assertFalse(shadowOf(a).getNextStartedActivityForResult().intent.hasExtra(Intent.EXTRA_INITIAL_INTENTS));
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        List<Uri[]> second = new ArrayList<>();
        // Opening a new chooser while the first one is pending answers the first with null.
        chrome(a).onShowFileChooser(a.webView, second::add, params(0, true, "image/*"));
        assertEquals(Collections.singletonList(null), first);
        IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        // Once granted, the camera intent is the first EXTRA_INITIAL_INTENTS entry, and the last
        // segment of its output uri names a file in the cache dir.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(new File(a.getCacheDir(), output.getLastPathSegment()), "photo");
        // RESULT_OK with no data intent: the photo now present at the output uri becomes the
        // answer.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(output, second.get(0)[0]);
        List<Uri[]> third = new ArrayList<>();
        chrome(a).onShowFileChooser(a.webView, third::add, params(0, true, "image/*"));
        chooser = shadowOf(a).getNextStartedActivityForResult();
        output = ((Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(a.getCacheDir(), output.getLastPathSegment());
        write(photo, "photo");
        // The camera may instead return its output uri as data; the same uri must be answered and
        // the photo kept.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(output));
        assertEquals(output, third.get(0)[0]);
        assertTrue("photo kept when the camera answers with its output uri", photo.isFile());
    }

    /** A popup gets a WebView whose first navigation opens in the main WebView; no transport, no popup. */
    @Test
    public void popupOpensInMainWebView() {
        WebViewActivity a = AppHarness.launch();
        boolean[] sent = {false};
        // The handler sets the flag when the transport message is sent, showing that
        // onCreateWindow delivered the popup WebView.
        Handler handler = new Handler(Looper.getMainLooper(), m -> sent[0] = true);
        WebView.WebViewTransport transport = a.webView.new WebViewTransport();
        assertTrue(chrome(a).onCreateWindow(a.webView, false, true, Message.obtain(handler, 1, transport)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent[0]);
        WebView popup = transport.getWebView();
        // The popup's first navigation is cancelled in the popup, loaded in the main WebView, and
        // then the popup is destroyed.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("https://x.example/p", true)));
        assertEquals("https://x.example/p", shadowOf(a.webView).getLastLoadedUrl());
        assertTrue(shadowOf(popup).wasDestroyCalled());
        // A message whose obj is not a WebViewTransport gets no popup (false).
        assertFalse(chrome(a).onCreateWindow(a.webView, false, true, Message.obtain(handler, 1, "none")));
    }

    /** Console errors are reported with source and line; other levels are not. */
    @Test
    public void consoleErrorsReported() throws Exception {
        WebViewActivity a = AppHarness.launch();
        // The warning is ignored; the error is reported as CONSOLE with its source and line.
        chrome(a).onConsoleMessage(new ConsoleMessage("warn-j11", "app.js", 3, ConsoleMessage.MessageLevel.WARNING));
        chrome(a).onConsoleMessage(new ConsoleMessage("err-j11", "app.js", 7, ConsoleMessage.MessageLevel.ERROR));
        String report = assertReported("err-j11");
        // The escaped quote shows the line number sits inside a JSON string nested in the report.
        assertTrue(report.contains("\"errorType\":\"CONSOLE\"") && report.contains("lineNumber\\\":7"));
        drainReports();
        assertFalse(SERVER.errorLogs.stream().anyMatch(l -> l.contains("warn-j11")));
    }

    private static WebViewClient client(WebViewActivity a) {
        return shadowOf(a.webView).getWebViewClient();
    }

    private static WebChromeClient chrome(WebViewActivity a) {
        return shadowOf(a.webView).getWebChromeClient();
    }

    private static String lastJs(WebViewActivity a) {
        return shadowOf(a.webView).getLastEvaluatedJavascript();
    }

    private static SharedPreferences prefs(WebViewActivity a) {
        // The h5_package preferences hold the active_version and disable_offline keys the tests
        // set.
        return a.getSharedPreferences("h5_package", 0);
    }

    /**
     * Asks the activity's WebViewClient about a sub-frame GET of url; null means the request goes
     * to the network.
     */
    private static WebResourceResponse intercept(WebViewActivity a, String url) {
        return client(a).shouldInterceptRequest(a.webView, request(url, false));
    }

    /**
     * A minimal GET without headers, redirect or gesture; mainFrame alone decides how errors and
     * overrides treat it.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Fixed error code -2 with the given description, which report lines are matched on.
     */
    private static WebResourceError error(String description) {
        return new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return description; }
        };
    }

    /**
     * Mode 0 is single and 1 multiple selection; createIntent returns a GET_CONTENT for any type.
     */
    private static WebChromeClient.FileChooserParams params(int mode, boolean capture, String... accept) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return accept; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }

    /**
     * Status bar 60 at the top and navigation bar 48 at the bottom are fixed; only the IME height
     * varies.
     */
    private static WindowInsets insets(int ime) {
        return new WindowInsets.Builder().setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 60, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, ime)).build();
    }

    private static void assertPadding(View view, int top, int bottom) {
        assertEquals(top, view.getPaddingTop());
        assertEquals(bottom, view.getPaddingBottom());
    }

    /**
     * Polls errorLogs until a line containing text arrives and returns the whole line, so callers
     * can check its other fields.
     */
    private static String assertReported(String text) {
        String[] found = {null};
        assertTrue(text, AppHarness.idleUntil(() -> {
            SERVER.errorLogs.stream().filter(l -> l.contains(text)).findFirst().ifPresent(l -> found[0] = l);
            return found[0] != null;
        }));
        return found[0];
    }

    /**
     * Waits on an empty task on the reporter executor so reports queued before it have been
     * handled.
     */
    private static void drainReports() throws Exception {
        ClientErrorReporter.executor.submit(() -> { }).get();
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    /**
     * Reads the whole response stream and decodes it as UTF-8.
     */
    private static String body(WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes(), UTF_8);
    }
}
