/*
 * Lets a web page pick local images, videos or files through Android's system pickers and returns,
 * for each pick, its name, size, MIME type, a local URL, a token and sometimes a base64 data URL.
 * pick parses the JSON params, then on the UI thread stores the handler, count limit, byte limit
 * and MIME types as pending state and launches one of four launchers registered in the
 * constructor. Each launcher result goes to finishPick, which takes the pending handler, copies
 * each chosen item into the cache on a background thread through buildFileJson, and posts the
 * response back on the UI thread. While a handler is pending, further pick calls are refused with
 * an error.
 */
package com.lorroza.app.bridge.modules;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppFlags;
import unnamed.BaseActivity;
import unnamed.CollectionUtils;
import unnamed.ContractType;
import unnamed.EmptyList;
import unnamed.Failure;
import unnamed.ImageOnly;
import unnamed.ListUtils;
import unnamed.MediaTypeAll;
import unnamed.MultipleVisualContract;
import unnamed.NetworkUtils;
import unnamed.RangeUtils;
import unnamed.ResultLauncher;
import unnamed.ResourceUtils;
import unnamed.StringUtils;
import unnamed.VideoOnly;
import unnamed.VisualMediaRequest;

import wendu.dsbridge.CompletionHandler;

/**
 * 媒体类 API
 *
 * 让 H5 通过系统文件选择器选择本地图片 / 视频 / 文件。
 *
 * 参数：
 *   {
 *     type: 'image',       // image | video | all | file
 *     maxCount: 9,
 *     dataUrlMaxMb: 8,     // 单文件 data URL 转换阈值（MB），<=0 不转换
 *     mimeTypes: [...]
 *   }
 * 返回：
 *   data.files = [{ name, size, mimeType, localUrl, dataUrl?, token }]
 */
public final class MediaApi {
    private static final String TAG = "MediaApi";
    /**
     * Caps the clamped maxCount and is also the limit given to the multi-select visual contract.
     */
    private static final int HARD_MAX_COUNT = 9; // 硬上限

    /**
     * Used when dataUrlMaxMb is absent: 8 MB becomes 8,388,608 bytes in pick.
     */
    private static final double DEFAULT_DATA_URL_MAX_MB = 8.0;

    public static final Companion Companion = new Companion();

    private final BaseActivity activity;

    /**
     * Set in pick and cleared by finishPick or completeError, so it doubles as the busy flag for
     * one pick at a time.
     */
    private CompletionHandler<JSONObject> pendingHandler;
    private int pendingMaxCount = 1;
    /**
     * Zero turns data URLs off, because buildFileJson requires a limit above zero.
     */
    private long pendingDataUrlMaxBytes;
    /**
     * Passed as is to the document launchers, so pick must fill it before launching; the visual
     * fallback overwrites it.
     */
    private String[] pendingMimeTypes = new String[] { "*/*" };

    private final ResultLauncher pickMediaLauncher;
    private final ResultLauncher pickMultipleMediaLauncher;
    private final ResultLauncher openDocumentLauncher;
    private final ResultLauncher openMultipleDocumentsLauncher;

    /**
     * Every launcher callback turns a null result into an empty list, which finishPick reports as
     * a user cancel.
     */
    public MediaApi(BaseActivity activity) {
        this.activity = activity;

        this.pickMediaLauncher = activity.registerForResult(uri -> finishPick(uri == null ? EmptyList.INSTANCE : CollectionUtils.listOf((Uri) uri)), new ContractType(2));
        this.pickMultipleMediaLauncher = activity.registerForResult(uris -> finishPick(uris == null ? EmptyList.INSTANCE : (List<Uri>) uris), new MultipleVisualContract(HARD_MAX_COUNT));
        this.openDocumentLauncher = activity.registerForResult(uri -> finishPick(uri == null ? EmptyList.INSTANCE : CollectionUtils.listOf((Uri) uri)), new ContractType(0));
        this.openMultipleDocumentsLauncher = activity.registerForResult(uris -> finishPick(uris == null ? EmptyList.INSTANCE : (List<Uri>) uris), new ContractType(1));
    }

