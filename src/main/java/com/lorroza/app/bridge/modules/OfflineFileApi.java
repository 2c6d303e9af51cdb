/*
 * Stores, reads and deletes photos for four JavaScript bridge calls, keeping the image files under
 * the app's private files directory and one row per photo in the offline_patrol_photo table. Each
 * public entry point passes its raw params to runAsync. runAsync runs the matching do* method on a
 * fresh thread, turns thrown exceptions into an E_INTERNAL error object and posts the result to
 * the CompletionHandler on the main looper. The do* methods parse params with parseParams, check
 * the required ids and resolve file paths through resolveInRoot so they stay under offline/photos.
 * Saving writes the file before its row; deleting removes files before rows.
 */
package com.lorroza.app.bridge.modules;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ResourceUtils;
import unnamed.ConstructorMarker;
import unnamed.Response;
import unnamed.ExposedByteArrayOutputStream;
import unnamed.StringUtils;
import unnamed.QueryClause;
import unnamed.PatrolPhotoRecord;
import unnamed.OfflineDbHelper;
import unnamed.Formatter;
import unnamed.Logger;
import unnamed.MapUtils;
import unnamed.MatchGroupValues;
import unnamed.Operation;
import unnamed.RegexPattern;

import wendu.dsbridge.CompletionHandler;

/**
 * 离线模式 - 本地文件能力。
 *
 * 形态：
 *   方法 1 {@code saveImage(params, callback)} —— 把 JS 传入的照片写入 App 沙盒，登记到
 *     {@code offline_patrol_photo}，返回 {@code {localFileId, size}}。
 *   方法 2 {@code readAsBase64(params, callback)} —— 按 localFileId 读出字节流并返回 base64。
 *   方法 3 {@code delete(params, callback)} —— 按 localFileId 删除文件与索引记录；
 *     幂等（文件不存在亦视作成功）。
 *   方法 4 {@code deleteByOwner(params, callback)} —— 按 localId 批量删除。
 *
 * 文件存放：根目录 {@code context.filesDir/offline/photos/{tenantId}/},文件名
 *   {@code {localFileId}.{ext}}(jpg / png / webp / gif)。元数据落 {@code offline_patrol_photo} 表。
 *
 * 失败语义：通过 {@code {"code":"E_...","message":"..."}} 形式回调，code 空间：
 *   - {@code E_INTERNAL}         参数非法 / 其他异常
 *   - {@code E_FILE_NOT_FOUND}   读取时本地文件已不存在
 */
public final class OfflineFileApi {

