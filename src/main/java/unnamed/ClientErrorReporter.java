/*
 * Stores client error reports as JSON files under the app's files directory and later posts them
 * one at a time to the backend. reportWebViewError hands its arguments to a ReportTask on a
 * single-thread executor. enqueueReport prunes old files, builds the body from device data, the
 * static volatile fields and AppFlags, and writes a new file. uploadPendingErrors is guarded by
 * UPLOADING so only one pass runs at a time, and postErrorLog decides success from both the HTTP
 * status and the response's business code.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户端错误采集与上报。
 *
 * {@link #enqueueReport} 将错误信息和设备信息写成本地 JSON 文件，存放于 `files/client-errors`；
 * {@link #uploadPendingErrors} 读取目录中的待上报文件，逐条 POST 到后端接口，根据响应体中的业务 code
 * 判定是否成功，上报成功后删除本地文件。
 */
public final class ClientErrorReporter {

    private static final String TAG = "ClientErrorReporter";
    private static final String DIR_NAME = "client-errors";
    /**
     * This caps the existing pending files kept before a new one is written. For example, with 52
     * files the overflow is 3, and the 3 files that ListUtils.take picks from the sorted list are
     * deleted, leaving 49 plus the new file.
     */
    private static final int MAX_PENDING_FILES = 49;
    /**
     * These character caps are applied through truncate to message and stack; extraJson uses its
     * own 4000 cap when the body is built.
     */
    private static final int MAX_MESSAGE_LEN = 2000;
    private static final int MAX_STACK_LEN = 8000;

    /**
     * Volatile, so a value set on one thread is seen by callers of reportWebViewError on other
     * threads.
     */
    public static volatile Context appContext;
    /**
     * When blank, the report's h5EntryUrl falls back to AppFlags.remoteUrl.
     */
    public static volatile String h5EntryUrl = "";

