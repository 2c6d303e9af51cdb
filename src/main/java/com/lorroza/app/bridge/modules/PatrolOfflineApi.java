/*
 * Lets web page code store, list, read, update and delete offline patrol records in a local SQLite
 * table through bridge calls. Each public method parses its loosely typed params into a JSONObject
 * and does its database work inside runAsync on a fresh background thread. The reply is a
 * code/data or code/message envelope posted back on the main thread. Reads, status updates and
 * deletes are filtered by tenant, factory and user, while upsert checks those keys itself and
 * locks on the shared helper while it writes.
 */
package com.lorroza.app.bridge.modules;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ConstructorMarker;
import unnamed.Formatter;
import unnamed.IsolationKeys;
import unnamed.Logger;
import unnamed.OfflineDbHelper;
import unnamed.StringUtils;

import wendu.dsbridge.CompletionHandler;

/**
 * 巡检离线记录本地存储桥。业务字段以 JSON payload 存放。
 */
public final class PatrolOfflineApi {

    private static final String TAG = "PatrolOfflineApi";
    public static final Companion Companion = new Companion(null);

    /**
     * Helper obtained from getInstance; upsert synchronizes on this same object, so upserts issued
     * from different runAsync threads write one at a time.
     */
    private final OfflineDbHelper db;
    /**
     * Bound to the main looper so the bridge handler is always completed on the UI thread,
     * whichever worker thread produced the result.
     */
    private final Handler mainHandler;