    /**
     * Holds no state; the public constructor ignores its marker argument and delegates to the
     * private one.
     */
    public static final class Companion {
        public Companion(ConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    public static final Companion Companion = new Companion(null);

    /**
     * Log tag used by runAsync and deleteFileQuietly.
     */
    private static final String TAG = "OfflineFileApi";

    /**
     * Resolved against context.getFilesDir(), so photos live in app-private storage; relative_path
     * values stored in the table are relative to this directory.
     */
    private static final String ROOT_DIR = "offline/photos";

    /**
     * Keys are lowercase because saveImage lowercases the MIME type with Locale.ROOT before
     * looking it up; both image/jpeg and image/jpg map to jpg.
     */
    private static final Map<String, String> EXT_BY_MIME = MapUtils.mapOf(
            new QueryClause("image/jpeg", "jpg"),
            new QueryClause("image/jpg", "jpg"),
            new QueryClause("image/png", "png"),
            new QueryClause("image/webp", "webp"),
            new QueryClause("image/gif", "gif")
    );

    /**
     * Used wherever neither the data URL nor the mimeType param supplies a type, and when a stored
     * row has no mime_type.
     */
    private static final String DEFAULT_MIME = "image/jpeg";

    private final Context context;
    private final OfflineDbHelper db;
    /**
     * Bound to the main looper so worker-thread results are delivered to callbacks on the UI
     * thread.
     */
    private final Handler mainHandler;

    public OfflineFileApi(Context context) {
        this.context = context;
        this.db = OfflineDbHelper.Companion.getInstance(context);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    // ── 方法实现 ────────────────────────────────────────────────────────────────

    @JavascriptInterface
    public final void saveImage(Object paramsRaw, CompletionHandler<org.json.JSONObject> callback) {
        // The work is deferred to a background thread; this method returns immediately and the
        // answer arrives only through callback.
        runAsync(callback, () -> doSaveImage(this, paramsRaw));
    }

    /**
     * 读取本地照片字节流，返回 base64 字符串（不含 data URL 前缀）。
     */
    @JavascriptInterface
    public final void readAsBase64(Object paramsRaw, CompletionHandler<org.json.JSONObject> callback) {
        runAsync(callback, () -> doReadAsBase64(this, paramsRaw));
    }

    /** 删除本地照片文件与索引记录。幂等（文件不存在亦视作成功）。 */
    @JavascriptInterface
    public final void delete(Object paramsRaw, CompletionHandler<org.json.JSONObject> callback) {
        runAsync(callback, () -> doDelete(this, paramsRaw));
    }

    /** 按本地记录 localId 批量删除照片。 */
    @JavascriptInterface
    public final void deleteByOwner(Object paramsRaw, CompletionHandler<org.json.JSONObject> callback) {
        runAsync(callback, () -> doDeleteByOwner(this, paramsRaw));
    }

    // ── 业务实现 ────────────────────────────────────────────────────────────────

    private static final JSONObject doSaveImage(OfflineFileApi self, Object paramsRaw) {
        // Any Throwable, checked JSON or IO exceptions included, is rethrown unchanged via
        // sneakyThrow so runAsync can map it to an error response.
        try {
            JSONObject params = self.parseParams(paramsRaw);
            String tenantId = Formatter.optString(params, "tenantId");
            // Checked before anything touches disk, because tenantId becomes the directory name
            // under the photo root.
            if (StringUtils.isBlank(tenantId)) {
                Logger.error("tenantId 不能为空");
                return null;
            }

            // Result holds the base64 text in first and the MIME type in second; see extractBase64
            // for the precedence of dataUrl, base64 and mimeType.
            QueryClause extracted = self.extractBase64(params);
            String base64 = (String) extracted.first;
            String mimeType = (String) extracted.second;
            if (StringUtils.isBlank(base64)) {
                Logger.error("dataUrl/base64 不能为空");
                return null;
            }

            byte[] bytes;
            try {
                // Base64.DEFAULT tolerates line breaks in the input; malformed input throws
                // IllegalArgumentException, which is handled here instead of reaching runAsync.
                bytes = Base64.decode(base64, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                Logger.error("图片内容不是合法的 base64");
                return null;
            }
            // Guards against input such as padding-only text that decodes to zero bytes, so no
            // empty file is written.
            if (bytes.length == 0) {
                Logger.error("图片内容为空");
                return null;
            }

            // A blank owner is normalised to null so the local_id column holds SQL NULL rather
            // than an empty string, and deleteByOwner will never match it.
            String localId = Formatter.optString(params, "ownerLocalId");
            if (StringUtils.isBlank(localId)) {
                localId = null;
            }

            // A random UUID serves as both the primary identifier returned to JS and the file's
            // base name.
            String localFileId = UUID.randomUUID().toString();
            // Unknown types fall back to jpg for the extension, e.g. image/heic is saved as
            // {uuid}.jpg while mime_type still records image/heic.
            String ext = EXT_BY_MIME.get(mimeType.toLowerCase(Locale.ROOT));
            if (ext == null) {
                ext = "jpg";
            }

            // photoDir validates tenantId through resolveInRoot, so a value like ../x that escapes
            // the root throws IllegalArgumentException and runAsync reports E_INTERNAL.
            File dir = self.photoDir(tenantId);
            File out = new File(dir, localFileId + "." + ext);
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(bytes);
            }

            // Stored relative to the photo root (tenant/uuid.ext) so resolveInRoot can rebuild and
            // re-validate the full path on read or delete.
            String relativePath = tenantId + "/" + localFileId + "." + ext;
            ContentValues values = new ContentValues();
            values.put("local_file_id", localFileId);
            values.put("local_id", localId);
            values.put("relative_path", relativePath);
            values.put("mime_type", mimeType);
            values.put("size", Long.valueOf(bytes.length));
            values.put("created_at", Long.valueOf(System.currentTimeMillis()));
            // CONFLICT_REPLACE overwrites any existing row that conflicts with this one instead of
            // failing the insert.
            self.db.getWritableDatabase().insertWithOnConflict("offline_patrol_photo", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);

            // size is the decoded byte count, not the length of the base64 text.
            JSONObject data = new JSONObject()
                    .put("localFileId", localFileId)
                    .put("size", bytes.length);
            return self.success(data);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /** 从入参中提取 base64 字符串 + MIME(data URL 优先,裸 base64 退化为参数 mimeType)。 */
    private QueryClause extractBase64(JSONObject params) {
        // A non-blank dataUrl takes precedence; the base64 field is read only when dataUrl is
        // blank.
        String dataUrl = Formatter.optString(params, "dataUrl");
        if (!StringUtils.isBlank(dataUrl)) {
            // find(0) looks for a match starting anywhere in the string, not only at its start; a
            // null Response means no match.
            Matcher matcher = DATA_URL_REGEX.pattern.matcher(dataUrl);
            Response match = matcher.find(0) ? new Response(matcher, dataUrl) : null;
            if (match != null) {
                if (match.groupValues == null) {
                    match.groupValues = new MatchGroupValues(match);
                }
                // Group 1 holds the MIME part of the data URL; if it is blank after trimming, the
                // mimeType param and then DEFAULT_MIME are used.
                String mime = StringUtils.trim((String) ((MatchGroupValues) match.groupValues).get(1)).toString();
                if (StringUtils.isBlank(mime)) {
                    String paramMime = Formatter.optString(params, "mimeType");
                    mime = StringUtils.isBlank(paramMime) ? DEFAULT_MIME : paramMime;
                }
                if (match.groupValues == null) {
                    match.groupValues = new MatchGroupValues(match);
                }
                // Group 3 is taken as the base64 payload returned to the caller.
                Object b64 = ((MatchGroupValues) match.groupValues).get(3);
                return new QueryClause(b64, mime);
            }
            // dataUrl 字段里传了一个非 data URL 格式 —— 视为纯 base64
            String paramMime = Formatter.optString(params, "mimeType");
            // The whole dataUrl string is returned as the payload when the pattern does not match.
            String mime = StringUtils.isBlank(paramMime) ? DEFAULT_MIME : paramMime;
            return new QueryClause(dataUrl, mime);
        }

        // Neither field being set leaves the payload blank, which doSaveImage rejects.
        String b64 = Formatter.optString(params, "base64");
        String paramMime = Formatter.optString(params, "mimeType");
        String mime = StringUtils.isBlank(paramMime) ? DEFAULT_MIME : paramMime;
        return new QueryClause(b64, mime);
    }

    private static final JSONObject doReadAsBase64(OfflineFileApi self, Object paramsRaw) {
        try {
            JSONObject params = self.parseParams(paramsRaw);
            String localFileId = Formatter.optString(params, "localFileId");
            if (StringUtils.isBlank(localFileId)) {
                Logger.error("localFileId 不能为空");
                return null;
            }

            // A missing row and a missing file both produce E_FILE_NOT_FOUND, so the caller cannot
            // tell them apart.
            PatrolPhotoRecord meta = self.db.findPatrolPhoto(localFileId);
            if (meta == null) {
                return self.error("E_FILE_NOT_FOUND", "本地照片不存在");
            }
            // The stored path is re-validated, so a row whose relative_path escapes the root
            // throws and is reported as E_INTERNAL.
            File file = self.resolveInRoot(meta.relativePath);
            if (!file.exists()) {
                return self.error("E_FILE_NOT_FOUND", "本地照片不存在");
            }
            byte[] bytes;
            try (FileInputStream stream = new FileInputStream(file)) {
                // The length is sampled once to size the buffer; files over Integer.MAX_VALUE
                // bytes cannot be held in one array.
                long length = file.length();
                if (length > Integer.MAX_VALUE) {
                    throw new OutOfMemoryError("File " + file + " is too big (" + length
                            + " bytes) to fit in memory.");
                }
                int expected = (int) length;
                bytes = new byte[expected];
                int remaining = expected;
                int offset = 0;
                // read may return fewer bytes than asked, so the loop continues until the buffer
                // is full or end of stream.
                while (remaining > 0) {
                    int read = stream.read(bytes, offset, remaining);
                    if (read < 0) {
                        break;
                    }
                    remaining -= read;
                    offset += read;
                }
                // The file shrank after its length was taken, e.g. length 10 but only 7 bytes
                // read, so the array is trimmed to the 7 bytes actually read.
                if (remaining > 0) {
                    bytes = Arrays.copyOf(bytes, offset);
                } else {
                    // The file may have grown since its length was taken; read whatever follows.
                    int extra = stream.read();
                    // A byte past the expected length means the file grew; that byte and the rest
                    // of the stream are gathered in overflow and appended.
                    if (extra != -1) {
                        ExposedByteArrayOutputStream overflow = new ExposedByteArrayOutputStream(8193);
                        overflow.write(extra);
                        ResourceUtils.copyTo(stream, overflow);
                        // A negative sum means int overflow, i.e. more than Integer.MAX_VALUE
                        // bytes in total.
                        int total = overflow.size() + expected;
                        if (total < 0) {
                            throw new OutOfMemoryError("File " + file + " is too big to fit in memory.");
                        }
                        byte[] tail = overflow.buffer();
                        bytes = Arrays.copyOf(bytes, total);
                        System.arraycopy(tail, 0, bytes, expected, overflow.size());
                    }
                }
            }
            // NO_WRAP keeps the encoded text on one line with no embedded newlines.
            String b64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
            JSONObject data = new JSONObject()
                    .put("base64", b64)
                    .put("mimeType", meta.mimeType != null ? meta.mimeType : DEFAULT_MIME);
            return self.success(data);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static final JSONObject doDelete(OfflineFileApi self, Object paramsRaw) {
        try {
            JSONObject params = self.parseParams(paramsRaw);
            String localFileId = Formatter.optString(params, "localFileId");
            if (StringUtils.isBlank(localFileId)) {
                Logger.error("localFileId 不能为空");
                return null;
            }
            // deleteFileAndMeta succeeds when no row or file exists, which makes repeated deletes
            // of the same id return ok.
            self.deleteFileAndMeta(localFileId);
            JSONObject data = new JSONObject().put("ok", true);
            return self.success(data);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static final JSONObject doDeleteByOwner(OfflineFileApi self, Object paramsRaw) {
        try {
            JSONObject params = self.parseParams(paramsRaw);
            String localId = Formatter.optString(params, "localId");
            if (StringUtils.isBlank(localId)) {
                Logger.error("localId 不能为空");
                return null;
            }
            // Rows are collected into a list and the cursor is closed before any file or row is
            // deleted.
            ArrayList<PatrolPhotoRecord> rows = new ArrayList<>();
            try (Cursor cursor = self.db.getReadableDatabase()
                    .query("offline_patrol_photo", null, "local_id = ?", new String[]{localId}, null, null, null)) {
                while (cursor.moveToNext()) {
                    rows.add(new PatrolPhotoRecord(
                            Objects.requireNonNull(cursor.getString(cursor.getColumnIndexOrThrow("local_file_id"))),
                            cursor.getString(cursor.getColumnIndexOrThrow("local_id")),
                            Objects.requireNonNull(cursor.getString(cursor.getColumnIndexOrThrow("relative_path"))),
                            cursor.getString(cursor.getColumnIndexOrThrow("mime_type")),
                            cursor.getLong(cursor.getColumnIndexOrThrow("size"))));
                }
            }
            // File failures are only logged, so one undeletable file does not stop the others or
            // the row deletion.
            for (PatrolPhotoRecord row : rows) {
                self.deleteFileQuietly(row.relativePath);
            }
            // Rows are removed even if their files could not be deleted; a localId with no rows
            // still returns ok.
            self.db.getWritableDatabase().delete("offline_patrol_photo", "local_id = ?", new String[]{localId});
            JSONObject data = new JSONObject().put("ok", true);
            return self.success(data);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // ── 工具方法 ────────────────────────────────────────────────────────────────

    private File rootDir() {
        // Built fresh on each call from the context's files directory; nothing is created here.
        return new File(context.getFilesDir(), ROOT_DIR);
    }

    private File resolveInRoot(String relativePath) {
        try {
            // Canonical forms resolve .. segments and symlinks on both sides so the prefix test
            // compares real locations.
            File root = rootDir().getCanonicalFile();
            File file = new File(root, relativePath).getCanonicalFile();
            // Appending the separator rejects the root itself and siblings sharing its prefix,
            // e.g. a photos2 directory next to photos.
            if (!file.getPath().startsWith(root.getPath() + File.separator)) {
                throw new IllegalArgumentException("路径不合法: " + relativePath);
            }
            return file;
        } catch (IOException e) {
            throw new IllegalArgumentException("路径不合法: " + relativePath, e);
        }
    }

    private File photoDir(String tenantId) {
        // Creates the tenant directory on first save; the return value of mkdirs is not checked,
        // so a failure surfaces when the file is opened for writing.
        File dir = resolveInRoot(tenantId);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private void deleteFileAndMeta(String localFileId) throws IOException {
        // The row is looked up first because its relative_path is the only link to the file; the
        // row is deleted afterwards.
        PatrolPhotoRecord meta = db.findPatrolPhoto(localFileId);
        if (meta != null) {
            deleteFileQuietly(meta.relativePath);
        }
        // Executed even when no row was found, which makes the call a no-op for unknown ids.
        db.getWritableDatabase().delete("offline_patrol_photo", "local_file_id = ?", new String[]{localFileId});
    }

    private void deleteFileQuietly(String relativePath) {
        try {
            File file = resolveInRoot(relativePath);
            // Path-validation failures and delete errors are logged at warning level and otherwise
            // ignored.
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            Log.w(TAG, "delete offline photo file failed: " + relativePath, e);
        }
    }

    private JSONObject parseParams(Object raw) throws JSONException {
        // JS may pass an already-parsed object, a JSON string, or another value whose toString is
        // parsed.
        if (raw instanceof JSONObject) {
            return (JSONObject) raw;
        }
        if (raw instanceof String) {
            // A blank string yields an empty object, so the callers' required-field checks report
            // the missing field instead of a parse error.
            if (StringUtils.isBlank((CharSequence) raw)) {
                return new JSONObject();
            }
            return new JSONObject((String) raw);
        }
        // null becomes "{}"; for other objects a JSONException from malformed text propagates to
        // runAsync as E_INTERNAL.
        String s = raw != null ? raw.toString() : null;
        if (s == null) {
            s = "{}";
        }
        return new JSONObject(s);
    }

    private JSONObject success(JSONObject data) throws JSONException {
        // Success envelope: code SUCCESS with the operation result under data; errors carry code
        // and message instead.
        return new JSONObject()
                .put("code", "SUCCESS")
                .put("data", data);
    }

    private JSONObject error(String code, String message) {
        // JSONObject.put declares JSONException, which sneakyThrow rethrows unchecked.
        try {
            return new JSONObject()
                    .put("code", code)
                    .put("message", message);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private void runAsync(CompletionHandler<JSONObject> callback, Operation op) {
        // One new thread per call; concurrent calls run in parallel without any locking in this
        // class.
        Thread t = new Thread(() -> {
            JSONObject result;
            try {
                result = (JSONObject) op.invoke();
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "offlineFile invalid params: " + e.getMessage());
                String message = e.getMessage();
                result = error("E_INTERNAL", message != null ? message : "参数不合法");
            } catch (Exception e) {
                Log.e(TAG, "offlineFile op failed", e);
                String message = e.getMessage();
                result = error("E_INTERNAL", message != null ? message : "本地文件操作失败");
            }
            JSONObject finalResult = result;
            // A copy held in an effectively final variable lets the posted lambda capture it; a
            // do* method that returned null delivers null.
            mainHandler.post(() -> deliverToHandler(callback, finalResult));
        });
        t.start();
    }

    private static final void deliverToHandler(CompletionHandler<JSONObject> callback, JSONObject result) {
        // Runs on the main thread via mainHandler.post.
        callback.complete(result);
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets checked throwables leave without a throws clause; the
        // declared RuntimeException return is never produced.
        throw (T) thrown;
    }

    /**
     * Matched by extractBase64, which reads capture groups 1 and 3.
     */
    private static final RegexPattern DATA_URL_REGEX = new RegexPattern();
}
