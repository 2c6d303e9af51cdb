package com.lorroza.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import unnamed.ClientErrorReporter;
import unnamed.StartupTask;

@RunWith(RobolectricTestRunner.class)
public class ClientErrorReportTest {
    private static final backend.BackendServer SERVER = AppHarness.SERVER;
    private final Context context = AppHarness.context();
    private final File dir = new File(context.getFilesDir(), "client-errors");

    /** J12: a WebView error becomes a report file, is posted to the API and deleted once it answers code 0. */
    @Test
    public void webViewErrorIsPostedAndDeleted() throws Exception {
        String message = "boom " + System.nanoTime();
        ClientErrorReporter.reportWebViewError("HTTP", message, "https://page/x", "{\"status\":500}");
        drain();
        JSONObject report = received(message);
        assertEquals("WEBVIEW", report.getString("source"));
        assertEquals("HTTP", report.getString("errorType"));
        assertEquals("https://page/x", report.getString("pageUrl"));
        assertEquals(500, new JSONObject(report.getString("extraJson")).getInt("status"));
        assertEquals(0, dir.list().length);
    }

    /** J12: a report is a JSON file; StartupTask sends the pending ones; one the API refuses (code 400) is kept, the others still go. */
    @Test
    public void startupUploadKeepsRefusedReport() throws Exception {
        String message = "pending " + System.nanoTime();
        drain();
        ClientErrorReporter.enqueueReport(context, "NATIVE", "CRASH", message, "stack", null, null);
        File[] written = dir.listFiles();
        assertEquals(1, written.length);
        assertEquals(message, new JSONObject(new String(Files.readAllBytes(written[0].toPath()), UTF_8)).getString("message"));
        Files.write(new File(dir, "0_cut.json").toPath(), "{\"message\":\"cut".getBytes(UTF_8));
        ClientErrorReporter.executor.execute(new StartupTask(context, 1));
        drain();
        assertEquals("CRASH", received(message).getString("errorType"));
        assertArrayEquals(new String[]{"0_cut.json"}, dir.list());
    }

    /** J12: never more than 50 report files; a new report removes the oldest. */
    @Test
    public void reportFilesCappedAtFifty() throws Exception {
        drain();
        dir.mkdirs();
        for (int i = 100; i < 152; i++) {
            Files.write(new File(dir, i + "_old.json").toPath(), "{}".getBytes(UTF_8));
        }
        ClientErrorReporter.enqueueReport(context, "H5", "JS", "new", null, null, null);
        assertEquals(50, dir.list().length);
        for (int i = 100; i < 103; i++) {
            assertFalse(new File(dir, i + "_old.json").exists());
        }
        assertTrue(new File(dir, "103_old.json").exists());
    }

    private static void drain() throws Exception {
        ClientErrorReporter.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
    }

    private static JSONObject received(String message) throws Exception {
        for (String body : SERVER.errorLogs) {
            if (new JSONObject(body).optString("message").equals(message)) {
                return new JSONObject(body);
            }
        }
        throw new AssertionError("not received: " + message);
    }
}
