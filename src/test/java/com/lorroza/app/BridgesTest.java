/*
 * Drives the page's bridge methods on a freshly launched WebViewActivity and checks what each one
 * answers. Quick calls go through call(), which returns the parsed JSON reply at once. Calls that
 * wait on another activity go through send(), which passes a callback to webView.callFromPage and
 * keeps the answer in an AtomicReference. reply() then idles the looper until that answer lands.
 * Picker, camera and detection flows are finished by taking the intent the bridge started from the
 * Robolectric shadow and feeding a result back with receiveResult. open() has to run first in
 * every test, because every helper except jpeg and decode uses the activity or shadow fields it
 * sets.
 */
package com.lorroza.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.lorroza.app.ui.FilePreviewActivity;
import com.lorroza.app.ui.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.AppFlags;

/** The device, image, media, file and longchen bridges as the page calls them; native graphics decode images for real. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BridgesTest {
    /**
     * This server instance is shared through AppHarness with the other test classes, so its error
     * log and files folder outlive one test. That is why lookups below search for a marker unique
     * to this class.
     */
    private static final backend.BackendServer SERVER = AppHarness.SERVER;
    /**
     * Package of the external detection app. installLongchen registers one activity under it so
     * the package manager can resolve the bridge's intent.
     */
    private static final String LC_PKG = "com.android.sdlc.checkterminal";
    /**
     * equipmentId carries spaces and measureId is a bogus value. longchenDetect expects the bridge
     * to pass "E1" trimmed and to replace measureId with a generated one.
     */
    private static final String LC_DETECT = "{\"equipmentId\":\" E1 \",\"factoryId\":\"F1\",\"measureId\":\"bad\"}";
    /**
     * Set by open(); each test launches its own activity, so nothing carries over between tests.
     */
    private WebViewActivity activity;
    private ShadowActivity shadow;

    /**
     * Runs before every test, ahead of the launch in open(), through AppHarness.
     */
    @Before
    public void freshFileProviderRoots() throws Exception {
        AppHarness.freshFileProviderRoots();
    }

    /** getInfo with the app's H5 package and WebView versions, getDeviceId, clearWebViewHistory, reportError, exitApp. */
    @Test
    public void device() throws Exception {
        // The fake WebView package must be installed before open(), so the version getInfo reports
        // is "120.0.1".
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionName = "120.0.1";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        open();
        // Written after launch with commit() so the value is on disk before getInfo runs. The
        // assertion below shows getInfo reads the active version at call time rather than at
        // launch.
        activity.getSharedPreferences("h5_package", 0).edit().putString("active_version", "2.3.4").commit();
        JSONObject info = call("device.getInfo", "{}").getJSONObject("data");
        assertEquals("2.3.4", info.getString("h5PackageVersion"));
        assertEquals("120.0.1", info.getString("webViewVersion"));
        // getInfo and getDeviceId must agree on the same id.
        assertEquals(info.getString("deviceId"), deviceId());
        assertEquals("SUCCESS", call("device.clearWebViewHistory", null).getString("code"));
        assertTrue(shadowOf(activity.webView).wasClearHistoryCalled());
        // The marker "bridges-boom" is what lets the upload be found among the shared server's
        // error logs.
        assertEquals("SUCCESS", call("device.reportError",
                "{\"errorType\":\"JS\",\"message\":\"bridges-boom\",\"pageUrl\":\"https://p/x\",\"extra\":{\"k\":1}}").getString("code"));
        // The report reaches the server asynchronously, so the looper is idled until a log entry
        // containing the marker appears.
        assertTrue(AppHarness.idleUntil(() -> SERVER.errorLogs.stream().anyMatch(s -> s.contains("bridges-boom"))));
        JSONObject report = new JSONObject(SERVER.errorLogs.stream().filter(s -> s.contains("bridges-boom")).findFirst().get());
        // The bridge adds source "H5" itself. The three fields are joined with "|" so one
        // assertion checks them all.
        assertEquals("H5|JS|https://p/x", report.getString("source") + "|" + report.getString("errorType") + "|" + report.getString("pageUrl"));
        // The page's extra object arrives at the server serialized as a string in extraJson, so it
        // is parsed again here.
        assertEquals(1, new JSONObject(report.getString("extraJson")).getInt("k"));
        assertEquals("SUCCESS", call("device.exitApp", null).getString("code"));
        // exitApp answers SUCCESS and finishes the activity rather than only hiding the page.
        assertTrue(activity.isFinishing());
    }

    /** getDeviceId: the emulators' fixed android_id falls back to one generated id kept in prefs; a real one is used. */
    @Test
    public void deviceIdFallback() throws Exception {
        open();
        // Puts the fixed emulator value into the Robolectric settings provider that getDeviceId
        // reads.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String id = deviceId();
        assertNotEquals("9774d56d682e549c", id);
        // The generated fallback is stored under "device_id" in the "mom_device" prefs.
        assertEquals(id, activity.getSharedPreferences("mom_device", 0).getString("device_id", null));
        // A second call returns the stored id instead of generating a new one.
        assertEquals(id, deviceId());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Once a usable android_id is present, it wins over the stored fallback.
        assertEquals("a1b2c3d4e5f60718", deviceId());
    }

    /** An album pick (a content:// uri) answers a JPEG data URL scaled to at most 1280 px and turned by its EXIF orientation. */
    @Test
    public void imagePickAlbum() throws Exception {
        open();
        // send() is used because image.pick answers only after the picker's result is delivered.
        AtomicReference<String> r = send("image.pick", "{}");
        IntentForResult f = shadow.getNextStartedActivityForResult();
        // Action and type are joined so one assertion checks both.
        assertEquals(MediaStore.ACTION_PICK_IMAGES + " image/*", f.intent.getAction() + " " + f.intent.getType());
        // A 3000x1000 picture tagged rotate-90. Its longest side must be scaled down, and it must
        // come out upright.
        File photo = jpeg(new File(activity.getCacheDir(), "album.jpg"), 3000, 1000, ExifInterface.ORIENTATION_ROTATE_90);
        shadow.receiveResult(f.intent, Activity.RESULT_OK, new Intent().setData(provided(photo)));
        JSONArray images = reply(r).getJSONObject("data").getJSONArray("images");
        assertEquals(1, images.length());
        Bitmap bitmap = decode(images.getJSONObject(0));
        // 3000 px is scaled to 1280 px, a factor of about 0.4267. The 1000 px side becomes 426.67,
        // which ends up as 426. The 90-degree turn then swaps the sides, giving 426x1280.
        assertEquals("426x1280", bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /** Camera: with CAMERA granted the picture taken into the FileProvider uri comes back and its temp file goes; a capture started meanwhile keeps its own. */
    @Test
    public void imagePickCamera() throws Exception {
        // CAMERA is granted before launch, so image.pick goes straight to the capture intent
        // without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        open();
        AtomicReference<String> r = send("image.pick", "{\"source\":\"camera\"}");
        IntentForResult f = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, f.intent.getAction());
        // The bridge names the output file for the camera through EXTRA_OUTPUT.
        Uri out = f.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The temp file sits directly in the cache dir under the uri's last segment.
        File shot = new File(activity.getCacheDir(), out.getLastPathSegment());
        jpeg(shot, 800, 600, ExifInterface.ORIENTATION_NORMAL);
        // Null result data is enough: the bridge reads the picture from the output file, not from
        // the returned intent.
        shadow.receiveResult(f.intent, Activity.RESULT_OK, null);
        // The second capture is started before the first reply is read, so it overlaps the first
        // one's encoding and cleanup.
        AtomicReference<String> next = send("image.pick", "{\"source\":\"camera\"}");
        IntentForResult nextCapture = shadow.getNextStartedActivityForResult();
        Bitmap bitmap = decode(reply(r).getJSONObject("data").getJSONArray("images").getJSONObject(0));
        assertEquals("800x600", bitmap.getWidth() + "x" + bitmap.getHeight());
        // The first capture's temp file is removed off the main thread, hence the wait.
        assertTrue(AppHarness.idleUntil(() -> !shot.exists()));
        // The capture started while the first one encoded keeps its own file and uri.
        Uri nextOut = nextCapture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Cleanup of the first capture must not touch this file, which the bridge created when the
        // second capture started.
        File nextShot = new File(activity.getCacheDir(), nextOut.getLastPathSegment());
        assertTrue(nextShot.isFile());
        jpeg(nextShot, 40, 30, ExifInterface.ORIENTATION_NORMAL);
        shadow.receiveResult(nextCapture.intent, Activity.RESULT_OK, null);
        assertEquals("SUCCESS", reply(next).getString("code"));
    }

    /** Branches: permission denied, camera cancelled (temp file removed), a second pick while one runs, an undecodable image skipped. */
    @Test
    public void imagePickBranches() throws Exception {
        open();
        // Without CAMERA granted, the bridge first launches a permission request for result.
        // Cancelling it below is read as a denial.
        AtomicReference<String> r = send("image.pick", "{\"source\":\"camera\"}");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("E_PERMISSION_DENIED", reply(r).getString("code"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        r = send("image.pick", "{\"source\":\"camera\"}");
        IntentForResult f = shadow.getNextStartedActivityForResult();
        // The temp file already exists once the capture intent is started, before any picture is
        // taken.
        File shot = new File(activity.getCacheDir(), ((Uri) f.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        assertTrue(shot.isFile());
        // A pick while another is still waiting is refused at once with E_INTERNAL instead of
        // replacing the pending one.
        assertEquals("E_INTERNAL", call("image.pick", "{}").getString("code"));
        shadow.receiveResult(f.intent, Activity.RESULT_CANCELED, null);
        assertEquals("E_USER_CANCEL", reply(r).getString("code"));
        // A cancelled capture deletes its empty temp file.
        assertFalse(shot.exists());
        r = send("image.pick", "{\"maxCount\":5}");
        f = shadow.getNextStartedActivityForResult();
        // The requested maxCount of 5 is capped to 3 in the picker intent.
        assertEquals(3, f.intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));
        File bad = new File(activity.getCacheDir(), "bad.jpg");
        // Text bytes that can't be decoded as an image.
        Files.write(bad.toPath(), "not a picture".getBytes());
        Intent data = new Intent();
        data.setClipData(ClipData.newRawUri("", Uri.fromFile(bad)));
        // Orientation 1 is ExifInterface.ORIENTATION_NORMAL, so this image needs no turn.
        data.getClipData().addItem(new ClipData.Item(Uri.fromFile(jpeg(new File(activity.getCacheDir(), "ok.jpg"), 40, 30, 1))));
        shadow.receiveResult(f.intent, Activity.RESULT_OK, data);
        // The undecodable item is skipped and the good one is still answered, rather than the
        // whole pick failing.
        assertEquals(1, reply(r).getJSONObject("data").getJSONArray("images").length());
    }

    /** media.pick keeps maxCount of the picked files, copies each to picked_files served at /__picked__/, data URL only within dataUrlMaxMb. */
    @Test
    public void mediaPick() throws Exception {
        open();
        // maxCount 2 drops the third pick. dataUrlMaxMb 0.00001 is about 10 bytes, so the 5-byte
        // a.png gets a data URL and the 16-byte b.png does not.
        AtomicReference<String> r = send("media.pick", "{\"type\":\"image\",\"maxCount\":2,\"dataUrlMaxMb\":0.00001}");
        IntentForResult f = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES + " image/*", f.intent.getAction() + " " + f.intent.getType());
        Intent data = new Intent();
        // shared() writes each file and returns a FileProvider uri for it, like a picker's answer.
        data.setClipData(ClipData.newRawUri("", shared("a.png", "12345")));
        data.getClipData().addItem(new ClipData.Item(shared("b.png", "0123456789abcdef")));
        // The third item is beyond maxCount 2 and must not appear in the answer.
        data.getClipData().addItem(new ClipData.Item(shared("c.png", "c")));
        shadow.receiveResult(f.intent, Activity.RESULT_OK, data);
        JSONArray files = reply(r).getJSONObject("data").getJSONArray("files");
        assertEquals(2, files.length());
        JSONObject a = files.getJSONObject(0);
        assertEquals("a.png 5 image/png", a.getString("name") + " " + a.getLong("size") + " " + a.getString("mimeType"));
        // localUrl is BASE_URL plus "/__picked__/" plus the token. The same token names the copy
        // in picked_files.
        assertEquals(AppFlags.BASE_URL + "/__picked__/" + a.getString("token"), a.getString("localUrl"));
        // The copy kept in cache/picked_files holds the original bytes.
        assertEquals("12345", new String(Files.readAllBytes(new File(activity.getCacheDir(), "picked_files/" + a.getString("token")).toPath())));
        // The data URL carries the mime type and unwrapped base64 of the 5 bytes.
        assertEquals("data:image/png;base64," + Base64.encodeToString("12345".getBytes(), Base64.NO_WRAP), a.getString("dataUrl"));
        // b.png is 16 bytes, over the roughly 10-byte limit, so it has no dataUrl key at all.
        assertFalse(files.getJSONObject(1).has("dataUrl"));
    }

    /** file.pick: the document picker for the default type with the page's mime types, video by the visual picker, busy, cancel. */
    @Test
    public void filePickBranches() throws Exception {
        open();
        // Padded and empty mime types check the cleanup: the intent must carry only
        // "application/pdf".
        AtomicReference<String> r = send("file.pick", "{\"maxCount\":3,\"mimeTypes\":[\" application/pdf \",\"\"]}");
        IntentForResult f = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, f.intent.getAction());
        // maxCount 3 above one turns on EXTRA_ALLOW_MULTIPLE.
        assertTrue(f.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertArrayEquals(new String[]{"application/pdf"}, f.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // The busy state is shared across bridges: media.pick is refused while file.pick is still
        // waiting.
        assertEquals("E_INTERNAL", call("media.pick", "{\"type\":\"video\"}").getString("code"));
        shadow.receiveResult(f.intent, Activity.RESULT_CANCELED, null);
        assertEquals("E_USER_CANCEL", reply(r).getString("code"));
        // With the file pick cancelled, a video pick is accepted. It uses the visual media picker,
        // not the document picker.
        r = send("media.pick", "{\"type\":\"video\"}");
        f = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES + " video/*", f.intent.getAction() + " " + f.intent.getType());
        // RESULT_OK with no data uri and no ClipData is answered as a user cancel.
        shadow.receiveResult(f.intent, Activity.RESULT_OK, new Intent());
        assertEquals("E_USER_CANCEL", reply(r).getString("code"));
    }

    /** file.open downloads through 6 same-protocol redirects (the connection follows them) into cache/shared_files and offers the file to other apps through the FileProvider. */
    @Test
    public void fileOpen() throws Exception {
        open();
        Files.write(new File(SERVER.filesFolder, "bridges.pdf").toPath(), "%PDF-1.4 bridges".getBytes());
        // The requested fileName "a/b:report.pdf" is saved as "b_report.pdf": the part up to the
        // last slash is dropped and ":" becomes "_".
        assertEquals("SUCCESS", fileOpen("/redirect/6/bridges.pdf", "a/b:report.pdf").getString("code"));
        // The view intent is wrapped in a chooser, so the user picks the app.
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The pdf mime type comes with the saved file, not with the redirects.
        assertEquals(Intent.ACTION_VIEW + " application/pdf", view.getAction() + " " + view.getType());
        // The uri points into cache/shared_files through the app's FileProvider authority, the
        // same one provided() uses.
        assertEquals("content://com.lorroza.app.fileprovider/cache/shared_files/b_report.pdf", view.getData().toString());
        // Without the read grant, the receiving app could not open the content uri.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("%PDF-1.4 bridges", new String(Files.readAllBytes(new File(activity.getCacheDir(), "shared_files/b_report.pdf").toPath())));
    }

    /** Refusals: an error page (html), an empty file, HTTP errors, no url; E_DEVICE_NOT_SUPPORT when no app opens it. */
    @Test
    public void fileOpenRefusals() throws Exception {
        open();
        Files.write(new File(SERVER.filesFolder, "page.html").toPath(), "<html>".getBytes());
        // A text/html response is refused even with HTTP success, because it is taken for an auth
        // or error page.
        assertEquals("下载失败：服务端返回 text/html（可能为鉴权/错误页）", fileOpen("/files/page.html", null).getString("message"));
        Files.write(new File(SERVER.filesFolder, "empty.pdf").toPath(), new byte[0]);
        Files.write(new File(SERVER.filesFolder, "ok.pdf").toPath(), "%PDF".getBytes());
        assertEquals("文件内容为空", fileOpen("/files/empty.pdf", null).getString("message"));
        assertEquals("下载失败：HTTP 404", fileOpen("/files/missing.pdf", null).getString("message"));
        // With no url, file.open fails synchronously, so call() suffices here.
        assertEquals("文件地址为空", call("file.open", "{}").getString("message"));
        // From here on, Robolectric's startActivity throws when nothing resolves the intent. The
        // bridge must map that to E_DEVICE_NOT_SUPPORT.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("E_DEVICE_NOT_SUPPORT", fileOpen("/files/ok.pdf", null).getString("code"));
    }

    /** file.preview starts FilePreviewActivity with url, file name (default preview.pdf) and download url; chooserReady is true. */
    @Test
    public void filePreviewAndChooserReady() throws Exception {
        open();
        // No fileName is given, so the default preview.pdf is expected in the extras.
        assertEquals("SUCCESS", call("file.preview", "{\"url\":\"http://h/a.pdf\",\"downloadUrl\":\"http://h/d\"}").getString("code"));
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(FilePreviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://h/a.pdf preview.pdf http://h/d", intent.getStringExtra("extra_pdf_url") + " "
                + intent.getStringExtra("extra_file_name") + " " + intent.getStringExtra("extra_download_url"));
        // callRaw returns the bridge's bare string instead of a parsed envelope, so chooserReady
        // answers "true" directly.
        assertEquals("true", AppHarness.callRaw(activity.webView, "file.chooserReady", null));
    }

    /** startDetect launches the detection app with its extras and a 32-hex measureId and answers the result built from its extras. */
    @Test
    public void longchenDetect() throws Exception {
        open();
        // The detection app is registered before the call, or the bridge refuses with
        // E_DEVICE_NOT_SUPPORT as longchenBranches shows.
        installLongchen();
        AtomicReference<String> r = send("longchen.startDetect", LC_DETECT);
        IntentForResult f = shadow.getNextStartedActivityForResult();
        assertEquals(LC_PKG + ".ui.IntelligentDiagnosis.IntelligentDiagnosisActivity", f.intent.getComponent().getClassName());
        String measureId = f.intent.getStringExtra("measureId");
        // The "bad" measureId from the page is replaced with a fresh 32-digit lowercase hex id.
        assertTrue(measureId, measureId.matches("[0-9a-f]{32}"));
        // device_upload "1" marks a detection run. equipmentId reaches the app trimmed.
        assertEquals("1 E1 F1", f.intent.getStringExtra("device_upload") + " " + f.intent.getStringExtra("equipmentId") + " "
                + f.intent.getStringExtra("factoryId"));
        // The detection app answers with its results as intent extras, one string and one double.
        shadow.receiveResult(f.intent, Activity.RESULT_OK, new Intent().putExtra("detection_status", "OK").putExtra("device_upload_value", 12.5));
        JSONObject data = reply(r).getJSONObject("data");
        // resultCode is the activity result as a string, and Activity.RESULT_OK is -1.
        assertEquals("-1", data.getString("resultCode"));
        // result is a JSON string whose "Data" object holds the returned extras plus the measureId
        // the bridge generated.
        JSONObject result = new JSONObject(data.getString("result")).getJSONObject("Data");
        // The double extra 12.5 reads back as the string "12.5".
        assertEquals("OK 12.5 " + measureId, result.getString("detection_status") + " " + result.getString("device_upload_value")
                + " " + result.getString("measureId"));
    }

    /** Branches: not installed, missing ids, startOfflineUpload (device_upload 2, raw JSON result), busy, cancel, cancel with other extras. */
    @Test
    public void longchenBranches() throws Exception {
        open();
        // Before installLongchen, nothing resolves the detection app, so the call fails at once.
        assertEquals("E_DEVICE_NOT_SUPPORT", call("longchen.startDetect", LC_DETECT).getString("code"));
        installLongchen();
        // A missing factoryId fails synchronously with the incomplete-parameters message.
        assertEquals("龙城跳转参数不完整", call("longchen.startDetect", "{\"equipmentId\":\"E1\"}").getString("message"));
        AtomicReference<String> r = send("longchen.startOfflineUpload", null);
        IntentForResult f = shadow.getNextStartedActivityForResult();
        // The offline upload intent carries exactly one extra, device_upload "2", and no ids.
        assertEquals("1 2", f.intent.getExtras().size() + " " + f.intent.getStringExtra("device_upload"));
        // A detect call while the upload is still waiting is refused with the in-progress message.
        assertEquals("龙城检测进行中", call("longchen.startDetect", LC_DETECT).getString("message"));
        String raw = "{\"data\":{\"detectionStatus\":\"done\"}}";
        // A "payload" extra is passed through as the result string unchanged, not wrapped in
        // "Data".
        shadow.receiveResult(f.intent, Activity.RESULT_OK, new Intent().putExtra("payload", raw));
        assertEquals(raw, reply(r).getJSONObject("data").getString("result"));
        r = send("longchen.startDetect", LC_DETECT);
        // A cancel without data is answered as E_USER_CANCEL.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("E_USER_CANCEL", reply(r).getString("code"));
        r = send("longchen.startDetect", LC_DETECT);
        // A cancel that still returns extras is answered as data instead of an error.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, new Intent().putExtra("note", 7));
        JSONObject data = reply(r).getJSONObject("data");
        // resultCode "0" is Activity.RESULT_CANCELED. The extras appear at the top level of
        // result.
        assertEquals("0 7", data.getString("resultCode") + " " + new JSONObject(data.getString("result")).getInt("note"));
    }

    /**
     * Launches a new activity through AppHarness and keeps its shadow for reading started intents
     * and delivering results.
     */
    private void open() {
        activity = AppHarness.launch();
        shadow = shadowOf(activity);
    }

    /**
     * For bridge methods that answer without waiting on another activity.
     */
    private JSONObject call(String method, String json) throws Exception {
        return AppHarness.call(activity.webView, method, json);
    }

    private String deviceId() throws Exception {
        return call("device.getDeviceId", null).getJSONObject("data").getString("deviceId");
    }

    /**
     * Returns at once. The callback fills the reference whenever the bridge answers, possibly from
     * a later result.
     */
    private AtomicReference<String> send(String method, String json) {
        AtomicReference<String> reply = new AtomicReference<>();
        activity.webView.callFromPage(method, json, reply::set);
        return reply;
    }

    private static JSONObject reply(AtomicReference<String> reply) throws Exception {
        // Idles until the callback has fired. The assertion message "reply" marks a bridge that
        // never answered.
        assertTrue("reply", AppHarness.idleUntil(() -> reply.get() != null));
        return new JSONObject(reply.get());
    }

    private JSONObject fileOpen(String path, String fileName) throws Exception {
        // With org.json, put with a null value removes the key, so a null fileName sends no
        // fileName field at all.
        return reply(send("file.open", new JSONObject().put("url", SERVER.baseUrl() + path).put("fileName", fileName).toString()));
    }

    private void installLongchen() {
        // Makes the package manager resolve the detection activity, which is what the bridge
        // checks before launching it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(
                new ComponentName(LC_PKG, LC_PKG + ".ui.IntelligentDiagnosis.IntelligentDiagnosisActivity"));
    }

    private static File jpeg(File file, int width, int height, int orientation) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank ARGB bitmap of the given size compressed at quality 80 gives a real JPEG
            // that native graphics can decode.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // The orientation tag is written after the JPEG exists, because ExifInterface rewrites the
        // file in place.
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    private static Bitmap decode(JSONObject image) throws Exception {
        String dataUrl = image.getString("dataUrl");
        assertTrue(dataUrl.startsWith("data:image/jpeg;base64,"));
        // 23 is the length of the "data:image/jpeg;base64," prefix asserted just above.
        byte[] bytes = Base64.decode(dataUrl.substring(23), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** A FileProvider uri for a new cache file, as a picker answers. */
    private Uri shared(String name, String content) throws IOException {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes());
        return provided(file);
    }

    private Uri provided(File file) {
        // The authority must match the app's FileProvider. fileOpen's expected uri uses the same
        // one.
        return FileProvider.getUriForFile(activity, "com.lorroza.app.fileprovider", file);
    }
}
