/*
 * Exposes a JavaScript bridge that keeps an offline copy of patrol schemes in local SQLite, along
 * with scheme-to-function-location links, SAP item lists keyed by function location code, and one
 * sync metadata row per owner. Writes follow a fixed order. beginReplace opens a transaction and
 * deletes the caller's rows, then putScheme, putLinks and putSap add rows inside it. commitReplace
 * writes the metadata, counts schemes and ends the transaction, while abortReplace ends it without
 * committing. Every operation runs on the helper's shared executor through runAsync, and each JSON
 * envelope reaches the JS callback on the main thread. Every query filters on the tenant, factory
 * and user keys that requireIsolationKeys reads, so a call only touches that owner's rows.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Formatter;
import unnamed.Logger;
import unnamed.OfflineDbHelper;
import unnamed.StringUtils;

import wendu.dsbridge.CompletionHandler;

/**
 * 巡检方案快照离线 JS Bridge。
 *
 * <p>方法：beginReplace / putScheme / putLinks / putSap / commitReplace / abortReplace /
 * getSnapshot / getMeta / getSap / listOptions。</p>
 *
 * <p>返回值统一 {@code {code:'SUCCESS', data:{...}}}（异常 → {code:'E_INTERNAL', message}）。</p>
 *
 * <p>所有方法均接收 JS callback（{@code CompletionHandler<JSONObject>}），
 * 在执行器上做 SQLite IO 再回主线程回调。</p>
 *
 * <p>所有读写查询强制限定 (tenantId, factoryId, userId) 三列相等。</p>
 */
public final class SchemePackApi {

    private static final String TAG = "SchemePackApi";

    /**
     * Holds no state; its class has only a private constructor and is reached through this public
     * static field.
     */
    public static final Companion Companion = new Companion();

    /**
     * Shared offline database helper. It carries the transaction that separate begin, put, commit
     * and abort bridge calls work within, and it is also the monitor the write methods synchronize
     * on.
     */
    private final OfflineDbHelper db;
    /**
     * Handler bound to the main looper. runAsync posts every callback through it, so the JS side
     * is always completed on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SchemePackApi(Context context) {
        this.db = OfflineDbHelper.Companion.getInstance(context);
    }

    // ===================================================================
    //  beginReplace(事务) → putScheme/putLinks/putSap → commitReplace；
    //  失败用 abortReplace 回滚。
    // ===================================================================

    /** 开始全量替换事务，清空本 (tenant,factory,user) 的方案、关联、SAP 与元数据。 */
    @JavascriptInterface
    public final void beginReplace(Object params, CompletionHandler<JSONObject> cb) {
        runAsync(cb, () -> {
            JSONObject p = parseParams(params);
            IsolationKeys iso = requireIsolationKeys(p);
            String tenantId = iso.getTenantId();
            int factoryId = iso.getFactoryId();
            int userId = iso.getUserId();
            // Holding the helper's lock keeps another synchronized write on the same helper from
            // running between beginTransaction and the four deletes.
            synchronized (db) {
                if (StringUtils.isBlank(tenantId)) {
                    throw new IllegalArgumentException("tenantId 不能为空");
                }
                // The transaction is opened before the deletes, so they belong to the same
                // transaction that commitReplace or abortReplace later ends.
                db.beginTransaction();
                String[] owner = OfflineDbHelper.scopeArgs(factoryId, userId, tenantId);
                SQLiteDatabase w = db.getWritableDatabase();
                // All four tables are cleared for exactly this tenant, factory and user while
                // other owners' rows stay untouched, and the later put calls rebuild the set from
                // scratch.
                w.delete("offline_patrol_scheme", "tenant_id = ? AND factory_id = ? AND user_id = ?", owner);
                w.delete("offline_patrol_scheme_link", "tenant_id = ? AND factory_id = ? AND user_id = ?", owner);
                w.delete("offline_patrol_sap", "tenant_id = ? AND factory_id = ? AND user_id = ?", owner);
                w.delete("offline_scheme_pack_meta", "tenant_id = ? AND factory_id = ? AND user_id = ?", owner);
            }
            return success(new JSONObject().put("ok", true));
        });
    }