    @JavascriptInterface
    public final void pick(Object params, CompletionHandler<JSONObject> handler) {
        // Params may be a JSONObject or any object whose toString is JSON text; null parses as an
        // empty object, and a parse failure also ends as an empty object, so every option falls
        // back to its default.
        Object parsed = null;
        try {
            JSONObject json = null;
            if (params instanceof JSONObject) {
                json = (JSONObject) params;
            }
            if (json == null) {
                String jsonStr = params == null ? null : params.toString();
                if (jsonStr == null) {
                    jsonStr = "{}";
                }
                json = new JSONObject(jsonStr);
            }
            parsed = json;
        } catch (Throwable t) {
            parsed = new Failure(t);
        }

        JSONObject safeParams = parsed instanceof Failure ? null : (JSONObject) parsed;
        if (safeParams == null) {
            safeParams = new JSONObject();
        }

        // Lowercased so "IMAGE" matches; any type other than image, video or all, including the
        // default "file", opens the document picker.
        String type = safeParams.optString("type", "file").toLowerCase(Locale.ROOT);
        int maxCount = safeParams.optInt("maxCount", 1);
        // Clamped to 1..9, e.g. 0 becomes 1 and 20 becomes 9.
        maxCount = RangeUtils.coerceIn(maxCount, 1, HARD_MAX_COUNT);

        double dataUrlMaxMb = safeParams.optDouble("dataUrlMaxMb", DEFAULT_DATA_URL_MAX_MB);

        List<String> mimeTypes = null;
        JSONArray mimeArr = safeParams.optJSONArray("mimeTypes");
        if (mimeArr != null) {
            int length = mimeArr.length();
            List<String> list = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                list.add(mimeArr.optString(i));
            }
            mimeTypes = new ArrayList<>();
            for (String m : list) {
                String s = StringUtils.trim(m).toString();
                if (!StringUtils.isBlank(s)) {
                    mimeTypes.add(s);
                }
            }
        }
        if (mimeTypes == null) mimeTypes = EmptyList.INSTANCE;

        final List<String> finalMimeTypes = mimeTypes.isEmpty() ? CollectionUtils.listOf("*/*") : mimeTypes;

        String finalType = type;
        int finalMaxCount = maxCount;
        double finalDataUrlMaxMb = dataUrlMaxMb;
        final MediaApi self = this;

        Log.i(TAG, "media.pick called, type=" + finalType + ", maxCount=" + finalMaxCount
            + ", mimeTypes=" + finalMimeTypes);

