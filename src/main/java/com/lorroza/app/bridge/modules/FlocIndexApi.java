/*
 * Exposes a local, offline table of records (offline_floc_index) to JavaScript through DSBridge.
 * Every row is scoped by tenant, factory and user keys. Each bridge method parses its params into
 * JSON and reads the scope keys. It then hands its work to runAsync, which runs it on the
 * OfflineDbHelper executor and posts a JSON envelope back to the main thread. Reads are search
 * (paged), get (by id) and count. A full replace is a call sequence: beginReplace opens a
 * transaction on the shared helper and clears the scope, insertBatch fills it, and commitReplace
 * or abortReplace ends it; the helper instance is the lock for every write method.
 */
package com.lorroza.app.bridge.modules;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BodyTask;
import unnamed.Formatter;
import unnamed.Logger;
import unnamed.OfflineDbHelper;
import unnamed.QueryClause;
import unnamed.ResourceUtils;
import unnamed.StringUtils;
import unnamed.IsolationKeys;

import wendu.dsbridge.CompletionHandler;

/**
 * Bridge object registered with the web view; each public method takes params and a completion
 * handler and returns immediately, with the result delivered later.
 */
public final class FlocIndexApi {

    private static final String TAG = "FlocIndexApi";

    public static final Companion Companion = new Companion();

    /**
     * Shared by all methods. Besides serving queries, this object is the monitor that serializes
     * writes. It also carries the transaction that a replace sequence keeps open across separate
     * bridge calls.
     */
    private final OfflineDbHelper db;

    /**
     * Completions are posted through this handler, so handler.complete always runs on the main
     * thread, never on the executor thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public FlocIndexApi(Context context) {
        db = OfflineDbHelper.Companion.getInstance(context);
    }

    /**
     * Returns one page of matching records as data.list, newest update first.
     */
    @JavascriptInterface
    public final void search(Object params, CompletionHandler<JSONObject> completionHandler) {
        runAsync(completionHandler, new BodyTask<JSONObject>() {
            @Override
            public JSONObject invoke() {
                try {
                    JSONObject obj = parseParams(params);
                    IsolationKeys ids = requireIsolationKeys(obj);
                    String tenantId = ids.tenantId;
                    int factoryId = ids.factoryId;
                    int userId = ids.userId;
                    // keyword defaults to an empty string and is passed on as is.
                    String keyword = obj.optString("keyword", "");
                    // Blank status or cost center values are turned into null, so flocQueryClause
                    // receives null rather than a blank string.
                    String operationStatus = Formatter.optString(obj, "operationStatus");
                    if (StringUtils.isBlank(operationStatus)) {
                        operationStatus = null;
                    }
                    String costCenter = Formatter.optString(obj, "costCenter");
                    if (StringUtils.isBlank(costCenter)) {
                        costCenter = null;
                    }

                    // Page numbers are 1-based, and both values are clamped to at least 1. For
                    // example, pageNo 0 becomes 1, and pageNo 3 with pageSize 10 gives offset
                    // (3-1)*10 = 20.
                    int pageNo = obj.optInt("pageNo", 1);
                    if (pageNo < 1) pageNo = 1;
                    int pageSize = obj.optInt("pageSize", 10);
                    if (pageSize < 1) pageSize = 1;

                    int offset = (pageNo - 1) * pageSize;
                    SQLiteOpenHelper db = FlocIndexApi.this.db;

                    // Builds the selection text (first) and its bound arguments (second) from the
                    // scope keys and filters; count uses the same call, so both see the same rows.
                    QueryClause where = OfflineDbHelper.flocQueryClause(
                            tenantId, factoryId, userId, keyword, operationStatus, costCenter);

                    JSONArray arr = new JSONArray();
                    // The limit string is SQLite's "offset,count" form, so the example above
                    // yields "20,10". If (pageNo-1)*pageSize overflows int to a negative value,
                    // the offset guard falls back to 0. Ordering by update_time_ms and then
                    // floc_id, both descending, gives rows with equal timestamps a fixed order
                    // between pages.
                    Cursor c = db.getReadableDatabase().query(
                            "offline_floc_index",
                            null,
                            (String) where.first,
                            ((List<String>) where.second).toArray(new String[0]),
                            null, null,
                            "update_time_ms DESC, floc_id DESC",
                            (offset < 0 ? 0 : offset) + "," + (pageSize <= 0 ? 200 : pageSize));
                    // Holds the error in flight so it is passed to closeFinally along with the
                    // cursor. The finally block closes the cursor on both the normal and the
                    // failing path, while the error itself still propagates.
                    Throwable failure = null;
                    try {
                        while (c.moveToNext()) {
                            // factoryId is passed along with the cursor; each row becomes one JSON
                            // object in the list.
                            arr.put(OfflineDbHelper.flocRowToJson(c, factoryId));
                        }
                    } catch (Throwable e) {
                        failure = e;
                        throw e;
                    } finally {
                        ResourceUtils.closeFinally(c, failure);
                    }
                    return success(new JSONObject()
                            .put("list", arr));
                } catch (Throwable e) {
                    // Rethrows unchanged; runAsync turns whatever escapes into an error envelope.
                    throw rethrow(e);
                }
            }
        });
    }