    public PatrolOfflineApi(Context ctx) {
        this.db = OfflineDbHelper.Companion.getInstance(ctx);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Inserts or wholly replaces one record row. A missing or blank required key throws
     * IllegalArgumentException, which runAsync turns into an E_INTERNAL envelope carrying that
     * message. It returns the localId actually used, so the page learns the generated id when it
     * sent none and can pass it to get, updateStatus and remove.
     */
    @JavascriptInterface
    public void upsert(Object params, final CompletionHandler<JSONObject> handler) {
        runAsync(handler, () -> {
            JSONObject p = parseParams(params);
            synchronized (db) {
            String tenantId = StringUtils.trim(p.optString("tenantId")).toString();
            if (StringUtils.isBlank(tenantId)) {
                throw new IllegalArgumentException("tenantId 不能为空");
            }
            if (!p.has("factoryId") || p.isNull("factoryId")) {
                throw new IllegalArgumentException("factoryId 不能为空");
            }
            if (!p.has("userId") || p.isNull("userId")) {
                throw new IllegalArgumentException("userId 不能为空");
            }
            // optInt yields 0 for a value that is not numeric, so a factoryId of "abc" passes the
            // presence check above and is stored as 0, while the string "12" becomes 12.
            int factoryId = p.optInt("factoryId");
            int userId = p.optInt("userId");

            String inspectionWay = StringUtils.trim(p.optString("inspectionWay")).toString();
            if (StringUtils.isBlank(inspectionWay)) {
                throw new IllegalArgumentException("inspectionWay 不能为空");
            }
            String type = StringUtils.trim(p.optString("type")).toString();
            if (StringUtils.isBlank(type)) {
                throw new IllegalArgumentException("type 不能为空");
            }

            // A blank localId means a new record: a random UUID is assigned here and returned to
            // the caller.
            String localId = StringUtils.trim(p.optString("localId")).toString();
            if (StringUtils.isBlank(localId)) {
                localId = UUID.randomUUID().toString();
            }
            String clientRequestId = StringUtils.trim(p.optString("clientRequestId")).toString();
            if (StringUtils.isBlank(clientRequestId)) {
                clientRequestId = UUID.randomUUID().toString();
            }
            // Records default to PENDING when the caller sends no status.
            String syncStatus = StringUtils.trim(p.optString("syncStatus")).toString();
            if (StringUtils.isBlank(syncStatus)) {
                syncStatus = "PENDING";
            }

            long now = System.currentTimeMillis();
            // Read before the write because CONFLICT_REPLACE deletes the old row; without this
            // lookup, re-saving a record would reset its created_at to now.
            Long existingCreated = db.findPatrolRecordCreatedAt(localId, tenantId, factoryId, userId);
            // Example: caller sends createdAt 1000 → 1000; caller omits it and the stored row has
            // 500 → 500; neither present → now.
            long createdAt = p.has("createdAt") && !p.isNull("createdAt")
                    ? p.optLong("createdAt")
                    : (existingCreated != null ? existingCreated : now);
            // updatedAt is never carried over from the old row: when omitted it becomes now, which
            // also moves the record to the top of list's updated_at DESC order.
            long updatedAt = p.has("updatedAt") && !p.isNull("updatedAt")
                    ? p.optLong("updatedAt")
                    : now;

            // 已单独成列的字段不再重复存入 payload
            JSONObject payload = new JSONObject(p.toString());
            // The copy is built by re-parsing p's text, so removing keys here leaves p intact for
            // the column reads that follow.
            for (String col : OfflineDbHelper.knownColumns) {
                payload.remove(col);
            }

            ContentValues cv = new ContentValues();
            cv.put("local_id", localId);
            cv.put("tenant_id", tenantId);
            cv.put("factory_id", factoryId);
            cv.put("user_id", userId);
            cv.put("inspection_way", inspectionWay);
            cv.put("type", type);
            cv.put("sync_status", syncStatus);
            cv.put("client_request_id", clientRequestId);
            String submitClientRequestId = StringUtils.trim(p.optString("submitClientRequestId")).toString();
            // Optional text fields are trimmed and stored as SQL NULL when blank rather than as
            // empty strings; the same pattern repeats for task, scheme, location and error below.
            cv.put("submit_client_request_id", StringUtils.isBlank(submitClientRequestId) ? null : submitClientRequestId);

            // Because the whole row is replaced, an absent serverId or serverVersion writes NULL
            // and discards any value the previous row held.
            if (p.has("serverId") && !p.isNull("serverId")) {
                cv.put("server_id", p.optLong("serverId"));
            } else {
                cv.putNull("server_id");
            }
            if (p.has("serverVersion") && !p.isNull("serverVersion")) {
                cv.put("server_version", p.optLong("serverVersion"));
            } else {
                cv.putNull("server_version");
            }

            String taskName = StringUtils.trim(p.optString("taskName")).toString();
            cv.put("task_name", StringUtils.isBlank(taskName) ? null : taskName);
            String schemeName = StringUtils.trim(p.optString("schemeName")).toString();
            cv.put("scheme_name", StringUtils.isBlank(schemeName) ? null : schemeName);
            String functionLocationCode = StringUtils.trim(p.optString("functionLocationCode")).toString();
            cv.put("function_location_code", StringUtils.isBlank(functionLocationCode) ? null : functionLocationCode);
            String functionLocationDesc = StringUtils.trim(p.optString("functionLocationDesc")).toString();
            cv.put("function_location_desc", StringUtils.isBlank(functionLocationDesc) ? null : functionLocationDesc);
            String lastError = StringUtils.trim(p.optString("lastError")).toString();
            cv.put("last_error", StringUtils.isBlank(lastError) ? null : lastError);

            cv.put("payload_json", payload.toString());
            cv.put("updated_at", updatedAt);
            cv.put("created_at", createdAt);

            SQLiteDatabase w = db.getWritableDatabase();
            // With CONFLICT_REPLACE, a row that violates a unique or primary key constraint is
            // deleted and this one inserted, so every column, including ones the caller omitted,
            // takes the new value.
            w.insertWithOnConflict("offline_patrol_record", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

            return success(new JSONObject().put("localId", localId));
            }
        });
    }

    /**
     * Returns all records for the tenant, factory and user, newest updated_at first, optionally
     * narrowed to one inspectionWay; rowToRecord turns each row into JSON. No match yields an
     * empty list, not an error.
     */
    @JavascriptInterface
    public void list(Object params, final CompletionHandler<JSONObject> handler) {
        runAsync(handler, () -> {
            JSONObject p = parseParams(params);
            IsolationKeys iso = requireIsolationKeys(p);
            String tenantId = iso.tenantId;
            int factoryId = iso.factoryId;
            int userId = iso.userId;
            String inspectionWay = Formatter.optString(p, "inspectionWay");
            if (StringUtils.isBlank(inspectionWay)) {
                inspectionWay = null;
            }

            SQLiteDatabase r = db.getReadableDatabase();
            StringBuilder where = new StringBuilder(
                    "tenant_id = ? AND factory_id = ? AND user_id = ?");
            // Arguments bind to the placeholders by position, so the optional inspection_way
            // argument is appended together with its clause to keep both in step.
            List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList(
                    tenantId, String.valueOf(factoryId), String.valueOf(userId)));
            if (inspectionWay != null && !StringUtils.isBlank(inspectionWay)) {
                where.append(" AND inspection_way = ?");
                args.add(inspectionWay);
            }
            String order = "updated_at DESC";
            JSONArray list = new JSONArray();
            Cursor c = r.query("offline_patrol_record", null, where.toString(),
                    args.toArray(new String[0]), null, null, order);
            // Closing in finally releases the cursor even when rowToRecord throws.
            try {
                while (c.moveToNext()) {
                    list.put(OfflineDbHelper.rowToRecord(c));
                }
            } finally {
                c.close();
            }
            JSONObject data = new JSONObject().put("list", list);
            return success(data);
        });
    }

    /**
     * Fetches one record by localId within the caller's tenant, factory and user. When none
     * matches, data is an empty object with no record key, so the page must test for record rather
     * than for an error code.
     */
    @JavascriptInterface
    public void get(Object params, final CompletionHandler<JSONObject> handler) {
        runAsync(handler, () -> {
            JSONObject p = parseParams(params);
            IsolationKeys iso = requireIsolationKeys(p);
            String tenantId = iso.tenantId;
            int factoryId = iso.factoryId;
            int userId = iso.userId;

            String localId = Formatter.optString(p, "localId");
            if (StringUtils.isBlank(localId)) {
                Logger.error("localId 不能为空");
                return null;
            }
            SQLiteDatabase r = db.getReadableDatabase();
            JSONObject record = null;
            // The limit of "1" stops the query after the first matching row.
            Cursor c = r.query("offline_patrol_record", null,
                    "local_id = ? AND tenant_id = ? AND factory_id = ? AND user_id = ?",
                    new String[]{localId, tenantId, String.valueOf(factoryId), String.valueOf(userId)}, null, null, null, "1");
            try {
                if (c.moveToFirst()) {
                    record = OfflineDbHelper.rowToRecord(c);
                }
            } finally {
                c.close();
            }
            JSONObject data = new JSONObject();
            if (record != null) {
                data.put("record", record);
            }
            return success(data);
        });
    }

    /**
     * Sets sync_status and last_error and stamps updated_at with now. A blank lastError writes
     * NULL, so a status change without an error clears the previous error.
     */
    @JavascriptInterface
    public void updateStatus(Object params, final CompletionHandler<JSONObject> handler) {
        runAsync(handler, () -> {
            JSONObject p = parseParams(params);
            IsolationKeys iso = requireIsolationKeys(p);
            String tenantId = iso.tenantId;
            int factoryId = iso.factoryId;
            int userId = iso.userId;

            String localId = Formatter.optString(p, "localId");
            if (StringUtils.isBlank(localId)) {
                Logger.error("localId 不能为空");
                return null;
            }
            String syncStatus = Formatter.optString(p, "syncStatus");
            if (StringUtils.isBlank(syncStatus)) {
                Logger.error("syncStatus 不能为空");
                return null;
            }
            String lastError = Formatter.optString(p, "lastError");

            SQLiteDatabase w = db.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("sync_status", syncStatus);
            cv.put("last_error", StringUtils.isBlank(lastError) ? null : lastError);
            cv.put("updated_at", System.currentTimeMillis());
            int n = w.update("offline_patrol_record", cv,
                    "local_id = ? AND tenant_id = ? AND factory_id = ? AND user_id = ?",
                    new String[]{localId, tenantId, String.valueOf(factoryId), String.valueOf(userId)});
            // A miss is not an error: the reply is still SUCCESS with ok false, and only a warning
            // is logged.
            if (n <= 0) {
                Log.w(TAG, "updateStatus no matching row localId=" + localId
                        + " tenantId=" + tenantId + " factoryId=" + factoryId + " userId=" + userId);
            }
            return success(new JSONObject().put("ok", n > 0));
        });
    }

    /**
     * Deletes one record by localId within the isolation keys; ok tells whether a row went away,
     * so deleting an already removed record returns SUCCESS with ok false.
     */
    @JavascriptInterface
    public void remove(Object params, final CompletionHandler<JSONObject> handler) {
        runAsync(handler, () -> {
            JSONObject p = parseParams(params);
            IsolationKeys iso = requireIsolationKeys(p);
            String tenantId = iso.tenantId;
            int factoryId = iso.factoryId;
            int userId = iso.userId;

            String localId = Formatter.optString(p, "localId");
            if (StringUtils.isBlank(localId)) {
                Logger.error("localId 不能为空");
                return null;
            }
            SQLiteDatabase w = db.getWritableDatabase();
            int n = w.delete("offline_patrol_record",
                    "local_id = ? AND tenant_id = ? AND factory_id = ? AND user_id = ?",
                    new String[]{localId, tenantId, String.valueOf(factoryId), String.valueOf(userId)});
            return success(new JSONObject().put("ok", n > 0));
        });
    }

    /**
     * Accepts the bridge's untyped argument: a JSONObject is used as is, a blank string or null
     * becomes an empty object, and any other value is parsed from its toString. Malformed text
     * throws JSONException, which runAsync reports as E_INTERNAL.
     */
    private JSONObject parseParams(Object params) throws JSONException {
        if (params instanceof JSONObject) {
            return (JSONObject) params;
        }
        if (params instanceof String) {
            String s = (String) params;
            if (StringUtils.isBlank(s)) {
                return new JSONObject();
            }
            return new JSONObject(s);
        }
        String s = params == null ? "{}" : params.toString();
        return new JSONObject(s);
    }

    /**
     * Reads the tenant, factory and user scope used by list, get, updateStatus and remove:
     * tenantId must be non-blank and factoryId and userId present and non-null, with the numbers
     * read by optInt as in upsert.
     */
    private IsolationKeys requireIsolationKeys(JSONObject p) {
        String tenantId = Formatter.optString(p, "tenantId");
        if (StringUtils.isBlank(tenantId)) {
            Logger.error("tenantId 不能为空");
            return null;
        }
        if (!p.has("factoryId") || p.isNull("factoryId")) {
            Logger.error("factoryId 不能为空");
            return null;
        }
        if (!p.has("userId") || p.isNull("userId")) {
            Logger.error("userId 不能为空");
            return null;
        }
        int factoryId = p.optInt("factoryId");
        int userId = p.optInt("userId");
        return new IsolationKeys(tenantId, factoryId, userId);
    }

    /**
     * Success envelope: code SUCCESS with the operation's payload under data.
     */
    private JSONObject success(JSONObject data) throws JSONException {
        return new JSONObject().put("code", "SUCCESS").put("data", data);
    }

    /**
     * Failure envelope: the given code plus a readable message, with no data key.
     */
    private JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lets the operation lambdas throw checked exceptions such as JSONException, which the catch
     * blocks in runAsync then convert.
     */
    private interface ResultSupplier {
        JSONObject get() throws Exception;
    }

    // 在后台线程执行操作，结果切回主线程回调给 H5
    private void runAsync(final CompletionHandler<JSONObject> handler, final ResultSupplier supplier) {
        // Each call starts its own thread, so calls from the page can overlap; upsert is the only
        // operation that takes the db lock.
        new Thread(() -> {
            JSONObject result;
            try {
                result = supplier.get();
            } catch (IllegalArgumentException e) {
                // Validation failures are logged as warnings and other failures with a stack
                // trace, but both reach the page as E_INTERNAL with the exception message, or a
                // fixed default when there is none.
                Log.w(TAG, "patrolOffline invalid params: " + e.getMessage());
                result = error("E_INTERNAL", e.getMessage() != null ? e.getMessage() : "参数不合法");
            } catch (Exception e) {
                Log.e(TAG, "patrolOffline op failed", e);
                result = error("E_INTERNAL", e.getMessage() != null ? e.getMessage() : "本地数据操作失败");
            }
            JSONObject finalResult = result;
            // Exactly one completion is posted per call, after the work has finished or failed.
            mainHandler.post(() -> handler.complete(finalResult));
        }).start();
    }

    /**
     * Holds no state; the marker constructor only delegates to the private one.
     */
    public static final class Companion {
        public Companion(ConstructorMarker marker) {
            this();
        }

        private Companion() {}
    }
}
