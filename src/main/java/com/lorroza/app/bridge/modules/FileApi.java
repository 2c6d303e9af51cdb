/*
 * Exposes file actions to JavaScript in a WebView through DSBridge: opening a remote file in an
 * external app, previewing it in an in-app activity, and picking files through MediaApi. To open a
 * file, a worker thread downloads it into a cache subdirectory, following redirects itself and
 * refusing error-looking responses. The UI thread then wraps the file in a FileProvider URI,
 * grants read access and shows a system chooser. Every call answers through its CompletionHandler
 * with a JSON object whose code is SUCCESS, or an error code plus a message. MIME types come from
 * the caller first, then a fixed extension table, then Android's MimeTypeMap.
 */
package com.lorroza.app.bridge.modules;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.lorroza.app.ui.FilePreviewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ConstructorMarker;
import unnamed.BaseActivity;
import unnamed.FeatureFlags;
import unnamed.Formatter;
import unnamed.Logger;
import unnamed.MapUtils;
import unnamed.QueryClause;
import unnamed.ResourceUtils;
import unnamed.StringUtils;

import wendu.dsbridge.CompletionHandler;

/**
 * Keeps no per-call state besides the activity and picker, so concurrent calls share only the
 * cache directory on disk.
 */
public final class FileApi {
    public static final Companion Companion = new Companion(null);
    private static final String TAG = "FileApi";
    /**
     * Downloads land in cacheDir/shared_files, and that file is the one later handed to
     * FileProvider.
     */
    private static final String SHARED_DIR = "shared_files";
    /**
     * Both timeouts are in milliseconds and are set again on every redirect hop, because each hop
     * opens a fresh connection.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    private static final int MAX_REDIRECTS = 5;
    /**
     * A 2xx response whose base content type is in this set is treated as an auth or error page
     * and refused, whatever the requested file name says.
     */
    private static final Set<String> ERROR_CONTENT_TYPES = FeatureFlags.setOf(new String[]{"text/html", "application/xml", "text/xml", "application/json"});

    private final BaseActivity activity;
    private final MediaApi mediaPicker;

    /**
     * Keys are lowercase extensions without the dot, matched against the already-lowercased
     * extension in guessMimeType.
     */
    private static final Map<String, String> MIME_BY_EXTENSION;

    public FileApi(BaseActivity baseActivity, MediaApi mediaPicker) {
        this.activity = baseActivity;
        this.mediaPicker = mediaPicker;
    }

    @JavascriptInterface
    public final boolean chooserReady(Object args) {
        // Always answers true and ignores its argument.
        return true;
    }

    @JavascriptInterface
    public final void open(Object args, CompletionHandler<JSONObject> completionHandler) throws JSONException {
        // The bridge may pass either a JSONObject or something whose text is JSON. A null argument
        // becomes an empty object, which then fails the blank-url check; non-JSON text throws
        // JSONException to the caller.
        JSONObject payload = args instanceof JSONObject ? (JSONObject) args : null;
        if (payload == null) {
            String raw = args == null ? null : args.toString();
            payload = new JSONObject(raw == null ? "{}" : raw);
        }
        String url = Formatter.optString(payload, "url");
        String fileNameArg = Formatter.optString(payload, "fileName");
        // A blank name falls back to "file", and a blank MIME type becomes null so that
        // openWithSystemApp guesses it from the name.
        String fileName = StringUtils.isBlank(fileNameArg) ? "file" : fileNameArg;
        String mimeTypeArg = Formatter.optString(payload, "mimeType");
        String mimeType = StringUtils.isBlank(mimeTypeArg) ? null : mimeTypeArg;
        Log.i(TAG, "file.open called, fileName=" + fileName + ", url=" + url);
        if (StringUtils.isBlank(url)) {
            completionHandler.complete(error("E_INTERNAL", "文件地址为空"));
        } else {
            // Download on a worker thread, then hand the file to a system app on the UI thread.
            new Thread(() -> {
                try {
                    // Two opens with the same sanitized name share one cache file, and the later
                    // download overwrites the earlier one.
                    File file = downloadToCache(url, fileName);
                    // The completion is only sent from the UI thread, whether the open succeeds or
                    // fails.
                    this.activity.runOnUiThread(() -> openWithSystemApp(file, fileName, mimeType, completionHandler));
                } catch (Exception e) {
                    Log.e(TAG, "download file error", e);
                    this.activity.runOnUiThread(() -> {
                        String message = e.getMessage();
                        completionHandler.complete(error("E_INTERNAL", message == null ? "文件下载失败" : message));
                    });
                }
            }).start();
        }
    }

    @JavascriptInterface
    public final void pick(Object args, CompletionHandler<JSONObject> completionHandler) {
        // Delegates unchanged, so the reply format is whatever MediaApi produces.
        this.mediaPicker.pick(args, completionHandler);
    }