    /**
     * Looks up one record by id within the caller's scope. The response data holds item when a row
     * matches and is an empty object when none does.
     */
    @JavascriptInterface
    public final void get(Object params, CompletionHandler<JSONObject> completionHandler) {
        runAsync(completionHandler, new BodyTask<JSONObject>() {
            @Override
            public JSONObject invoke() {
                try {
                    JSONObject obj = parseParams(params);
                    IsolationKeys ids = requireIsolationKeys(obj);
                    String tenantId = ids.tenantId;
                    int factoryId = ids.factoryId;
                    int userId = ids.userId;
                    // id may arrive as a JSON number (truncated, so 42.9 gives 42) or a numeric
                    // string (trimmed, so " 42 " gives 42). Any other type is read through
                    // optLong. Missing, null and unparsable values all map to 0.
                    long paramId;
                    if (!obj.has("id") || obj.isNull("id")) {
                        paramId = 0;
                    } else {
                        Object idObject = obj.opt("id");
                        if (idObject instanceof Number) {
                            Number n = (Number) idObject;
                            paramId = n.longValue();
                        } else if (idObject instanceof String) {
                            Long parsed = StringUtils.toLongOrNull(StringUtils.trim((String) idObject).toString());
                            paramId = parsed != null ? parsed.longValue() : 0L;
                        } else {
                            paramId = obj.optLong("id");
                        }
                    }

                    // Ids of zero or below are handled here through Logger.error, before any query
                    // runs.
                    if (paramId <= 0L) {
                        Logger.error("id 不能为空");
                        return null;
                    }

                    SQLiteOpenHelper db = FlocIndexApi.this.db;

                    JSONObject item = null;
                    // All four keys are bound as strings, and the limit is "1" because at most the
                    // first row is read.
                    Cursor c = db.getReadableDatabase().query(
                            "offline_floc_index",
                            null,
                            "tenant_id = ? AND factory_id = ? AND user_id = ? AND floc_id = ?",
                            new String[]{
                                    tenantId,
                                    String.valueOf(factoryId),
                                    String.valueOf(userId),
                                    String.valueOf(paramId),
                            },
                            null, null, null,
                            "1");
                    Throwable failure = null;
                    try {
                        if (c.moveToFirst()) {
                            item = OfflineDbHelper.flocRowToJson(c, factoryId);
                        }
                    } catch (Throwable e) {
                        failure = e;
                        throw e;
                    } finally {
                        ResourceUtils.closeFinally(c, failure);
                    }

                    JSONObject data = new JSONObject();
                    if (item != null) data.put("item", item);
                    return success(data);
                } catch (Throwable e) {
                    throw rethrow(e);
                }
            }
        });
    }