    /** 写单条方案到 offline_patrol_scheme；须在事务内调用。 */
    @JavascriptInterface
    public final void putScheme(Object params, CompletionHandler<JSONObject> cb) {
        runAsync(cb, () -> {
            JSONObject p = parseParams(params);
            IsolationKeys iso = requireIsolationKeys(p);
            String tenantId = iso.getTenantId();
            int factoryId = iso.getFactoryId();
            int userId = iso.getUserId();
            // A missing or non-object scheme field ends the call early with a null result, before
            // any lock is taken or the transaction is checked.
            JSONObject scheme = p.optJSONObject("scheme");
            if (scheme == null) {
                Logger.error("scheme 不能为空");
                return null;
            }
            synchronized (db) {
                // Called before any insert, so a put made outside an open replace goes through the
                // helper's transaction check first.
                db.requireTransaction();
                long id = OfflineDbHelper.readLong(scheme, "id");
                // A non-positive id is rejected with IllegalArgumentException, which runAsync
                // turns into an E_INTERNAL envelope carrying this message.
                if (id <= 0L) throw new IllegalArgumentException("scheme.id 不能为空");
                // snapshot_json：保存方案主要字段与 itemGroups，供 getSnapshot 读取。
                JSONObject snapshot = new JSONObject();
                snapshot.put("schemeId", id);
                snapshot.put("schemeName", scheme.optString("schemeName"));
                snapshot.put("inspectionWay", scheme.optString("inspectionWay"));
                snapshot.put("executionMode", scheme.optString("executionMode"));
                // The snapshot prefers the scheme's own non-null factoryId and otherwise uses the
                // isolation key. A scheme carrying factoryId 3 keeps 3 here even when the caller
                // sent 1, while the row's factory_id column still stores 1.
                snapshot.put("factoryId", scheme.has("factoryId") && !scheme.isNull("factoryId") ? scheme.optInt("factoryId") : factoryId);
                snapshot.put("businessCategory", scheme.optString("businessCategory"));
                JSONArray itemGroups = scheme.optJSONArray("itemGroups");
                // itemGroups is stored as given, or as an empty array when absent or not an array,
                // so snapshot readers always find an array under this key.
                snapshot.put("itemGroups", itemGroups != null ? itemGroups : new JSONArray());

                // Column values mirror the snapshot but blank strings pass through nullIfBlank
                // before storage, while the snapshot keeps optString's empty string.
                ContentValues v = new ContentValues();
                v.put("tenant_id", tenantId);
                v.put("factory_id", factoryId);
                v.put("user_id", userId);
                v.put("scheme_id", id);
                v.put("scheme_code", OfflineDbHelper.nullIfBlank(scheme.optString("schemeCode")));
                v.put("scheme_name", OfflineDbHelper.nullIfBlank(scheme.optString("schemeName")));
                v.put("inspection_way", OfflineDbHelper.nullIfBlank(scheme.optString("inspectionWay")));
                v.put("execution_mode", OfflineDbHelper.nullIfBlank(scheme.optString("executionMode")));
                // workshop_id becomes SQL NULL when the field is absent or JSON null, and
                // listOptions then leaves workshopId out of its output via isNull.
                if (scheme.has("workshopId") && !scheme.isNull("workshopId")) {
                    v.put("workshop_id", scheme.optLong("workshopId"));
                } else {
                    v.putNull("workshop_id");
                }
                v.put("business_category", OfflineDbHelper.nullIfBlank(scheme.optString("businessCategory")));
                // all_equipment is stored as 1 or 0; listOptions includes a scheme for every
                // function location only when this column is 1.
                v.put("all_equipment", OfflineDbHelper.readBoolean(scheme, "allEquipment") ? 1 : 0);
                v.put("snapshot_json", snapshot.toString());
                // CONFLICT_REPLACE lets a repeated scheme within one replace overwrite the earlier
                // row instead of failing, provided the table's unique key covers it.
                db.getWritableDatabase().insertWithOnConflict("offline_patrol_scheme", null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
            return success(new JSONObject().put("ok", true));
        });
    }

    /** 批量写 function_location_code ↔ items[]；须在事务内调用。 */
    @JavascriptInterface
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public final void putSap(Object params, CompletionHandler<JSONObject> cb) {
        runAsync(cb, () -> {
            JSONObject p = parseParams(params);
            IsolationKeys iso = requireIsolationKeys(p);
            String tenantId = iso.getTenantId();
            int factoryId = iso.getFactoryId();
            int userId = iso.getUserId();
            JSONArray entries = p.optJSONArray("entries");
            // A missing entries array writes nothing and returns count 0, though the transaction
            // check still runs.
            if (entries == null) entries = new JSONArray();
            synchronized (db) {
                db.requireTransaction();
                int count = 0;
                // Entries may be objects, JSON strings or other values whose toString is JSON. A
                // malformed entry throws JSONException and fails the whole call, while rows
                // already written by this loop stay in the open transaction.
                for (int i = 0, n = entries.length(); i < n; i++) {
                    Object raw = entries.opt(i);
                    if (raw == null) continue;
                    JSONObject entry = raw instanceof JSONObject ? (JSONObject) raw
                            : (raw instanceof String) ? new JSONObject((String) raw)
                            : new JSONObject(raw.toString());
                    // The code is trimmed before both the blank check and storage, so ' A01 ' is
                    // stored as 'A01', matching getSap, which trims its lookup code the same way.
                    String code = StringUtils.trim(entry.optString("functionLocationCode")).toString();
                    if (code.isEmpty()) continue;
                    JSONArray items = entry.optJSONArray("items");
                    // An entry without items still stores '[]', so the code is recorded with an
                    // empty list.
                    if (items == null) items = new JSONArray();
                    ContentValues v = new ContentValues();
                    v.put("tenant_id", tenantId);
                    v.put("factory_id", factoryId);
                    v.put("user_id", userId);
                    v.put("function_location_code", code);
                    v.put("items_json", items.toString());
                    db.getWritableDatabase().insertWithOnConflict("offline_patrol_sap", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                    // count reports rows actually written, skipping null entries and blank codes;
                    // three entries where one has a blank code give count 2.
                    count++;
                }
                return success(new JSONObject().put("count", count));
            }
        });
    }

    /** 批量写 scheme↔funLoc 关联快照。调用侧须在事务内。 */
    @JavascriptInterface
    public final void putLinks(Object params, CompletionHandler<JSONObject> cb) {
        runAsync(cb, () -> {
            JSONObject p = parseParams(params);
            IsolationKeys iso = requireIsolationKeys(p);
            String tenantId = iso.getTenantId();
            int factoryId = iso.getFactoryId();
            int userId = iso.getUserId();
            JSONArray links = p.optJSONArray("links");
            if (links == null) links = new JSONArray();
            synchronized (db) {
                db.requireTransaction();
                int count = 0;
                // Each link needs a positive schemeId and functionLocationId; a pair with either
                // non-positive is skipped without failing the batch.
                for (int i = 0, n = links.length(); i < n; i++) {
                    Object raw = links.opt(i);
                    if (raw == null) continue;
                    JSONObject link = raw instanceof JSONObject ? (JSONObject) raw
                            : (raw instanceof String) ? new JSONObject((String) raw)
                            : new JSONObject(raw.toString());
                    long schemeId = OfflineDbHelper.readLong(link, "schemeId");
                    long funLocId = OfflineDbHelper.readLong(link, "functionLocationId");
                    if (schemeId <= 0L || funLocId <= 0L) continue;
                    ContentValues v = new ContentValues();
                    v.put("tenant_id", tenantId);
                    v.put("factory_id", factoryId);
                    v.put("user_id", userId);
                    v.put("scheme_id", schemeId);
                    v.put("function_location_id", funLocId);
                    // These rows are what the EXISTS clause in listOptions matches, joined on the
                    // same isolation keys and scheme_id.
                    db.getWritableDatabase().insertWithOnConflict("offline_patrol_scheme_link", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                    count++;
                }
                return success(new JSONObject().put("count", count));
            }
        });
    }

    /** 写入同步元数据（truncated、synced_at）后提交事务，并返回方案数。 */
    @JavascriptInterface
    public final void commitReplace(Object params, CompletionHandler<JSONObject> cb) {
        runAsync(cb, () -> {
            JSONObject p = parseParams(params);
            IsolationKeys iso = requireIsolationKeys(p);
            String tenantId = iso.getTenantId();
            int factoryId = iso.getFactoryId();
            int userId = iso.getUserId();
            // optBoolean yields false when truncated is absent, so a commit without the flag
            // records a complete sync.
            boolean truncated = p.optBoolean("truncated");
            synchronized (db) {
                db.requireTransaction();
                long now = System.currentTimeMillis();
                ContentValues meta = new ContentValues();
                meta.put("tenant_id", tenantId);
                meta.put("factory_id", factoryId);
                meta.put("user_id", userId);
                meta.put("truncated", truncated ? 1 : 0);
                // synced_at is the commit's wall-clock time in epoch milliseconds; it is returned
                // as syncedAt and later read back by getMeta.
                meta.put("synced_at", now);
                SQLiteDatabase w = db.getWritableDatabase();
                // beginReplace already deleted this owner's previous meta row, so this insert
                // leaves one row for the owner; replace on conflict covers a repeated commit if
                // the table keys on the isolation columns.
                w.insertWithOnConflict("offline_scheme_pack_meta", null, meta, SQLiteDatabase.CONFLICT_REPLACE);

                int schemeCount = 0;
                // The count runs on the writable connection before the transaction ends, so it
                // includes the schemes inserted by putScheme during this replace.
                Cursor c = w.query("offline_patrol_scheme", new String[]{"COUNT(*)"},
                        "tenant_id = ? AND factory_id = ? AND user_id = ?",
                        OfflineDbHelper.scopeArgs(factoryId, userId, tenantId), null, null, null);
                try {
                    if (c.moveToFirst()) schemeCount = c.getInt(0);
                } finally {
                    c.close();
                }
                // The transaction is ended with true only after the meta insert and the count
                // succeed; an exception above skips this line and leaves the transaction open for
                // abortReplace.
                db.endTransaction(true);
                return success(new JSONObject()
                        .put("truncated", truncated)
                        .put("syncedAt", now)
                        .put("schemeCount", schemeCount));
            }
        });
    }

    /** 结束事务并回滚。 */
    @JavascriptInterface
    public final void abortReplace(Object params, CompletionHandler<JSONObject> cb) {
        runAsync(cb, () -> {
            synchronized (db) {
                // Reads no parameters and ends whatever transaction the helper holds, passing
                // false.
                db.endTransaction(false);
            }
            return success(new JSONObject().put("ok", true));
        });
    }

    /**
     * 读取指定方案的快照（owner-only）。无快照或快照无法解析时 data 中不含 snapshot。
     */
    @JavascriptInterface
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public final void getSnapshot(Object params, CompletionHandler<JSONObject> cb) {
        runAsync(cb, () -> {
            JSONObject p = parseParams(params);
            IsolationKeys iso = requireIsolationKeys(p);
            String tenantId = iso.getTenantId();
            int factoryId = iso.getFactoryId();
            int userId = iso.getUserId();
            // schemeId may arrive as a number or a numeric string. A trimmed ' 42 ' gives 42,
            // while 'abc' becomes 0 and is rejected below with the same message as a missing id.
            if (!p.has("schemeId") || p.isNull("schemeId")) {
                Logger.error("schemeId 不能为空");
                return null;
            }
            Object rawId = p.opt("schemeId");
            long schemeId;
            if (rawId instanceof Number) {
                schemeId = ((Number) rawId).longValue();
            } else if (rawId instanceof String) {
                Long parsedId = StringUtils.toLongOrNull(StringUtils.trim((String) rawId).toString());
                schemeId = parsedId != null ? parsedId : 0L;
            } else {
                schemeId = p.optLong("schemeId");
            }
            if (schemeId <= 0L) {
                Logger.error("schemeId 不能为空");
                return null;
            }
            JSONObject snapshot = null;
            SQLiteDatabase r = db.getReadableDatabase();
            // Matching all three isolation keys plus scheme_id with limit 1 returns at most one
            // snapshot, and another owner's scheme with the same id is not visible.
            Cursor c = r.query("offline_patrol_scheme", new String[]{"snapshot_json"},
                    "tenant_id = ? AND factory_id = ? AND user_id = ? AND scheme_id = ?",
                    new String[]{tenantId, String.valueOf(factoryId), String.valueOf(userId), String.valueOf(schemeId)},
                    null, null, null, "1");
            try {
                if (c.moveToFirst()) {
                    String json = c.getString(0);
                    if (json != null) {
                        // A stored snapshot that does not parse is treated like a missing one, so
                        // callers get data without a snapshot key instead of an error.
                        try {
                            snapshot = new JSONObject(json);
                        } catch (Throwable e) {
                            snapshot = null;
                        }
                    }
                }
            } finally {
                c.close();
            }
            JSONObject data = new JSONObject();
            if (snapshot != null) data.put("snapshot", snapshot);
            return success(data);
        });
    }

    /**
     * 读取元数据；无元数据时 truncated=false、syncedAt=0，schemeCount 为当前方案数。
     */
    @JavascriptInterface
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public final void getMeta(Object params, CompletionHandler<JSONObject> cb) {
        runAsync(cb, () -> {
            JSONObject p = parseParams(params);
            IsolationKeys iso = requireIsolationKeys(p);
            String tenantId = iso.getTenantId();
            int factoryId = iso.getFactoryId();
            int userId = iso.getUserId();
            // Defaults are filled first, so an owner with no meta row gets truncated false and
            // syncedAt 0, while schemeCount still comes from the live count below.
            JSONObject out = new JSONObject().put("truncated", false).put("syncedAt", 0).put("schemeCount", 0);
            Cursor c = db.getReadableDatabase().query("offline_scheme_pack_meta", null,
                    "tenant_id = ? AND factory_id = ? AND user_id = ?",
                    OfflineDbHelper.scopeArgs(factoryId, userId, tenantId), null, null, null, "1");
            try {
                if (c.moveToFirst()) {
                    int truncated = c.getInt(c.getColumnIndexOrThrow("truncated"));
                    long syncedAt = c.getLong(c.getColumnIndexOrThrow("synced_at"));
                    // Only the stored value 1 reads as truncated; any other integer gives false.
                    out.put("truncated", truncated == 1);
                    out.put("syncedAt", syncedAt);
                }
            } finally {
                c.close();
            }

            // schemeCount is counted fresh from offline_patrol_scheme rather than kept in meta, so
            // it always reflects the rows currently stored for this owner.
            Cursor cnt = db.getReadableDatabase().query("offline_patrol_scheme", new String[]{"COUNT(*)"},
                    "tenant_id = ? AND factory_id = ? AND user_id = ?",
                    OfflineDbHelper.scopeArgs(factoryId, userId, tenantId), null, null, null);
            try {
                if (cnt.moveToFirst()) out.put("schemeCount", cnt.getInt(0));
            } finally {
                cnt.close();
            }
            return success(out);
        });
    }

    /**
     * 按 functionLocationCode 读取本地 offline_patrol_sap 的 items。
     * 入参 {tenantId, factoryId, userId, functionLocationCode}；返回 data {items:JSONArray}；
     * 无记录或无法解析时返回 items:[]。
     */
    @JavascriptInterface
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public final void getSap(Object params, CompletionHandler<JSONObject> cb) {
        runAsync(cb, () -> {
            JSONObject p = parseParams(params);
            IsolationKeys iso = requireIsolationKeys(p);
            String tenantId = iso.getTenantId();
            int factoryId = iso.getFactoryId();
            int userId = iso.getUserId();
            // Because putSap also trims, ' A01 ' finds the row stored as 'A01'. A blank code skips
            // the query and returns items [].
            String code = StringUtils.trim(Formatter.optString(p, "functionLocationCode")).toString();
            JSONArray items = new JSONArray();
            if (!code.isEmpty()) {
                SQLiteDatabase r = db.getReadableDatabase();
                Cursor c = r.query("offline_patrol_sap", new String[]{"items_json"},
                        "tenant_id = ? AND factory_id = ? AND user_id = ? AND function_location_code = ?",
                        new String[]{tenantId, String.valueOf(factoryId), String.valueOf(userId), code},
                        null, null, null, "1");
                try {
                    if (c.moveToFirst()) {
                        String json = c.getString(0);
                        if (json != null) {
                            JSONArray parsed;
                            try {
                                // Unparsable items_json falls back to an empty array, and a SQL
                                // NULL keeps the initial empty array, so the result always carries
                                // an items array.
                                parsed = new JSONArray(json);
                            } catch (Throwable e) {
                                parsed = new JSONArray();
                            }
                            items = parsed;
                        }
                    }
                } finally {
                    c.close();
                }
            }
            return success(new JSONObject().put("items", items));
        });
    }

    /** 按巡检方式与功能位置列出方案：全设备方案或已关联该功能位置的方案。 */
    @JavascriptInterface
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public final void listOptions(Object params, CompletionHandler<JSONObject> cb) {
        runAsync(cb, () -> {
            JSONObject p = parseParams(params);
            IsolationKeys iso = requireIsolationKeys(p);
            String tenantId = iso.getTenantId();
            int factoryId = iso.getFactoryId();
            int userId = iso.getUserId();
            String way = Formatter.optString(p, "inspectionWay");
            if (StringUtils.isBlank(way)) {
                Logger.error("inspectionWay 不能为空");
                return null;
            }
            // functionLocationId accepts a number or numeric string, handled the same way
            // getSnapshot handles schemeId; missing, non-numeric and non-positive values all end
            // with a null result.
            if (!p.has("functionLocationId") || p.isNull("functionLocationId")) {
                Logger.error("functionLocationId 不能为空");
                return null;
            }
            Object rawFunLocId = p.opt("functionLocationId");
            long funLocId;
            if (rawFunLocId instanceof Number) {
                funLocId = ((Number) rawFunLocId).longValue();
            } else if (rawFunLocId instanceof String) {
                Long parsedId = StringUtils.toLongOrNull(StringUtils.trim((String) rawFunLocId).toString());
                funLocId = parsedId != null ? parsedId : 0L;
            } else {
                funLocId = p.optLong("functionLocationId");
            }
            if (funLocId <= 0L) {
                Logger.error("functionLocationId 不能为空");
                return null;
            }
            JSONArray list = new JSONArray();
            SQLiteDatabase r = db.getReadableDatabase();
            // A scheme qualifies when its inspection way equals the argument exactly and it is
            // either an all-equipment scheme or has a link row for this function location under
            // the same owner. With funLocId 7, scheme 5 linked to 7 is listed, scheme 6 linked
            // only to 8 is not, and all-equipment scheme 9 is listed without links. Results are
            // ordered by scheme_id.
            String sql = "SELECT scheme_id, scheme_code, scheme_name, inspection_way, execution_mode,\n"
                    + "       workshop_id, business_category, all_equipment\n"
                    + "FROM offline_patrol_scheme s\n"
                    + "WHERE s.tenant_id = ? AND s.factory_id = ? AND s.user_id = ?\n"
                    + "  AND s.inspection_way = ?\n"
                    + "  AND (\n"
                    + "    s.all_equipment = 1\n"
                    + "    OR EXISTS (\n"
                    + "      SELECT 1 FROM offline_patrol_scheme_link l\n"
                    + "      WHERE l.tenant_id = s.tenant_id AND l.factory_id = s.factory_id\n"
                    + "        AND l.user_id = s.user_id AND l.scheme_id = s.scheme_id\n"
                    + "        AND l.function_location_id = ?\n"
                    + "    )\n"
                    + "  )\n"
                    + "ORDER BY s.scheme_id";
            Cursor c = r.rawQuery(sql, new String[]{
                    tenantId, String.valueOf(factoryId), String.valueOf(userId), way, String.valueOf(funLocId)});
            try {
                while (c.moveToNext()) {
                    JSONObject o = new JSONObject();
                    o.put("id", c.getLong(0));
                    String schemeCode = c.getString(1);
                    // Null text columns are sent as JSON null so these keys are always present,
                    // unlike workshopId, which is omitted when null.
                    o.put("schemeCode", schemeCode != null ? schemeCode : JSONObject.NULL);
                    String schemeName = c.getString(2);
                    o.put("schemeName", schemeName != null ? schemeName : JSONObject.NULL);
                    String insp = c.getString(3);
                    o.put("inspectionWay", insp != null ? insp : JSONObject.NULL);
                    String execMode = c.getString(4);
                    o.put("executionMode", execMode != null ? execMode : JSONObject.NULL);
                    // factoryId comes from the caller's isolation key, which equals the stored
                    // column because the WHERE clause filters on it.
                    o.put("factoryId", factoryId);
                    if (!c.isNull(5)) o.put("workshopId", c.getLong(5));
                    String bc = c.getString(6);
                    o.put("businessCategory", bc != null ? bc : JSONObject.NULL);
                    o.put("allEquipment", c.getInt(7) == 1);
                    list.put(o);
                }
            } finally {
                c.close();
            }
            return success(new JSONObject().put("list", list));
        });
    }

    /**
     * A JSONObject is used as is, a string is parsed, and other values are parsed from their
     * toString. Null and blank strings become an empty object, so later key checks see fields as
     * missing instead of failing here.
     */
    private JSONObject parseParams(Object params) throws JSONException {
        if (params instanceof JSONObject) return (JSONObject) params;
        if (params instanceof String) {
            if (StringUtils.isBlank((CharSequence) params)) return new JSONObject();
            return new JSONObject((String) params);
        }
        String s = (params == null) ? "{}" : params.toString();
        return new JSONObject(s);
    }

    /**
     * Wraps data in the SUCCESS envelope that every operation returns on success.
     */
    private JSONObject success(JSONObject data) throws JSONException {
        return new JSONObject().put("code", "SUCCESS").put("data", data);
    }

    /**
     * Builds the failure envelope. JSONException is rethrown unchecked because runAsync calls this
     * inside its own catch blocks, which cannot throw checked exceptions.
     */
    private JSONObject error(String code, String message) {
        try {
            return new JSONObject()
                    .put("code", code)
                    .put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Immutable carrier for the three isolation keys that every stored row and query filter uses.
     */
    private static final class IsolationKeys {
        private final String tenantId;
        private final int factoryId;
        private final int userId;

        private IsolationKeys(String tenantId, int factoryId, int userId) {
            this.tenantId = tenantId;
            this.factoryId = factoryId;
            this.userId = userId;
        }

        public String getTenantId() {
            return tenantId;
        }

        public int getFactoryId() {
            return factoryId;
        }

        public int getUserId() {
            return userId;
        }
    }

    /** 读取隔离三键 (tenantId, factoryId, userId)；factoryId/userId 支持数字或数字字符串。 */
    private IsolationKeys requireIsolationKeys(JSONObject p) {
        // tenantId is checked for blank first; factoryId and userId are then required through
        // jsonInt, which throws on missing or unparsable values, and runAsync reports those as
        // E_INTERNAL.
        String tenantId = Formatter.optString(p, "tenantId");
        if (StringUtils.isBlank(tenantId)) {
            Logger.error("tenantId 不能为空");
            return null;
        }
        return new IsolationKeys(tenantId, jsonInt(p, "factoryId"), jsonInt(p, "userId"));
    }

    /** 兼容 JSON 数字与 JSON string 形式的必填 int。 */
    private int jsonInt(JSONObject p, String field) {
        // Absent and JSON null both count as missing. A Number is narrowed with intValue, so 3.9
        // gives 3. A string is trimmed and parsed, so ' 12 ' gives 12 and '12a' throws; other
        // types fall through to optInt.
        if (!p.has(field) || p.isNull(field)) {
            throw new IllegalArgumentException(field + " 不能为空");
        }
        Object raw = p.opt(field);
        if (raw instanceof Number) return ((Number) raw).intValue();
        if (raw instanceof String) {
            Integer v = StringUtils.toIntOrNull(StringUtils.trim((String) raw).toString());
            if (v == null) throw new IllegalArgumentException(field + " 不合法");
            return v;
        }
        return p.optInt(field);
    }

    // 统一异步执行：执行器上运行操作，异常转为 E_INTERNAL，结果回主线程回调。
    @FunctionalInterface
    private interface SchemeOperation {
        /**
         * A unit of work that returns the envelope to send; runAsync converts any exception it
         * throws into an error envelope.
         */
        JSONObject invoke() throws Exception;
    }

    private void runAsync(CompletionHandler<JSONObject> cb, SchemeOperation op) {
        // Work runs on the helper's shared executor rather than the calling thread, so the bridge
        // call returns at once and the result arrives later through the callback.
        OfflineDbHelper.executor.execute(() -> {
            JSONObject result;
            try {
                result = op.invoke();
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "schemePack invalid params: " + e.getMessage());
                result = error("E_INTERNAL", e.getMessage() != null ? e.getMessage() : "参数不合法");
            } catch (Exception e) {
                Log.e(TAG, "schemePack op failed", e);
                result = error("E_INTERNAL", e.getMessage() != null ? e.getMessage() : "本地数据操作失败");
            }
            final JSONObject data = result;
            // Copying the result into a final local lets the lambda capture it. The callback
            // always runs on the main looper, for error envelopes and null results as well as
            // successes.
            mainHandler.post(() -> cb.complete(data));
        });
    }

    public static final class Companion {
        private Companion() {}
    }
}