    public static volatile String webViewVersion = "";

    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new WorkerThreadFactory(0));

    /**
     * Set while an upload pass is running, and cleared in uploadPendingErrors' finally block,
     * which also covers its early returns.
     */
    public static final AtomicBoolean UPLOADING = new AtomicBoolean(false);

    public static void enqueueReport(
        Context context,
        String source,
        String errorType,
        String message,
        String stack,
        String pageUrl,
        String extraJson
    ) throws IOException, JSONException {
        File dir = new File(context.getFilesDir(), DIR_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // listFiles returns null when the directory cannot be read; pruning is then skipped and
        // the new file is still written.
        File[] currentFiles = dir.listFiles(new PendingFileFilter(0));
        if (currentFiles != null) {
            File[] sorted = currentFiles;
            if (sorted.length > 1) {
                sorted = Arrays.copyOf(sorted, sorted.length);
                Arrays.sort(sorted, new FileOrderComparator(1));
            }
            List<File> ordered = Arrays.asList(sorted);
            // 为新文件留位，删除超出上限的旧文件
            int overflow = ordered.size() - MAX_PENDING_FILES;
            if (overflow > 0) {
                Iterator staleFiles = ListUtils.take(ordered, overflow).iterator();
                while (staleFiles.hasNext()) {
                    //noinspection ResultOfMethodCallIgnored
                    ((File) staleFiles.next()).delete();
                }
            }
        }
        // The fixed device and configuration fields go in first. Keys copied from extraJson
        // replace any of them with the same name, because put overwrites.
        JSONObject extraPayload = new JSONObject()
            .put("useLocalAsset", true)
            .put("apiBase", AppFlags.API_BASE)
            .put("h5Url", AppFlags.remoteUrl)
            .put("model", Build.MODEL)
            .put("manufacturer", Build.MANUFACTURER);
        // Malformed extraJson is dropped silently, and the report still goes out with only the
        // fixed fields.
        if (extraJson != null && !StringUtils.isBlank(extraJson)) {
            try {
                JSONObject parsed = new JSONObject(extraJson);
                Iterator<String> iterator = parsed.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    extraPayload.put(key, parsed.get(key));
                }
            } catch (Throwable ignored) {
            }
        }
        // The suffix checks turn a package name ending in .dev or .uat into that flavor, and
        // anything else into prod.
        String packageName = "com.example.app";
        String channel;
        if (StringUtils.endsWith(packageName, ".dev", false)) {
            channel = "dev";
        } else if (StringUtils.endsWith(packageName, ".uat", false)) {
            channel = "uat";
        } else {
            channel = "prod";
        }
        JSONObject bodyJson = new JSONObject()
            .put("appId", packageName)
            .put("appVersion", "1.0.1102")
            .put("flavor", channel);
        // ANDROID_ID is rejected when it is null, blank or equal to the listed constant. The
        // fallback is a random UUID saved once in the mom_device preferences under device_id and
        // reused on later reports; apply writes it asynchronously.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || StringUtils.isBlank(androidId) || "9774d56d682e549c".equals(androidId)) {
            SharedPreferences devicePrefs = context.getSharedPreferences("mom_device", Context.MODE_PRIVATE);
            androidId = devicePrefs.getString("device_id", null);
            if (androidId == null) {
                androidId = UUID.randomUUID().toString();
                devicePrefs.edit().putString("device_id", androidId).apply();
            }
        }
        bodyJson.put("deviceId", androidId);
        bodyJson.put("osVersion", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
        bodyJson.put("webviewVersion", webViewVersion);
        bodyJson.put("source", source);
        bodyJson.put("errorType", errorType);
        // truncate keeps the leading characters, so a 2500-character message becomes its first
        // 2000 and a null one becomes an empty string.
        bodyJson.put("message", truncate(MAX_MESSAGE_LEN, message));
        bodyJson.put("stack", truncate(MAX_STACK_LEN, stack));
        bodyJson.put("pageUrl", pageUrl == null ? "" : pageUrl);
        String cachedH5 = h5EntryUrl;
        bodyJson.put("h5EntryUrl", !StringUtils.isBlank(cachedH5) ? cachedH5 : AppFlags.remoteUrl);
        // extraPayload is serialized first and then cut to 4000 characters, so a long payload is
        // stored as a possibly incomplete JSON string rather than as an object.
        bodyJson.put("extraJson", truncate(4000, extraPayload.toString()));
        bodyJson.put("occurredAt", System.currentTimeMillis());
        // The name starts with the current millis followed by a random UUID, so two reports in the
        // same millisecond still get distinct files. This timestamp is read separately from
        // occurredAt.
        File file = new File(dir, System.currentTimeMillis() + "_" + UUID.randomUUID() + ".json");
        FileOutputStream outputStream = new FileOutputStream(file);
        // On a write failure, closeFinally closes the stream with the error and the error is
        // rethrown; the file already created is left in the directory.
        try {
            FileWriters.writeText(outputStream, bodyJson.toString(), StandardCharsets.UTF_8);
        } catch (Throwable error) {
            ResourceUtils.closeFinally(outputStream, error);
            throw error;
        }
        outputStream.close();
        Log.i(TAG, "enqueued " + file.getName() + " type=" + errorType + " source=" + source);
    }

    public static void uploadPendingErrors(Context context) {
        // compareAndSet lets exactly one caller run a pass; a concurrent call returns at once
        // instead of waiting.
        if (!UPLOADING.compareAndSet(false, true)) {
            return;
        }
        try {
            File dir = new File(context.getFilesDir(), DIR_NAME);
            if (!dir.isDirectory()) {
                UPLOADING.set(false);
                return;
            }
            File[] files = dir.listFiles(new PendingFileFilter(1));
            if (files == null) {
                UPLOADING.set(false);
                return;
            }
            File[] orderedFiles = files;
            if (orderedFiles.length > 1) {
                orderedFiles = Arrays.copyOf(orderedFiles, orderedFiles.length);
                Arrays.sort(orderedFiles, new FileOrderComparator(0));
            }
            for (File file : orderedFiles) {
                String body;
                // Any failure opening or reading a file leaves body null, so that file is skipped
                // and kept for a later pass.
                try {
                    InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
                    try {
                        body = NetworkUtils.readText(reader);
                    } catch (Throwable error) {
                        ResourceUtils.closeFinally(reader, error);
                        throw error;
                    }
                    reader.close();
                } catch (Throwable ignored) {
                    body = null;
                }
                if (body == null) {
                    continue;
                }
                // A file is deleted only after postErrorLog returns true. Failed files are kept
                // for retry, and the loop goes on to the next file rather than stopping.
                if (postErrorLog(body)) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                    Log.i(TAG, "uploaded " + file.getName());
                } else {
                    Log.w(TAG, "upload failed, keep " + file.getName());
                }
            }
        } finally {
            UPLOADING.set(false);
        }
    }

    /**
     * Returns true only for a 2xx status whose body parses as JSON with code equal to 0; any
     * Exception is logged and becomes false.
     */
    public static boolean postErrorLog(String jsonBody) {
        HttpURLConnection connection = null;
        try {
            // Trailing slashes are trimmed from API_BASE so the path joins with a single slash; a
            // base ending in /api/ gives /api/infra/client-error-log/create.
            URL url = new URL(StringUtils.trimEnd(AppFlags.API_BASE, new char[]{'/'}) + "/infra/client-error-log/create");
            connection = (HttpURLConnection) url.openConnection();
            // The connect step waits up to 8 seconds and each read up to 10 seconds. A timeout
            // surfaces as an exception and yields false.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
            try {
                writer.write(jsonBody);
            } catch (Throwable error) {
                ResourceUtils.closeFinally(writer, error);
                throw error;
            }
            // Closes the writer normally; an error from close propagates to the outer catch, and
            // the post counts as failed.
            ResourceUtils.closeFinally(writer, null);
            // getResponseCode completes the request and reads the status line.
            int responseCode = connection.getResponseCode();
            String responseBody;
            try {
                // Non-2xx responses expose their body through getErrorStream, which may be null.
                // Any failure while reading the body just leaves it null, so the status still
                // decides the result.
                InputStream responseStream = responseCode >= 200 && responseCode < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
                if (responseStream != null) {
                    InputStreamReader reader = new InputStreamReader(responseStream, StandardCharsets.UTF_8);
                    responseBody = NetworkUtils.readText(new BufferedReader(reader, 8192));
                } else {
                    responseBody = null;
                }
            } catch (Throwable ignored) {
                responseBody = null;
            }
            if (responseCode < 200 || responseCode >= 300) {
                Log.w(TAG, "HTTP " + responseCode + " resp=" + responseBody);
                return false;
            }
            JSONObject responseJson;
            try {
                // A null body is parsed as {}, so it lacks code. That case and an unparseable body
                // both give -1 and therefore false. For example, {"code":0} gives true and
                // {"code":500} gives false.
                responseJson = new JSONObject(responseBody == null ? "{}" : responseBody);
            } catch (Throwable ignored) {
                responseJson = null;
            }
            int bizCode = responseJson != null ? responseJson.optInt("code", -1) : -1;
            return bizCode == 0;
        } catch (Exception postException) {
            Log.w(TAG, "post error: " + postException.getMessage());
            return false;
        } finally {
            // This runs on every path, including the early false returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Does nothing until appContext is set. Work runs on the single-thread executor, so reports are
     * handled in the order submitted.
     */
    public static void reportWebViewError(
        String errorType,
        String message,
        String pageUrl,
        String extraJson
    ) {
        Context context = appContext;
        if (context == null) {
            return;
        }
        // Passes WEBVIEW as the source and null as the stack; the caller's thread does no file or
        // network work.
        executor.execute(new ReportTask(context, "WEBVIEW", errorType, message, null, pageUrl, extraJson));
    }

    /**
     * Cuts by UTF-16 char count, so maxLength 3 turns abcdef into abc. Null and empty input both
     * return an empty string, never null.
     */
    public static String truncate(int maxLength, String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }
}