    /**
     * Applies the same scope and filters as search, without paging, and returns the number of
     * matching rows as data.total.
     */
    @JavascriptInterface
    public final void count(Object params, CompletionHandler<JSONObject> completionHandler) {
        runAsync(completionHandler, new BodyTask<JSONObject>() {
            @Override
            public JSONObject invoke() {
                try {
                    JSONObject obj = parseParams(params);
                    IsolationKeys ids = requireIsolationKeys(obj);
                    String tenantId = ids.tenantId;
                    int factoryId = ids.factoryId;
                    int userId = ids.userId;
                    String keyword = obj.optString("keyword", "");
                    String operationStatus = Formatter.optString(obj, "operationStatus");
                    if (StringUtils.isBlank(operationStatus)) {
                        operationStatus = null;
                    }
                    String costCenter = Formatter.optString(obj, "costCenter");
                    if (StringUtils.isBlank(costCenter)) {
                        costCenter = null;
                    }

                    SQLiteOpenHelper db = FlocIndexApi.this.db;

                    QueryClause where = OfflineDbHelper.flocQueryClause(
                            tenantId, factoryId, userId, keyword, operationStatus, costCenter);

                    int total = 0;
                    // COUNT(*) yields one row; the moveToFirst guard leaves total at 0 if none
                    // comes back.
                    Cursor c = db.getReadableDatabase().query(
                            "offline_floc_index",
                            new String[]{"COUNT(*)"},
                            (String) where.first,
                            ((List<String>) where.second).toArray(new String[0]),
                            null, null, null);
                    Throwable failure = null;
                    try {
                        if (c.moveToFirst()) {
                            total = c.getInt(0);
                        }
                    } catch (Throwable e) {
                        failure = e;
                        throw e;
                    } finally {
                        ResourceUtils.closeFinally(c, failure);
                    }
                    return success(new JSONObject().put("total", total));
                } catch (Throwable e) {
                    throw rethrow(e);
                }
            }
        });
    }

    /**
     * First step of a replace. Under the helper's lock, it opens the helper's transaction and
     * deletes every row in the caller's scope. That delete belongs to the transaction that
     * commitReplace or abortReplace later ends.
     */
    @JavascriptInterface
    public final void beginReplace(Object params, CompletionHandler<JSONObject> completionHandler) {
        runAsync(completionHandler, new BodyTask<JSONObject>() {
            @Override
            public JSONObject invoke() {
                try {
                    JSONObject obj = parseParams(params);
                    IsolationKeys ids = requireIsolationKeys(obj);
                    String tenantId = ids.tenantId;
                    int factoryId = ids.factoryId;
                    int userId = ids.userId;

                    synchronized (FlocIndexApi.this.db) {
                        OfflineDbHelper db = FlocIndexApi.this.db;
                        // The blank-tenant check runs before beginTransaction, so a rejected call
                        // leaves no transaction open.
                        if (StringUtils.isBlank(tenantId)) {
                            throw new IllegalArgumentException("tenantId 不能为空");
                        }
                        db.beginTransaction();
                        db.getWritableDatabase().delete("offline_floc_index",
                                "tenant_id = ? AND factory_id = ? AND user_id = ?",
                                OfflineDbHelper.scopeArgs(factoryId, userId, tenantId));
                    }
                    return success(new JSONObject().put("ok", true));
                } catch (Throwable e) {
                    throw rethrow(e);
                }
            }
        });
    }