    @JavascriptInterface
    public final void preview(Object args, CompletionHandler<JSONObject> completionHandler) throws JSONException {
        JSONObject payload = args instanceof JSONObject ? (JSONObject) args : null;
        if (payload == null) {
            String raw = args == null ? null : args.toString();
            payload = new JSONObject(raw == null ? "{}" : raw);
        }
        String url = Formatter.optString(payload, "url");
        String fileNameArg = Formatter.optString(payload, "fileName");
        // The preview defaults to a PDF name. downloadUrl is passed through even when blank, and
        // the preview activity decides what to do with it.
        String fileName = StringUtils.isBlank(fileNameArg) ? "preview.pdf" : fileNameArg;
        String downloadUrl = Formatter.optString(payload, "downloadUrl");
        Log.i(TAG, "file.preview called, fileName=" + fileName + ", url=" + url);
        if (StringUtils.isBlank(url)) {
            completionHandler.complete(error("E_INTERNAL", "文件地址为空"));
        } else {
            this.activity.runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(this.activity, FilePreviewActivity.class);
                    intent.putExtra("extra_pdf_url", url);
                    intent.putExtra("extra_file_name", fileName);
                    intent.putExtra("extra_download_url", downloadUrl);
                    this.activity.startActivity(intent);
                    // Success means only that the activity was started, not that the document
                    // loaded.
                    completionHandler.complete(success());
                } catch (Exception e) {
                    Log.e(TAG, "start preview activity error", e);
                    String message = e.getMessage();
                    completionHandler.complete(error("E_INTERNAL", message == null ? "打开预览失败" : message));
                }
            });
        }
    }

    private final void openWithSystemApp(final File file, final String fileName, final String mime, final CompletionHandler<JSONObject> handler) {
        try {
            Context context = this.activity;
            // The authority must match the provider declared for this package. If the file lies
            // outside the provider's configured paths, getUriForFile throws and the generic catch
            // reports E_INTERNAL.
            Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            String mimeType = mime != null ? mime : guessMimeType(fileName);
            if (mimeType == null) {
                mimeType = "*/*";
            }
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setDataAndType(fileUri, mimeType);
            // Read access is granted three ways: the flag on the data URI, a ClipData copy of the
            // URI, and explicit per-package grants. The chooser intent repeats the ClipData and
            // flag so the grant carries through the wrapper.
            viewIntent.setClipData(ClipData.newRawUri("", fileUri));
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            grantUriPermissionToHandlers(viewIntent, fileUri);
            Intent chooser = Intent.createChooser(viewIntent, "选择打开方式");
            chooser.setClipData(ClipData.newRawUri("", fileUri));
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.activity.startActivity(chooser);
            handler.complete(success());
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no app to open file", e);
            // Only a missing handler app maps to E_DEVICE_NOT_SUPPORT; every other failure is
            // E_INTERNAL with the exception text.
            handler.complete(error("E_DEVICE_NOT_SUPPORT", "未找到可打开该文件的应用"));
        } catch (Exception e) {
            Log.e(TAG, "open file error", e);
            String message = e.getMessage();
            if (message == null) {
                message = "打开文件失败";
            }
            handler.complete(error("E_INTERNAL", message));
        }
    }

    private final String guessMimeType(String fileName) {
        // Takes the text after the last dot, lowercased with ROOT locale: "Report.DOCX" gives
        // "docx" and hits the table, while "readme" gives "" and returns null.
        String extension = StringUtils.substringAfterLast(fileName, '.', "").toLowerCase(Locale.ROOT);
        if (StringUtils.isBlank(extension)) {
            return null;
        }
        String mimeType = MIME_BY_EXTENSION.get(extension);
        if (mimeType == null) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    private final void grantUriPermissionToHandlers(Intent intent, Uri fileUri) {
        // MATCH_DEFAULT_ONLY limits results to activities declaring CATEGORY_DEFAULT, the ones an
        // implicit startActivity can reach. Nothing here revokes the grants afterwards.
        List<ResolveInfo> resolveInfoList = this.activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : resolveInfoList) {
            String packageName = info.activityInfo != null ? info.activityInfo.packageName : null;
            if (packageName != null) {
                this.activity.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
    }

    private final File downloadToCache(String urlString, String fileName) throws IOException {
        boolean isRedirect;
        File cacheDir = new File(this.activity.getCacheDir(), SHARED_DIR);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // The sanitized name is the only part of the caller's name that reaches the file system,
        // so path segments cannot leave the cache subdirectory.
        String safeName = sanitizeFileName(fileName);
        final File cacheFile = new File(cacheDir, safeName);
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        int redirects = 0;
        while (true) {
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Encoding", "identity");
            // The response code is read before any body, so a redirect or error is decided without
            // downloading content.
            int code = conn.getResponseCode();
            // Only these status codes count as redirects; any other 3xx falls through to the
            // non-2xx failure branch.
            int[] redirectCodes = {301, 302, 303, 307, 308};
            int i = 0;
            while (true) {
                if (i >= redirectCodes.length) {
                    isRedirect = false;
                    break;
                }
                int element = redirectCodes[i];
                if (code == element) {
                    isRedirect = true;
                    break;
                }
                i++;
            }
            if (isRedirect) {
                // Redirects are followed by hand so that they may also switch protocol.
                int redirectCount = redirects + 1;
                redirects = redirectCount;
                // The count includes the current hop, so the sixth redirect in a chain is
                // rejected.
                if (redirectCount > MAX_REDIRECTS) {
                    Logger.error("重定向次数过多");
                    return null;
                }
                String location = conn.getHeaderField("Location");
                if (location == null) {
                    Logger.error("重定向地址为空");
                    return null;
                }
                conn.disconnect();
                url = new URL(url, location);
                conn = (HttpURLConnection) url.openConnection();
            } else if (200 > code || code >= 300) {
                conn.disconnect();
                Logger.error("下载失败：HTTP " + code);
                return null;
            } else {
                String contentType = conn.getContentType();
                // Parameters after ';' are dropped and the rest is trimmed and lowercased, so
                // "Text/HTML; charset=utf-8" becomes "text/html" and is refused. A missing header
                // is allowed through.
                String baseType = contentType != null ? StringUtils.trim(StringUtils.substringBefore(contentType, ';')).toString() : null;
                String mime = baseType != null ? baseType.toLowerCase(Locale.ROOT) : null;
                if (mime == null || !ERROR_CONTENT_TYPES.contains(mime)) {
                    InputStream inputStream = conn.getInputStream();
                    try {
                        FileOutputStream output = new FileOutputStream(cacheFile);
                        try {
                            // The copy writes the whole body to the cache file, truncating any
                            // earlier file of the same name. On failure, each stream is closed
                            // through ResourceUtils.closeFinally before the throwable is rethrown;
                            // on success, output is closed before input.
                            ResourceUtils.copyTo(inputStream, output);
                        } catch (Throwable e) {
                            ResourceUtils.closeFinally(output, e);
                            throw e;
                        }
                        output.close();
                    } catch (Throwable e) {
                        ResourceUtils.closeFinally(inputStream, e);
                        throw e;
                    }
                    inputStream.close();
                    conn.disconnect();
                    // A 2xx with an empty body still leaves a zero-length file, which is rejected
                    // here.
                    if (cacheFile.exists() && cacheFile.length() != 0) {
                        return cacheFile;
                    }
                    Logger.error("文件内容为空");
                    return null;
                }
                conn.disconnect();
                Logger.error("下载失败：服务端返回 " + mime + "（可能为鉴权/错误页）");
                return null;
            }
        }
    }

    private final JSONObject success() throws JSONException {
        // Success replies carry only the code, with no message field.
        return new JSONObject().put("code", "SUCCESS");
    }

    private final JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message);
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchanged but undeclared, so error can be
            // called inside lambdas without a try block.
            throw sneakyThrow(e);
        }
    }

    private final String sanitizeFileName(String fileName) {
        // Strips everything up to the last '/' and then the last '\\', then replaces reserved
        // characters: "reports/Q1:plan?.pdf" becomes "Q1_plan_.pdf". An all-blank result falls
        // back to "file".
        String baseName = StringUtils.substringAfterLast(fileName, '/', fileName);
        baseName = StringUtils.substringAfterLast(baseName, '\\', baseName);
        String cleaned = StringUtils.trim(Pattern.compile("[\\\\/:*?\"<>|]").matcher(baseName).replaceAll("_")).toString();
        return StringUtils.isBlank(cleaned) ? "file" : cleaned;
    }

    /** Rethrows a checked exception without wrapping or declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable leaves as-is. The
        // RuntimeException return type exists only so callers can write throw.
        throw (T) thrown;
    }

    static {
        QueryClause[] entries = {new QueryClause("doc", "application/msword"), new QueryClause("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"), new QueryClause("xls", "application/vnd.ms-excel"), new QueryClause("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"), new QueryClause("ppt", "application/vnd.ms-powerpoint"), new QueryClause("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"), new QueryClause("pdf", "application/pdf"), new QueryClause("txt", "text/plain"), new QueryClause("csv", "text/csv"), new QueryClause("xml", "text/xml"), new QueryClause("json", "application/json"), new QueryClause("rtf", "application/rtf"), new QueryClause("zip", "application/zip"), new QueryClause("rar", "application/x-rar-compressed"), new QueryClause("7z", "application/x-7z-compressed"), new QueryClause("png", "image/png"), new QueryClause("jpg", "image/jpeg"), new QueryClause("jpeg", "image/jpeg"), new QueryClause("gif", "image/gif"), new QueryClause("bmp", "image/bmp"), new QueryClause("webp", "image/webp"), new QueryClause("svg", "image/svg+xml"), new QueryClause("mp4", "video/mp4"), new QueryClause("mov", "video/quicktime"), new QueryClause("avi", "video/x-msvideo"), new QueryClause("mp3", "audio/mpeg"), new QueryClause("wav", "audio/wav")};
        // Built once at class load; extensions missing here are looked up in MimeTypeMap instead.
        MIME_BY_EXTENSION = MapUtils.mapOf(entries);
    }

    /**
     * Holds no members and is only created once, as the static Companion field.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(ConstructorMarker constructorMarker) {
            this();
        }
    }
}