        this.activity.runOnUiThread(() -> {
            // A second call while one pick is pending gets E_INTERNAL and leaves the first pick's
            // state untouched.
            if (self.pendingHandler != null) {
                handler.complete(self.error("E_INTERNAL", "文件选择进行中"));
                return;
            }
            self.pendingHandler = handler;
            self.pendingMaxCount = finalMaxCount;
            // Megabytes to bytes with the fraction truncated, e.g. 2.5 gives 2,621,440; a negative
            // value is clamped to 0, which disables data URLs.
            long maxBytes = (long) (finalDataUrlMaxMb * 1024 * 1024);
            if (maxBytes < 0) maxBytes = 0;
            self.pendingDataUrlMaxBytes = maxBytes;
            String[] mimeArray = new String[finalMimeTypes.size()];
            self.pendingMimeTypes = finalMimeTypes.toArray(mimeArray);

            try {
                switch (finalType) {
                    case "image":
                        VisualMediaRequest imgReq = new VisualMediaRequest();
                        imgReq.mediaType = ImageOnly.INSTANCE;
                        self.launchVisualMedia(imgReq, finalMaxCount, "image/*");
                        break;
                    case "video":
                        VisualMediaRequest vidReq = new VisualMediaRequest();
                        vidReq.mediaType = VideoOnly.INSTANCE;
                        self.launchVisualMedia(vidReq, finalMaxCount, "video/*");
                        break;
                    case "all":
                        VisualMediaRequest allReq = new VisualMediaRequest();
                        allReq.mediaType = MediaTypeAll.INSTANCE;
                        self.launchVisualMedia(allReq, finalMaxCount, "*/*");
                        break;
                    default:
                        self.launchDocument(finalMaxCount);
                        break;
                }
            } catch (Exception e) {
                // Any launch failure, including one from the document fallback, completes the
                // pending handler with E_DEVICE_NOT_SUPPORT and clears it, so later picks are not
                // refused as busy.
                Log.e(TAG, "launch picker failed, type=" + finalType, e);
                self.completeError("E_DEVICE_NOT_SUPPORT",
                    e.getMessage() != null ? e.getMessage() : "当前设备不支持该选择器");
            }
        });
    }

    /**
     * Picks the single or multiple launcher by count; if launching throws, the caller's MIME types
     * are replaced by the one fallback type and the document picker opens instead, and a failure
     * there propagates to pick.
     */
    private void launchVisualMedia(VisualMediaRequest request, int maxCount, String fallbackMime) {
        try {
            if (maxCount <= 1) {
                pickMediaLauncher.launch(request);
            } else {
                pickMultipleMediaLauncher.launch(request);
            }
        } catch (Exception e) {
            Log.w(TAG, "photo picker unavailable, fallback to SAF: " + fallbackMime, e);
            pendingMimeTypes = new String[] { fallbackMime };
            launchDocument(maxCount);
        }
    }

    /**
     * Same count rule as the visual path, reading whatever pendingMimeTypes holds at this moment.
     */
    private void launchDocument(int maxCount) {
        if (maxCount <= 1) {
            openDocumentLauncher.launch(pendingMimeTypes);
        } else {
            openMultipleDocumentsLauncher.launch(pendingMimeTypes);
        }
    }

    /**
     * A result with no pending handler is ignored; the handler is cleared before any file work, so
     * a new pick can start while this batch is still being copied.
     */
    private void finishPick(List<? extends Uri> rawUris) {
        CompletionHandler<JSONObject> handler = pendingHandler;
        if (handler == null) return;
        pendingHandler = null;

        if (rawUris.isEmpty()) {
            handler.complete(error("E_USER_CANCEL", "用户取消选择"));
            return;
        }

        // Keeps at most the requested count, e.g. 12 returned URIs with maxCount 3 keeps the first
        // 3; the byte limit is read into a local here so a later pick cannot change it for this
        // batch.
        List<Uri> uris = ListUtils.take(rawUris, pendingMaxCount);
        MediaApi self = this;
        long dataUrlMaxBytes = pendingDataUrlMaxBytes;

        // Cache cleanup, content reads and base64 encoding run off the UI thread; only
        // handler.complete is posted back to it.
        Thread thread = new Thread(() -> {
        try {
            Context app = this.activity;
            File cache = new File(app.getCacheDir(), "picked_files");
            // Copies in picked_files older than one hour (3,600,000 ms) are deleted first;
            // listFiles gives null when the folder is absent, and per-file failures are skipped.
            long cutoff = System.currentTimeMillis() - 60 * 60 * 1000L;
            File[] oldFiles = cache.listFiles();
            if (oldFiles != null) {
                for (File f : oldFiles) {
                    try {
                        if (f.lastModified() < cutoff) {
                            f.delete();
                        }
                    } catch (Throwable t) {
                        // ignore single-file failure
                    }
                }
            }

            JSONArray files = new JSONArray();
            // Items that fail to copy are left out; only when every item fails does the whole call
            // report E_INTERNAL.
            for (Uri uri : uris) {
                JSONObject obj = self.buildFileJson(uri, dataUrlMaxBytes);
                if (obj != null) files.put(obj);
            }

            JSONObject resp;
            if (files.length() == 0) {
                resp = self.error("E_INTERNAL", "文件读取失败");
            } else {
                JSONObject data = new JSONObject().put("files", files);
                resp = self.success(data);
            }
            this.activity.runOnUiThread(() -> handler.complete(resp));
        } catch (Exception e) {
            Log.e(TAG, "handle picked files error", e);
            this.activity.runOnUiThread(() -> handler.complete(self.error("E_INTERNAL",
                e.getMessage() != null ? e.getMessage() : "文件读取失败")));
        }
        });
        thread.start();
    }

    /**
     * Completes and clears the pending handler in one step; does nothing when no pick is pending.
     */
    private void completeError(String code, String message) {
        CompletionHandler<JSONObject> handler = pendingHandler;
        pendingHandler = null;
        if (handler != null) {
            handler.complete(error(code, message));
        }
    }

    /**
     * Returns null, so finishPick skips the item, when the stream cannot be opened, the copy fails
     * or the returned key does not name a file in picked_files.
     */
    private JSONObject buildFileJson(Uri uri, long dataUrlMaxBytes) throws JSONException {
        QueryResult meta = queryNameAndSize(uri);
        String mimeType = this.activity.getContentResolver().getType(uri);
        // The resolver's type is used when present and non-blank; otherwise the type is guessed
        // from the display name's extension.
        if (mimeType != null) {
            if (StringUtils.isBlank(mimeType)) mimeType = null;
            if (mimeType == null) {
                mimeType = guessMimeByName(meta.name);
            }
        } else {
            mimeType = guessMimeByName(meta.name);
        }

        Context app = this.activity;
        String safeKey;
        try (InputStream input = app.getContentResolver().openInputStream(uri)) {
            // The try-with-resources closes the input stream after the copy; a null stream yields
            // no key.
            safeKey = input == null ? null : NetworkUtils.writeToCache(app, input, meta.name);
        } catch (Exception e) {
            Log.e("PickedFileStore", "store picked file failed: " + meta.name, e);
            safeKey = null;
        }
        if (safeKey == null) {
            return null;
        }

        // 只接受 picked_files 目录下的普通文件名
        File localFile = null;
        // The key is accepted only if it is non-blank, has no slash, backslash or "..", and names
        // an existing regular file inside picked_files.
        if (!StringUtils.isBlank(safeKey) && !StringUtils.containsChar(safeKey, '/')
                && !StringUtils.containsChar(safeKey, '\\') && !StringUtils.contains(safeKey, "..", false)) {
            File candidate = new File(new File(this.activity.getCacheDir(), "picked_files"), safeKey);
            if (candidate.isFile()) {
                localFile = candidate;
            }
        }
        if (localFile == null) {
            return null;
        }

        // The provider's size is used when positive; an unknown size (-1) or zero falls back to
        // the length of the cached copy.
        long size = meta.size;
        if (size <= 0L) {
            size = localFile.length();
        }

        // localUrl joins AppFlags.BASE_URL, "/__picked__/" and the same key that is returned as
        // token.
        JSONObject item = new JSONObject()
            .put("name", meta.name)
            .put("size", size)
            .put("mimeType", mimeType)
            .put("token", safeKey)
            .put("localUrl", AppFlags.BASE_URL + "/__picked__/" + safeKey);

        // Encoded only when the limit is above zero and the size is between 1 and the limit, e.g.
        // a 3 MB file under the default 8,388,608-byte limit is included and a 0-byte file never
        // is; the whole file is held in memory and base64 grows it by about a third.
        if (dataUrlMaxBytes > 0 && size >= 1 && size <= dataUrlMaxBytes) {
            String dataUrl = readAsDataUrl(localFile, mimeType);
            if (dataUrl != null) {
                item.put("dataUrl", dataUrl);
            }
        }

        return item;
    }

    /**
     * Display name and size read from the provider, with -1 meaning the size is unknown.
     */
    private static final class QueryResult {
        final String name;
        final long size;

        QueryResult(String name, long size) {
            this.name = name;
            this.size = size;
        }
    }

    /**
     * Reads only the first row; a missing, null or blank name becomes "file", and any query error
     * is ignored so the defaults stand.
     */
    private QueryResult queryNameAndSize(Uri uri) {
        String name = "";
        long size = -1L;
        try (Cursor cursor = this.activity.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIdx >= 0) {
                    String value = cursor.getString(nameIdx);
                    name = value != null ? value : "";
                }
                int sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (sizeIdx >= 0 && !cursor.isNull(sizeIdx)) {
                    size = cursor.getLong(sizeIdx);
                }
            }
        } catch (Throwable t) {
            // ignore
        }
        String safeName = StringUtils.trim(name).toString();
        if (StringUtils.isBlank(safeName)) safeName = "file";
        return new QueryResult(safeName, size);
    }

    /**
     * Takes the text after the last dot, lowercased, e.g. "Photo.JPG" gives "jpg" for the
     * MimeTypeMap lookup; no extension or an unknown one gives "application/octet-stream".
     */
    private String guessMimeByName(String fileName) {
        String ext = StringUtils.substringAfterLast(fileName, '.', "").toLowerCase(Locale.ROOT);
        if (StringUtils.isBlank(ext)) {
            return "application/octet-stream";
        }
        String guessed = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return guessed != null ? guessed : "application/octet-stream";
    }

    /**
     * NO_WRAP keeps the base64 on one line; any read or encode failure returns null and the
     * dataUrl field is left out.
     */
    private String readAsDataUrl(File file, String mimeType) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (FileInputStream fis = new FileInputStream(file)) {
                ResourceUtils.copyTo(fis, baos);
            }
            String base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
            return "data:" + mimeType + ";base64," + base64;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Success envelope: code "SUCCESS" plus the data object.
     */
    private JSONObject success(JSONObject data) throws JSONException {
        return new JSONObject()
            .put("code", "SUCCESS")
            .put("data", data);
    }

    /**
     * Error envelope with code and message; anything thrown while building it is rethrown
     * unchanged through sneakyThrow.
     */
    private JSONObject error(String code, String message) {
        try {
            return new JSONObject()
                .put("code", code)
                .put("message", message);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // 不包装，原样抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so a checked throwable passes without being declared or
        // wrapped; the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

    /**
     * Has no members beyond its private constructor.
     */
    public static final class Companion {
        private Companion() {}
    }
}