    /**
     * Part of the replace sequence. requireTransaction is called first, so this belongs between
     * beginReplace and commitReplace or abortReplace. Unlike upsertBatch, it opens no transaction
     * of its own.
     */
    @JavascriptInterface
    public final void insertBatch(Object params, CompletionHandler<JSONObject> completionHandler) {
        runAsync(completionHandler, new BodyTask<JSONObject>() {
            @Override
            public JSONObject invoke() {
                try {
                    JSONObject obj = parseParams(params);
                    IsolationKeys ids = requireIsolationKeys(obj);
                    String tenantId = ids.tenantId;
                    int factoryId = ids.factoryId;
                    int userId = ids.userId;
                    // A missing or non-array items value is treated as empty, which gives count 0.
                    JSONArray items = obj.optJSONArray("items");
                    if (items == null) items = new JSONArray();

                    int count = 0;
                    synchronized (FlocIndexApi.this.db) {
                        OfflineDbHelper db = FlocIndexApi.this.db;
                        db.requireTransaction();
                        int n = items.length();
                        for (int i = 0; i < n; i++) {
                            // Null entries are skipped. A string is parsed as JSON text and any
                            // other value through its toString, so a malformed entry throws
                            // JSONException and stops the loop partway.
                            Object it = items.opt(i);
                            if (it != null) {
                                JSONObject src;
                                if (it instanceof JSONObject) {
                                    src = (JSONObject) it;
                                } else {
                                    src = it instanceof String ? new JSONObject((String) it) : new JSONObject(it.toString());
                                }
                                // Only items whose id reads as greater than zero are written and
                                // counted; others are skipped without an error.
                                long flocId = OfflineDbHelper.readLong(src, "id");
                                if (flocId > 0) {
                                    // The scope columns come from the call's keys, never from the
                                    // item. Blank text fields are stored as NULL through
                                    // nullIfBlank.
                                    ContentValues cv = new ContentValues();
                                    cv.put("tenant_id", tenantId);
                                    cv.put("factory_id", Integer.valueOf(factoryId));
                                    cv.put("user_id", Integer.valueOf(userId));
                                    cv.put("floc_id", Long.valueOf(flocId));
                                    cv.put("location", OfflineDbHelper.nullIfBlank(src.optString("location", "")));
                                    cv.put("description", OfflineDbHelper.nullIfBlank(src.optString("description", "")));
                                    cv.put("equipment_code", OfflineDbHelper.nullIfBlank(src.optString("equipmentCode", "")));
                                    cv.put("equipment_name", OfflineDbHelper.nullIfBlank(src.optString("equipmentName", "")));
                                    cv.put("cost_center", OfflineDbHelper.nullIfBlank(src.optString("costCenter", "")));
                                    cv.put("cost_center_name", OfflineDbHelper.nullIfBlank(src.optString("costCenterName", "")));
                                    cv.put("manufacturer", OfflineDbHelper.nullIfBlank(src.optString("manufacturer", "")));
                                    cv.put("device_model", OfflineDbHelper.nullIfBlank(src.optString("deviceModel", "")));
                                    cv.put("operation_status", OfflineDbHelper.nullIfBlank(src.optString("operationStatus", "")));
                                    cv.put("update_time_ms", Long.valueOf(OfflineDbHelper.readLong(src, "updateTimeMs")));
                                    // With CONFLICT_REPLACE, a row that collides with an existing
                                    // key replaces it instead of failing the batch. Which columns
                                    // form that key is set by the table's schema.
                                    db.getWritableDatabase().insertWithOnConflict("offline_floc_index", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                                    // count includes replaced rows, so it is the number of items
                                    // written, not the number of new rows.
                                    count++;
                                }
                            }
                        }
                    }
                    return success(new JSONObject().put("count", count));
                } catch (Throwable e) {
                    throw rethrow(e);
                }
            }
        });
    }

    /**
     * Standalone write that needs no beginReplace and runs in its own transaction. If
     * upsertFlocIndex throws, setTransactionSuccessful is skipped and endTransaction rolls the
     * whole batch back.
     */
    @JavascriptInterface
    public final void upsertBatch(Object params, CompletionHandler<JSONObject> completionHandler) {
        runAsync(completionHandler, new BodyTask<JSONObject>() {
            @Override
            public JSONObject invoke() {
                try {
                    JSONObject obj = parseParams(params);
                    IsolationKeys ids = requireIsolationKeys(obj);
                    String tenantId = ids.tenantId;
                    int factoryId = ids.factoryId;
                    int userId = ids.userId;
                    JSONArray items = obj.optJSONArray("items");
                    if (items == null) items = new JSONArray();

                    int count;
                    // Taking the helper's lock keeps this batch from interleaving with the steps
                    // of a replace sequence running on the same helper.
                    synchronized (FlocIndexApi.this.db) {
                        SQLiteOpenHelper db = FlocIndexApi.this.db;
                        if (StringUtils.isBlank(tenantId)) {
                            throw new IllegalArgumentException("tenantId 不能为空");
                        }
                        SQLiteDatabase sd = db.getWritableDatabase();
                        sd.beginTransaction();
                        try {
                            // count is the value upsertFlocIndex returns for the items it
                            // processed.
                            count = OfflineDbHelper.upsertFlocIndex(sd, tenantId, factoryId, userId, items);
                            sd.setTransactionSuccessful();
                        } finally {
                            sd.endTransaction();
                        }
                    }
                    return success(new JSONObject().put("count", count));
                } catch (Throwable e) {
                    throw rethrow(e);
                }
            }
        });
    }

    /**
     * Final step of a replace. It counts the rows now in the caller's scope, then ends the open
     * transaction as successful and returns that count.
     */
    @JavascriptInterface
    public final void commitReplace(Object params, CompletionHandler<JSONObject> completionHandler) {
        runAsync(completionHandler, new BodyTask<JSONObject>() {
            @Override
            public JSONObject invoke() {
                try {
                    JSONObject obj = parseParams(params);
                    IsolationKeys ids = requireIsolationKeys(obj);
                    String tenantId = ids.tenantId;
                    int factoryId = ids.factoryId;
                    int userId = ids.userId;

                    int count = 0;
                    synchronized (FlocIndexApi.this.db) {
                        OfflineDbHelper db = FlocIndexApi.this.db;
                        db.requireTransaction();

                        // The count runs before endTransaction(true), so it is read inside the
                        // replace transaction, on the writable database.
                        Cursor c = db.getWritableDatabase().query(
                                "offline_floc_index",
                                new String[]{"COUNT(*)"},
                                "tenant_id = ? AND factory_id = ? AND user_id = ?",
                                OfflineDbHelper.scopeArgs(factoryId, userId, tenantId),
                                null, null, null);
                        Throwable failure = null;
                        try {
                            if (c.moveToFirst()) {
                                count = c.getInt(0);
                            }
                        } catch (Throwable e) {
                            failure = e;
                            throw e;
                        } finally {
                            ResourceUtils.closeFinally(c, failure);
                        }
                        // Passing true marks the replace as successful; abortReplace passes false
                        // for the same helper call.
                        db.endTransaction(true);
                    }
                    return success(new JSONObject().put("count", count));
                } catch (Throwable e) {
                    throw rethrow(e);
                }
            }
        });
    }

    /**
     * Ends the replace transaction as unsuccessful. It parses no params and reads no keys, so it
     * needs no tenant.
     */
    @JavascriptInterface
    public final void abortReplace(Object params, CompletionHandler<JSONObject> completionHandler) {
        runAsync(completionHandler, new BodyTask<JSONObject>() {
            @Override
            public JSONObject invoke() {
                try {
                    synchronized (FlocIndexApi.this.db) {
                        FlocIndexApi.this.db.endTransaction(false);
                    }
                    return success(new JSONObject().put("ok", true));
                } catch (Throwable e) {
                    throw rethrow(e);
                }
            }
        });
    }

    /**
     * Every bridge method funnels through here. The body runs on OfflineDbHelper.executor, and the
     * handler is completed on the main thread with a single JSON object. IllegalArgumentException
     * (missing or malformed keys) and any other Exception both become an E_INTERNAL envelope
     * carrying the exception message, or a fixed fallback text when the message is null. Only the
     * log level differs. A Throwable that is not an Exception is not caught here.
     */
    private final void runAsync(CompletionHandler<JSONObject> handler, BodyTask<JSONObject> body) {
        OfflineDbHelper.executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject result;
                try {
                    // A body may return null, in which case null is what the handler receives.
                    result = body.invoke();
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "flocIndex invalid params: " + e.getMessage());
                    String message = e.getMessage();
                    result = error("E_INTERNAL", message == null ? "参数不合法" : message);
                } catch (Exception e) {
                    Log.e(TAG, "flocIndex op failed", e);
                    String message = e.getMessage();
                    result = error("E_INTERNAL", message == null ? "本地数据操作失败" : message);
                }
                // result is copied into a final local so that the posted Runnable can capture it.
                final JSONObject response = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.complete(response);
                    }
                });
            }
        });
    }

    /**
     * Accepts a JSONObject as is, treats a blank string as an empty object, and parses any other
     * string as JSON text. Other values are parsed from their toString, and null becomes "{}".
     * Malformed JSON throws JSONException, which runAsync reports as an error.
     */
    private final JSONObject parseParams(Object params) throws JSONException {
        JSONObject result;
        if (params instanceof JSONObject) {
            result = (JSONObject) params;
        } else if (params instanceof String) {
            if (StringUtils.isBlank((CharSequence) params)) {
                result = new JSONObject();
            } else {
                result = new JSONObject((String) params);
            }
        } else {
            String paramsJson = params != null ? params.toString() : null;
            result = new JSONObject(paramsJson != null ? paramsJson : "{}");
        }
        return result;
    }

    /**
     * Reads the three scope keys that every query and write filters on. A blank tenantId is
     * handled through Logger.error before the two integers are read. factoryId and userId must
     * both be present and integer-like, or jsonInt throws IllegalArgumentException.
     */
    private final IsolationKeys requireIsolationKeys(JSONObject obj) {
        String tenantId = Formatter.optString(obj, "tenantId");
        if (StringUtils.isBlank(tenantId)) {
            Logger.error("tenantId 不能为空");
            return null;
        }
        return new IsolationKeys(tenantId, jsonInt(obj, "factoryId"), jsonInt(obj, "userId"));
    }

    /**
     * A missing or null key throws. Numbers are truncated with intValue, so 7.9 gives 7. Strings
     * are trimmed and parsed, so " 12 " gives 12 while "abc" throws. Any other type falls back to
     * optInt.
     */
    private final int jsonInt(JSONObject obj, String key) {
        int result;
        if (!obj.has(key) || obj.isNull(key)) {
            throw new IllegalArgumentException(key + " 不能为空");
        }
        Object raw = obj.opt(key);
        if (raw instanceof Number) {
            return ((Number) raw).intValue();
        }
        if (raw instanceof String) {
            Integer parsed = StringUtils.toIntOrNull(StringUtils.trim((String) raw).toString());
            if (parsed == null) {
                throw new IllegalArgumentException(key + " 不合法");
            }
            result = parsed.intValue();
        } else {
            result = obj.optInt(key);
        }
        return result;
    }

    /**
     * The success envelope is {"code":"SUCCESS","data":data}; callers always pass a non-null data
     * object.
     */
    private final JSONObject success(JSONObject data) throws JSONException {
        return new JSONObject().put("code", "SUCCESS").put("data", data);
    }

    /**
     * The error envelope carries code and message and has no data field. The signature declares no
     * checked exception, so a JSONException from put leaves through rethrow.
     */
    private final JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message);
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    // Rethrows any throwable unchanged, without wrapping checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original throwable is thrown as
        // is. The RuntimeException return type exists only so callers can write "throw
        // rethrow(e)".
        throw (T) thrown;
    }

    /**
     * Has no members besides its private constructor; its only instance is the static Companion
     * field.
     */
    public static final class Companion {
        private Companion() {
        }

    }

}
