/*
 * Keeps an on-device SQLite store of patrol records, patrol photos, a floc index, patrol schemes
 * and hidden-danger records, with nearly every table keyed by tenant, factory and user. onCreate
 * builds the whole schema in one go. onUpgrade replays version steps and copies legacy
 * hidden-danger payload_json fields into their own columns. Static helpers turn loosely typed JSON
 * into rows (readLong, readBoolean, nullIfBlank) and turn cursor rows back into JSON objects, and
 * flocQueryClause builds a parameterized floc filter. beginTransaction and endTransaction share
 * the transactionOpen flag, which requireTransaction checks.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineDbHelper extends SQLiteOpenHelper {

    /**
     * Volatile, so a value written by one thread is visible to readers on other threads without
     * taking a lock.
     */
    public static volatile OfflineDbHelper instance;

    public static final Companion Companion = new Companion();

    public static final Callbacks callback = new Callbacks(15);

    /**
     * A single worker thread: submitted tasks run one at a time in submission order and never
     * overlap on this executor.
     */
    public static final ExecutorService executor;

    public static final Set<String> knownColumns;

    /**
     * Set and cleared only by beginTransaction and endTransaction.
     */
    public boolean transactionOpen;

    static {
        executor = Executors.newSingleThreadExecutor(new WorkerThreadFactory(2));
        // The 18 names are exactly the camelCase keys that rowToRecord fills from dedicated
        // offline_patrol_record columns; payload_json keys merged there are not among them.
        knownColumns = FeatureFlags.setOf(new String[]{"localId", "tenantId", "factoryId", "userId", "inspectionWay", "type", "syncStatus",
                "clientRequestId", "submitClientRequestId", "serverId", "serverVersion", "taskName", "schemeName",
                "functionLocationCode", "functionLocationDesc", "lastError", "updatedAt", "createdAt"});
    }

    /**
     * Opens nothing by itself. SQLiteOpenHelper creates or upgrades the file on the first
     * getReadableDatabase or getWritableDatabase call, running onCreate or onUpgrade against
     * version.
     */
    public OfflineDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    // 隐患记录表缺少该列时补列
    public static void addColumnIfMissing(SQLiteDatabase database, String column, String definition) throws IOException {
        // column and definition are pasted straight into the SQL text, so callers pass fixed
        // literals. SQLite only accepts ADD COLUMN with NOT NULL when a non-null DEFAULT is given,
        // which is why the NOT NULL definitions passed in onUpgrade all carry one.
        if (!hiddenDangerHasColumn(database, column)) {
            database.execSQL("ALTER TABLE offline_hidden_danger_record ADD COLUMN " + column + " " + definition);
        }
    }

    public static void createHiddenDangerTables(SQLiteDatabase database) {
        // Every statement uses IF NOT EXISTS, so this can run on a file that already holds some of
        // these tables or indexes and adds only what is missing. It never changes the columns of
        // an existing table; onUpgrade adds those separately.
        database.execSQL("CREATE TABLE IF NOT EXISTS offline_hidden_danger_record (\n    local_id TEXT PRIMARY KEY,\n    tenant_id TEXT NOT NULL,\n    factory_id INTEGER NOT NULL,\n    user_id INTEGER NOT NULL,\n    client_request_id TEXT NOT NULL,\n    sync_status TEXT NOT NULL,\n    submit_started INTEGER NOT NULL DEFAULT 0,\n    server_id INTEGER,\n    seq_no TEXT,\n    department_id INTEGER NOT NULL,\n    department_name TEXT,\n    workshop_id INTEGER NOT NULL,\n    workshop_name TEXT,\n    danger_type_id INTEGER NOT NULL,\n    danger_type_name TEXT,\n    description TEXT NOT NULL,\n    photos_json TEXT NOT NULL,\n    last_error TEXT,\n    submitted_payload_hash TEXT,\n    created_at INTEGER NOT NULL,\n    updated_at INTEGER NOT NULL\n)");
        // Unique per tenant: inserting a second record with the same client_request_id in the same
        // tenant fails with a constraint error instead of adding a duplicate row.
        database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_offline_hd_client_request ON offline_hidden_danger_record(tenant_id, client_request_id)");
        // The column order suits queries that filter by scope and sync_status and then sort by
        // updated_at.
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_offline_hd_list ON offline_hidden_danger_record(tenant_id, factory_id, user_id, sync_status, updated_at)");
        // The department, workshop and danger-type lookup tables are each keyed by scope plus
        // their own id, so each user in each factory keeps a separate copy.
        database.execSQL("CREATE TABLE IF NOT EXISTS offline_safety_department (\n    tenant_id TEXT NOT NULL, factory_id INTEGER NOT NULL, user_id INTEGER NOT NULL,\n    department_id INTEGER NOT NULL, department_name TEXT NOT NULL,\n    PRIMARY KEY (tenant_id, factory_id, user_id, department_id)\n)");
        database.execSQL("CREATE TABLE IF NOT EXISTS offline_safety_workshop (\n    tenant_id TEXT NOT NULL, factory_id INTEGER NOT NULL, user_id INTEGER NOT NULL,\n    workshop_id INTEGER NOT NULL, department_id INTEGER NOT NULL,\n    workshop_name TEXT NOT NULL,\n    PRIMARY KEY (tenant_id, factory_id, user_id, workshop_id)\n)");
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_offline_safety_workshop_dept ON offline_safety_workshop(tenant_id, factory_id, user_id, department_id)");
        database.execSQL("CREATE TABLE IF NOT EXISTS offline_hidden_danger_type (\n    tenant_id TEXT NOT NULL, factory_id INTEGER NOT NULL, user_id INTEGER NOT NULL,\n    type_id INTEGER NOT NULL, type_name TEXT NOT NULL,\n    PRIMARY KEY (tenant_id, factory_id, user_id, type_id)\n)");
    }

    public static void createFlocAndSchemeTables(SQLiteDatabase database) {
        // Rows are keyed by scope plus floc_id. upsertFlocIndex replaces a row whole when the key
        // repeats.
        database.execSQL("CREATE TABLE IF NOT EXISTS offline_floc_index (\n    tenant_id TEXT NOT NULL,\n    factory_id INTEGER NOT NULL,\n    user_id INTEGER NOT NULL,\n    floc_id INTEGER NOT NULL,\n    location TEXT,\n    description TEXT,\n    equipment_code TEXT,\n    equipment_name TEXT,\n    cost_center TEXT,\n    cost_center_name TEXT,\n    manufacturer TEXT,\n    device_model TEXT,\n    operation_status TEXT,\n    update_time_ms INTEGER NOT NULL DEFAULT 0,\n    PRIMARY KEY (tenant_id, factory_id, user_id, floc_id)\n)");
        // Ends with update_time_ms and floc_id, so ordering within one scope by update time, with
        // floc_id as tie-breaker, can be read from the index.
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_offline_floc_sort ON offline_floc_index(tenant_id, factory_id, user_id, update_time_ms, floc_id)");
        database.execSQL("CREATE TABLE IF NOT EXISTS offline_patrol_scheme (\n    tenant_id TEXT NOT NULL,\n    factory_id INTEGER NOT NULL,\n    user_id INTEGER NOT NULL,\n    scheme_id INTEGER NOT NULL,\n    scheme_code TEXT,\n    scheme_name TEXT,\n    inspection_way TEXT,\n    execution_mode TEXT,\n    workshop_id INTEGER,\n    business_category TEXT,\n    all_equipment INTEGER NOT NULL DEFAULT 0,\n    snapshot_json TEXT NOT NULL,\n    PRIMARY KEY (tenant_id, factory_id, user_id, scheme_id)\n)");
        database.execSQL("CREATE TABLE IF NOT EXISTS offline_patrol_scheme_link (\n    tenant_id TEXT NOT NULL,\n    factory_id INTEGER NOT NULL,\n    user_id INTEGER NOT NULL,\n    scheme_id INTEGER NOT NULL,\n    function_location_id INTEGER NOT NULL,\n    PRIMARY KEY (tenant_id, factory_id, user_id, scheme_id, function_location_id)\n)");
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_offline_scheme_link_floc ON offline_patrol_scheme_link(tenant_id, factory_id, user_id, function_location_id)");
        database.execSQL("CREATE TABLE IF NOT EXISTS offline_patrol_sap (\n    tenant_id TEXT NOT NULL,\n    factory_id INTEGER NOT NULL,\n    user_id INTEGER NOT NULL,\n    function_location_code TEXT NOT NULL,\n    items_json TEXT NOT NULL,\n    PRIMARY KEY (tenant_id, factory_id, user_id, function_location_code)\n)");
        // The primary key is the scope alone, so each tenant, factory and user pair holds at most
        // one meta row.
        database.execSQL("CREATE TABLE IF NOT EXISTS offline_scheme_pack_meta (\n    tenant_id TEXT NOT NULL,\n    factory_id INTEGER NOT NULL,\n    user_id INTEGER NOT NULL,\n    truncated INTEGER NOT NULL DEFAULT 0,\n    synced_at INTEGER NOT NULL,\n    PRIMARY KEY (tenant_id, factory_id, user_id)\n)");
    }

    /**
     * The output factoryId comes from the argument, not from the row.
     */
    public static JSONObject flocRowToJson(Cursor cursor, int factoryId) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", cursor.getLong(cursor.getColumnIndexOrThrow("floc_id")));
        String location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
        // A null location becomes an empty string, but the other text columns below become
        // JSONObject.NULL. In org.json, putting a plain null removes the key, so NULL keeps each
        // key present with a JSON null.
        object.put("location", location == null ? "" : location);
        Object description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        object.put("description", description == null ? JSONObject.NULL : description);
        Object equipmentCode = cursor.getString(cursor.getColumnIndexOrThrow("equipment_code"));
        object.put("equipmentCode", equipmentCode == null ? JSONObject.NULL : equipmentCode);
        Object equipmentName = cursor.getString(cursor.getColumnIndexOrThrow("equipment_name"));
        object.put("equipmentName", equipmentName == null ? JSONObject.NULL : equipmentName);
        Object costCenter = cursor.getString(cursor.getColumnIndexOrThrow("cost_center"));
        object.put("costCenter", costCenter == null ? JSONObject.NULL : costCenter);
        Object costCenterName = cursor.getString(cursor.getColumnIndexOrThrow("cost_center_name"));
        object.put("costCenterName", costCenterName == null ? JSONObject.NULL : costCenterName);
        Object manufacturer = cursor.getString(cursor.getColumnIndexOrThrow("manufacturer"));
        object.put("manufacturer", manufacturer == null ? JSONObject.NULL : manufacturer);
        Object deviceModel = cursor.getString(cursor.getColumnIndexOrThrow("device_model"));
        object.put("deviceModel", deviceModel == null ? JSONObject.NULL : deviceModel);
        Object operationStatus = cursor.getString(cursor.getColumnIndexOrThrow("operation_status"));
        object.put("operationStatus", operationStatus == null ? JSONObject.NULL : operationStatus);
        object.put("updateTimeMs", cursor.getLong(cursor.getColumnIndexOrThrow("update_time_ms")));
        object.put("factoryId", factoryId);
        return object;
    }

    public static JSONObject hiddenDangerRowToJson(Cursor cursor) throws JSONException {
        // org.json's put removes a key when the value is null, so nullable text columns such as
        // seq_no and last_error are absent from the result rather than null. submitStarted is true
        // for any non-zero integer.
        JSONObject r = new JSONObject().put("localId", cursor.getString(cursor.getColumnIndexOrThrow("local_id")))
                .put("tenantId", cursor.getString(cursor.getColumnIndexOrThrow("tenant_id")))
                .put("factoryId", cursor.getInt(cursor.getColumnIndexOrThrow("factory_id")))
                .put("userId", cursor.getInt(cursor.getColumnIndexOrThrow("user_id")))
                .put("clientRequestId", cursor.getString(cursor.getColumnIndexOrThrow("client_request_id")))
                .put("syncStatus", cursor.getString(cursor.getColumnIndexOrThrow("sync_status")))
                .put("submitStarted", cursor.getInt(cursor.getColumnIndexOrThrow("submit_started")) != 0)
                .put("seqNo", cursor.getString(cursor.getColumnIndexOrThrow("seq_no")))
                .put("lastError", cursor.getString(cursor.getColumnIndexOrThrow("last_error")))
                .put("updatedAt", cursor.getLong(cursor.getColumnIndexOrThrow("updated_at")))
                .put("createdAt", cursor.getLong(cursor.getColumnIndexOrThrow("created_at")));
        int serverIdIndex = cursor.getColumnIndexOrThrow("server_id");
        // serverId is added only when set, because getLong on a NULL column would return 0.
        if (!cursor.isNull(serverIdIndex)) {
            r.put("serverId", cursor.getLong(serverIdIndex));
        }
        // 旧版本的 payload_json 列可能仍存在，合并其中字段
        int payloadIndex = cursor.getColumnIndex("payload_json");
        // getColumnIndex returns -1 when the column does not exist, so files without the legacy
        // payload_json column skip this block.
        if (payloadIndex >= 0 && !cursor.isNull(payloadIndex)) {
            Object parsed;
            try {
                String payloadJson;
                parsed = new JSONObject((payloadJson = cursor.getString(payloadIndex)) == null ? "{}" : payloadJson);
            } catch (Throwable e) {
                parsed = new Failure(e);
            }
            // A parse failure is captured and the payload is ignored, so a malformed legacy
            // payload never fails the read.
            JSONObject payload = (JSONObject) (parsed instanceof Failure ? null : parsed);
            if (payload != null) {
                Iterator<String> keys = payload.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    // Payload keys overwrite the base fields written above when the names collide.
                    r.put(k, payload.get(k));
                }
            }
        }
        // The dedicated columns are applied after the payload merge, so a non-null column wins.
        // For example, payload departmentId 7 with department_id 12 yields 12, while a NULL column
        // leaves the payload's 7 in place.
        putLongColumn(cursor, r, "department_id", "departmentId");
        putStringColumn(cursor, r, "department_name", "departmentName");
        putLongColumn(cursor, r, "workshop_id", "workshopId");
        putStringColumn(cursor, r, "workshop_name", "workshopName");
        putLongColumn(cursor, r, "danger_type_id", "hiddenDangerTypeId");
        putStringColumn(cursor, r, "danger_type_name", "hiddenDangerTypeName");
        putStringColumn(cursor, r, "description", "description");
        putStringColumn(cursor, r, "submitted_payload_hash", "submittedPayloadHash");
        int photosIndex = cursor.getColumnIndex("photos_json");
        if (photosIndex >= 0 && !cursor.isNull(photosIndex)) {
            String photosJson;
            // Unlike the payload, a malformed photos_json is not caught: its JSONException reaches
            // the caller.
            r.put("photos", new JSONArray((photosJson = cursor.getString(photosIndex)) == null ? "[]" : photosJson));
        }
        // Reached without a photos key only when photos_json is absent or NULL and the payload
        // supplied none, so callers always get an array.
        if (!r.has("photos")) {
            r.put("photos", new JSONArray());
        }
        return r;
    }

    /**
     * Maps an offline_patrol_record row. Unlike hiddenDangerRowToJson, every column including
     * payload_json must be present; otherwise getColumnIndexOrThrow throws
     * IllegalArgumentException.
     */
    public static JSONObject rowToRecord(Cursor row) throws JSONException {
        JSONObject r = new JSONObject();
        r.put("localId", row.getString(row.getColumnIndexOrThrow("local_id")));
        r.put("tenantId", row.getString(row.getColumnIndexOrThrow("tenant_id")));
        r.put("factoryId", row.getInt(row.getColumnIndexOrThrow("factory_id")));
        r.put("userId", row.getInt(row.getColumnIndexOrThrow("user_id")));
        r.put("inspectionWay", row.getString(row.getColumnIndexOrThrow("inspection_way")));
        r.put("type", row.getString(row.getColumnIndexOrThrow("type")));
        r.put("syncStatus", row.getString(row.getColumnIndexOrThrow("sync_status")));
        r.put("clientRequestId", row.getString(row.getColumnIndexOrThrow("client_request_id")));
        r.put("submitClientRequestId", row.getString(row.getColumnIndexOrThrow("submit_client_request_id")));
        // serverId and serverVersion are added only when non-NULL, so unsynced records carry
        // neither key.
        if (!row.isNull(row.getColumnIndexOrThrow("server_id"))) {
            r.put("serverId", row.getLong(row.getColumnIndexOrThrow("server_id")));
        }
        if (!row.isNull(row.getColumnIndexOrThrow("server_version"))) {
            r.put("serverVersion", row.getLong(row.getColumnIndexOrThrow("server_version")));
        }
        r.put("taskName", row.getString(row.getColumnIndexOrThrow("task_name")));
        r.put("schemeName", row.getString(row.getColumnIndexOrThrow("scheme_name")));
        r.put("functionLocationCode", row.getString(row.getColumnIndexOrThrow("function_location_code")));
        r.put("functionLocationDesc", row.getString(row.getColumnIndexOrThrow("function_location_desc")));
        r.put("lastError", row.getString(row.getColumnIndexOrThrow("last_error")));
        r.put("updatedAt", row.getLong(row.getColumnIndexOrThrow("updated_at")));
        r.put("createdAt", row.getLong(row.getColumnIndexOrThrow("created_at")));
        String payloadJson = row.getString(row.getColumnIndexOrThrow("payload_json"));
        // A null or blank payload adds nothing. A malformed one is dropped silently below.
        if (payloadJson != null && !StringUtils.isBlank(payloadJson)) {
            Object parsed;
            try {
                parsed = new JSONObject(payloadJson);
            } catch (Throwable e) {
                parsed = new Failure(e);
            }
            JSONObject payload = (JSONObject) (parsed instanceof Failure ? null : parsed);
            if (payload != null) {
                Iterator<String> keys = payload.keys();
                if (keys != null) {
                    while (keys.hasNext()) {
                        String k = keys.next();
                        // The payload is merged last, so here a payload key overrides the column
                        // value of the same name. This is the opposite of how the dedicated
                        // columns behave in hiddenDangerRowToJson.
                        r.put(k, payload.get(k));
                    }
                }
            }
        }
        return r;
    }

    // 转义 LIKE 通配符（配合 ESCAPE '\'）
    public static String escapeLike(String text) {
        // Backslashes are doubled first; otherwise the escapes added for % and _ would be escaped
        // again. Example: a_5% becomes a\_5\%, so with ESCAPE '\' the underscore and percent match
        // only themselves.
        return StringUtils.replace(StringUtils.replace(StringUtils.replace(text, "\\", "\\\\"), "%", "\\%"), "_", "\\_");
    }

    /**
     * Returns a WHERE string together with its bound arguments in placeholder order: scope, then
     * status, then four copies of the q pattern, then two copies of the cost-center pattern. Each
     * filter is optional, and all of them are joined with AND.
     */
    public static QueryClause flocQueryClause(String tenantId, int factoryId, int userId, String q, String operationStatusFilter, String keyword) {
        StringBuilder where = new StringBuilder("tenant_id = ? AND factory_id = ? AND user_id = ?");
        String[] scope = {tenantId, String.valueOf(factoryId), String.valueOf(userId)};
        List<String> args = new ArrayList<>(Arrays.asList(scope));

        // A null status filter, or one that trims to empty, adds no status condition.
        String normalizedStatus = operationStatusFilter == null ? null : StringUtils.trim(operationStatusFilter).toString();
        if (normalizedStatus == null) {
            normalizedStatus = "";
        }
        // Status 1 adds a literal condition with no bound argument. It matches rows whose status
        // is NULL, blank after TRIM, or exactly '1'. Any other value must equal the column
        // exactly.
        if (normalizedStatus.length() > 0) {
            // 状态 "1" 同时匹配空值
            if (normalizedStatus.equals("1")) {
                where.append(" AND (operation_status IS NULL OR TRIM(operation_status) = '' OR operation_status = '1')");
            } else {
                where.append(" AND operation_status = ?");
                args.add(normalizedStatus);
            }
        }

        String normalizedKeyword = StringUtils.trim(q).toString();
        if (normalizedKeyword.length() > 0) {
            // Wrapping the escaped text in % gives a contains match; a % or _ typed by the user
            // matches only itself.
            String kw = "%" + escapeLike(normalizedKeyword) + "%";
            where.append(
                    " AND (IFNULL(location,'') LIKE ? ESCAPE '\\'"
                            + " OR IFNULL(description,'') LIKE ? ESCAPE '\\'"
                            + " OR IFNULL(equipment_code,'') LIKE ? ESCAPE '\\'"
                            + " OR IFNULL(equipment_name,'') LIKE ? ESCAPE '\\')");
            // Example: tenant t, factory 3, user 9, status 2 and q pump give args t, 3, 9, 2,
            // %pump% four times, matching the placeholders in order.
            for (int i = 0; i < 4; i++) args.add(kw);
        }

        // A null or blank cost-center keyword adds no condition; otherwise one pattern is bound
        // twice, for cost_center and cost_center_name.
        String costCenterKeyword = keyword != null ? StringUtils.trim(keyword).toString() : null;
        String normalizedCostCenterKeyword = costCenterKeyword != null ? costCenterKeyword : "";
        if (normalizedCostCenterKeyword.length() > 0) {
            String kw = "%" + escapeLike(normalizedCostCenterKeyword) + "%";
            where.append(
                    " AND (IFNULL(cost_center,'') LIKE ? ESCAPE '\\'"
                            + " OR IFNULL(cost_center_name,'') LIKE ? ESCAPE '\\')");
            for (int i = 0; i < 2; i++) args.add(kw);
        }

        return new QueryClause(where.toString(), args);
    }

    // 写入功能位置索引，返回写入条数（跳过 id 无效的项）
    public static int upsertFlocIndex(SQLiteDatabase database, String tenantId, int factoryId, int userId, JSONArray items) throws JSONException {
        // Runs in whatever transaction the caller holds on database. Each item is written as its
        // own insert.
        int length = items.length();
        int written = 0;
        for (int i = 0; i < length; i++) {
            Object item = items.opt(i);
            if (item != null) {
                JSONObject object;
                if (item instanceof JSONObject) {
                    object = (JSONObject) item;
                } else {
                    // Strings are parsed as JSON text, and other types are parsed from toString.
                    // Text that is not a JSON object throws JSONException and stops the loop,
                    // leaving earlier items written.
                    object = item instanceof String ? new JSONObject((String) item) : new JSONObject(item.toString());
                }
                long id = readLong(object, "id");
                // Items whose id is missing, non-numeric, zero or negative are skipped and not
                // counted in the return value.
                if (id > 0L) {
                    ContentValues values = new ContentValues();
                    values.put("tenant_id", tenantId);
                    values.put("factory_id", Integer.valueOf(factoryId));
                    values.put("user_id", Integer.valueOf(userId));
                    values.put("floc_id", Long.valueOf(id));
                    // optString returns an empty string for a missing key, and nullIfBlank turns
                    // that, or whitespace, into NULL in the row.
                    values.put("location", nullIfBlank(object.optString("location")));
                    values.put("description", nullIfBlank(object.optString("description")));
                    values.put("equipment_code", nullIfBlank(object.optString("equipmentCode")));
                    values.put("equipment_name", nullIfBlank(object.optString("equipmentName")));
                    values.put("cost_center", nullIfBlank(object.optString("costCenter")));
                    values.put("cost_center_name", nullIfBlank(object.optString("costCenterName")));
                    values.put("manufacturer", nullIfBlank(object.optString("manufacturer")));
                    values.put("device_model", nullIfBlank(object.optString("deviceModel")));
                    values.put("operation_status", nullIfBlank(object.optString("operationStatus")));
                    values.put("update_time_ms", Long.valueOf(readLong(object, "updateTimeMs")));
                    // REPLACE deletes any row with the same scope and floc_id before inserting. A
                    // field absent from the new item therefore ends up NULL, or 0 for
                    // update_time_ms, rather than keeping its old value.
                    database.insertWithOnConflict("offline_floc_index", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    written++;
                }
            }
        }
        return written;
    }

    // 宽松读取布尔值：支持 Boolean、数字（非 0 为真）以及 "true"/"1"
    public static boolean readBoolean(JSONObject object, String key) {
        // A missing key or JSON null gives false.
        if (object.has(key) && !object.isNull(key)) {
            Object v = object.opt(key);
            if (v instanceof Boolean) {
                return (Boolean) v;
            }
            if (v instanceof Number) {
                // Numbers are judged by intValue, so 2 gives true but 0.5 truncates to 0 and gives
                // false.
                if (((Number) v).intValue() == 0) {
                    return false;
                }
            } else {
                if (!(v instanceof String)) {
                    // Values that are neither Boolean, Number nor String fall back to org.json's
                    // optBoolean.
                    return object.optBoolean(key);
                }
                // Strings give true only for true in any letter case or exactly 1. For example,
                // yes, 0 and " 1" all give false.
                if (!((String) v).equalsIgnoreCase("true") && !v.equals("1")) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static String[] scopeArgs(int factoryId, int userId, String tenantId) {
        // Returned in tenant, factory, user order to match the tenant_id, factory_id, user_id
        // placeholders, even though the parameters are taken in a different order.
        return new String[]{tenantId, String.valueOf(factoryId), String.valueOf(userId)};
    }

    public static String nullIfBlank(String s) {
        if (s != null) {
            // Example: "  pump A " returns "pump A", while "   " and null both return null.
            String trimmed = StringUtils.trim(s).toString();
            if (!StringUtils.isBlank(trimmed)) {
                return trimmed;
            }
        }
        return null;
    }

    // 宽松读取长整数：支持数字和数字字符串，无效时返回 0
    public static long readLong(JSONObject object, String key) {
        // A missing key or JSON null gives 0, the same as invalid input, so callers cannot tell 0
        // apart from absent.
        if (object.has(key) && !object.isNull(key)) {
            Object v = object.opt(key);
            if (v instanceof Number) {
                // Floating numbers are truncated, so 3.9 gives 3.
                return ((Number) v).longValue();
            }
            if (!(v instanceof String)) {
                // Other value types use org.json's optLong with a default of 0.
                return object.optLong(key, 0L);
            }
            // Strings are trimmed before parsing, so " 42 " gives 42. Text that does not parse
            // falls through to 0.
            Long parsed = StringUtils.toLongOrNull(StringUtils.trim((String) v).toString());
            if (parsed != null) {
                return parsed;
            }
        }
        return 0L;
    }

    public static void putLongColumn(Cursor cursor, JSONObject object, String column, String key) throws JSONException {
        // Tolerates cursors without the column, since getColumnIndex returns -1. A NULL value
        // leaves any existing key, such as one merged from a payload, untouched.
        int columnIndex = cursor.getColumnIndex(column);
        if (columnIndex >= 0 && !cursor.isNull(columnIndex)) {
            object.put(key, cursor.getLong(columnIndex));
        }
    }

    public static void putStringColumn(Cursor cursor, JSONObject object, String column, String key) throws JSONException {
        int columnIndex = cursor.getColumnIndex(column);
        if (columnIndex >= 0 && !cursor.isNull(columnIndex)) {
            object.put(key, cursor.getString(columnIndex));
        }
    }

    public static boolean hiddenDangerHasColumn(SQLiteDatabase database, String column) throws IOException {
        Cursor cursor = database.rawQuery("PRAGMA table_info(offline_hidden_danger_record)", null);
        boolean found = false;
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                if (CheckUtil.areEqual(cursor.getString(nameIndex), column)) {
                    found = true;
                    break;
                }
            }
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                // On an error the cursor is closed together with the pending exception before it
                // propagates. The normal path closes it below.
                ResourceUtils.closeFinally(cursor, e);
            }
        }
        cursor.close();
        return found;
    }

    public final synchronized void beginTransaction() {
        // Any transaction this helper opened earlier is rolled back first. A second
        // beginTransaction before endTransaction therefore discards the first one's uncommitted
        // writes rather than nesting.
        endTransaction(false);
        getWritableDatabase().beginTransaction();
        // Set only after the underlying begin succeeds, so a failed begin leaves the flag false.
        transactionOpen = true;
    }

    /**
     * Passing false rolls back the open transaction. The call does nothing when no transaction was
     * opened through beginTransaction.
     */
    public final synchronized void endTransaction(boolean success) {
        if (!transactionOpen) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        try {
            if (success) {
                db.setTransactionSuccessful();
            }
        } finally {
            // A failed rollback is swallowed; a failed commit is thrown to the caller. The flag is
            // cleared first, so a failed end cannot leave transactionOpen stuck at true.
            transactionOpen = false;
            try {
                db.endTransaction();
            } catch (Exception e) {
                if (success) {
                    throw e;
                }
            }
        }
    }

    /**
     * The scope is part of the filter, so a matching local_id under another tenant, factory or
     * user returns null, as does no match at all.
     */
    public final JSONObject findHiddenDanger(String localId, String tenantId, int factoryId, int userId) throws IOException, JSONException {
        Cursor cursor = getReadableDatabase()
                .query("offline_hidden_danger_record", null,
                        "local_id = ? AND tenant_id = ? AND factory_id = ? AND user_id = ?",
                        new String[]{localId, tenantId, String.valueOf(factoryId), String.valueOf(userId)}, null, null, null, "1");
        JSONObject record;
        try {
            record = cursor.moveToFirst() ? hiddenDangerRowToJson(cursor) : null;
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                ResourceUtils.closeFinally(cursor, e);
            }
        }
        cursor.close();
        return record;
    }

    /**
     * Looks up by local_file_id alone, with no tenant, factory or user filter. Returns null when
     * no row matches.
     */
    public final PatrolPhotoRecord findPatrolPhoto(String localFileId) throws IOException {
        Cursor cursor = getReadableDatabase()
                .query("offline_patrol_photo", null, "local_file_id = ?", new String[]{localFileId}, null, null, null, "1");
        PatrolPhotoRecord photo = null;
        try {
            if (cursor.moveToFirst()) {
                // local_file_id and relative_path must be non-null, or requireNonNull throws
                // NullPointerException. mime_type and local_id may be null, and a NULL size reads
                // as 0.
                photo = new PatrolPhotoRecord(Objects.requireNonNull(cursor.getString(cursor.getColumnIndexOrThrow("local_file_id"))),
                        cursor.getString(cursor.getColumnIndexOrThrow("local_id")),
                        Objects.requireNonNull(cursor.getString(cursor.getColumnIndexOrThrow("relative_path"))),
                        cursor.getString(cursor.getColumnIndexOrThrow("mime_type")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("size")));
            }
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                ResourceUtils.closeFinally(cursor, e);
            }
        }
        ResourceUtils.closeFinally(cursor, null);
        return photo;
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        // Runs only for a brand-new file, so these statements omit IF NOT EXISTS. The
        // hidden-danger table is created directly with its dedicated columns and no payload_json.
        database.execSQL("CREATE TABLE offline_patrol_record (\n    local_id TEXT PRIMARY KEY,\n    tenant_id TEXT NOT NULL,\n    factory_id INTEGER NOT NULL,\n    user_id INTEGER NOT NULL,\n    inspection_way TEXT NOT NULL,\n    type TEXT NOT NULL,\n    sync_status TEXT NOT NULL,\n    client_request_id TEXT NOT NULL,\n    submit_client_request_id TEXT,\n    server_id INTEGER,\n    server_version INTEGER,\n    task_name TEXT,\n    scheme_name TEXT,\n    function_location_code TEXT,\n    function_location_desc TEXT,\n    last_error TEXT,\n    payload_json TEXT NOT NULL,\n    updated_at INTEGER NOT NULL,\n    created_at INTEGER NOT NULL\n)");
        database.execSQL("CREATE INDEX idx_offline_patrol_record_query ON offline_patrol_record(tenant_id, factory_id, user_id, sync_status)");
        database.execSQL("CREATE UNIQUE INDEX idx_offline_patrol_record_client_req ON offline_patrol_record(tenant_id, client_request_id)");
        database.execSQL("CREATE TABLE offline_patrol_photo (\n    local_file_id TEXT PRIMARY KEY,\n    local_id TEXT,\n    relative_path TEXT NOT NULL,\n    mime_type TEXT,\n    size INTEGER,\n    created_at INTEGER NOT NULL\n)");
        database.execSQL("CREATE INDEX idx_offline_patrol_photo_owner ON offline_patrol_photo(local_id)");
        // The same helpers onUpgrade uses, so fresh and upgraded files end up with the same floc,
        // scheme and hidden-danger tables.
        createFlocAndSchemeTables(database);
        createHiddenDangerTables(database);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Steps are cumulative: a version 1 file runs every block in order. SQLiteOpenHelper runs
        // this inside a transaction, so an exception rolls the upgrade back and the stored version
        // stays old.
        try {
            if (oldVersion < 2) {
                createFlocAndSchemeTables(database);
            }
            if (oldVersion < 3) {
                createHiddenDangerTables(database);
            }
            if (oldVersion < 4) {
                // Checks sqlite_master for the table, because a file may reach version 4 without
                // ever having had the hidden-danger record table.
                Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                        new String[]{"offline_hidden_danger_record"});
                boolean tableExists;
                try {
                    tableExists = cursor.moveToFirst();
                } catch (Throwable e) {
                    try {
                        throw e;
                    } finally {
                        ResourceUtils.closeFinally(cursor, e);
                    }
                }
                cursor.close();
                if (!tableExists) {
                    createHiddenDangerTables(database);
                    // A freshly created table already has every column and no payload_json, so
                    // nothing is left to migrate.
                    return;
                }
                // A version-3 file may hold the record table alone: the department, workshop and
                // type tables and the indexes are made here when missing.
                createHiddenDangerTables(database);
                // The defaults fill existing rows with 0, an empty string or an empty array. The
                // payload values copied below then overwrite them.
                addColumnIfMissing(database, "department_id", "INTEGER NOT NULL DEFAULT 0");
                addColumnIfMissing(database, "department_name", "TEXT");
                addColumnIfMissing(database, "workshop_id", "INTEGER NOT NULL DEFAULT 0");
                addColumnIfMissing(database, "workshop_name", "TEXT");
                addColumnIfMissing(database, "danger_type_id", "INTEGER NOT NULL DEFAULT 0");
                addColumnIfMissing(database, "danger_type_name", "TEXT");
                addColumnIfMissing(database, "description", "TEXT NOT NULL DEFAULT ''");
                addColumnIfMissing(database, "photos_json", "TEXT NOT NULL DEFAULT '[]'");
                addColumnIfMissing(database, "submitted_payload_hash", "TEXT");
                // 将旧 payload_json 中的字段迁移到独立列
                if (hiddenDangerHasColumn(database, "payload_json")) {
                    Cursor rows = database.rawQuery("SELECT local_id, payload_json FROM offline_hidden_danger_record",
                            null);
                    try {
                        while (rows.moveToNext()) {
                            String localId = rows.getString(0);
                            Object parsed;
                            try {
                                String payloadJson = rows.getString(1);
                                parsed = new JSONObject(payloadJson == null ? "{}" : payloadJson);
                            } catch (Throwable e) {
                                parsed = new Failure(e);
                            }
                            // An unparseable or null payload is treated as an empty object, so
                            // that row gets zeros, empty strings and an empty photo array.
                            if ((parsed instanceof Failure ? ((Failure) parsed).exception : null) != null) {
                                parsed = new JSONObject();
                            }
                            JSONObject payload = (JSONObject) parsed;
                            ContentValues values = new ContentValues();
                            // Example: payload with departmentId 5 and description leak gives
                            // department_id 5, description leak, workshop_id 0, workshop_name as
                            // an empty string and photos_json as an empty array. optString writes
                            // an empty string, not NULL, for missing names.
                            values.put("department_id", Long.valueOf(payload.optLong("departmentId")));
                            values.put("department_name", payload.optString("departmentName"));
                            values.put("workshop_id", Long.valueOf(payload.optLong("workshopId")));
                            values.put("workshop_name", payload.optString("workshopName"));
                            values.put("danger_type_id", Long.valueOf(payload.optLong("hiddenDangerTypeId")));
                            values.put("danger_type_name", payload.optString("hiddenDangerTypeName"));
                            values.put("description", payload.optString("description"));
                            JSONArray photos = payload.optJSONArray("photos");
                            if (photos == null) {
                                photos = new JSONArray();
                            }
                            values.put("photos_json", photos.toString());
                            // The hash is written only when the payload has the key, so rows
                            // without it keep NULL.
                            if (payload.has("submittedPayloadHash")) {
                                values.put("submitted_payload_hash", payload.optString("submittedPayloadHash"));
                            }
                            database.update("offline_hidden_danger_record", values, "local_id = ?",
                                    new String[]{localId});
                        }
                    } catch (Throwable e) {
                        try {
                            throw e;
                        } finally {
                            ResourceUtils.closeFinally(rows, e);
                        }
                    }
                    rows.close();
                    // Version 4 is the last step, so returning here ends the upgrade.
                    return;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original exception unchanged, including the checked IOException from
            // the column helpers, which onUpgrade does not declare.
            throw sneakyRethrow(thrown);
        }
    }

    /**
     * Returns null when no row matches within the scope. A stored 0 comes back as 0, so the two
     * cases stay distinct.
     */
    public final Long findPatrolRecordCreatedAt(String localId, String tenantId, int factoryId, int userId) throws IOException {
        Cursor cursor = getReadableDatabase()
                .query("offline_patrol_record", new String[]{"created_at"},
                        "local_id = ? AND tenant_id = ? AND factory_id = ? AND user_id = ?",
                        new String[]{localId, tenantId, String.valueOf(factoryId), String.valueOf(userId)}, null, null, null, "1");
        Long createdAt;
        try {
            createdAt = cursor.moveToFirst() ? Long.valueOf(cursor.getLong(0)) : null;
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                ResourceUtils.closeFinally(cursor, e);
            }
        }
        cursor.close();
        return createdAt;
    }

    // 按租户/工厂/用户范围查询指定表，可附加条件与参数
    public final JSONArray queryScoped(String table, String tenantId, int factoryId, int userId, String extraWhere,
            String[] extraArgs, RowMapper mapper) throws IOException,
            JSONException {
        JSONArray array = new JSONArray();
        // extraWhere is appended with AND after the scope condition, so it can only narrow the
        // scope, never widen it.
        String where = "tenant_id = ? AND factory_id = ? AND user_id = ?".concat(extraWhere == null ? "" : " AND ".concat(extraWhere));
        String[] scope = scopeArgs(factoryId, userId, tenantId);
        // extraArgs must not be null; pass an empty array when extraWhere has no placeholders.
        // Example: extraWhere sync_status = ? with one argument x binds tenant, factory, user, x.
        int length = extraArgs.length;
        String[] args = Arrays.copyOf(scope, 3 + length);
        System.arraycopy(extraArgs, 0, args, 3, length);
        Cursor cursor = getReadableDatabase().query(table, null, where, args, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // The mapper is called once per row. There is no ORDER BY, so row order is
                // whatever SQLite returns.
                array.put(mapper.map(cursor));
            }
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                ResourceUtils.closeFinally(cursor, e);
            }
        }
        cursor.close();
        return array;
    }

    /**
     * Only checks the flag set by beginTransaction. Any other case goes to Logger.error with the
     * message below.
     */
    public final void requireTransaction() {
        if (transactionOpen) {
            return;
        }
        Logger.error("\u672a\u5f00\u59cb\u672c\u5730\u5199\u5165\u4e8b\u52a1");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
