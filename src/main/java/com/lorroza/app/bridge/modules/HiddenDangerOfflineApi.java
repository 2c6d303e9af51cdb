/*
 * Provides a JavaScript-callable offline store in SQLite for hidden-danger records and their
 * lookup lists of departments, workshops and types. Each bridge method wraps its raw argument in
 * an ApiTask and hands it to runAsync, which runs the work on OfflineDbHelper's shared executor.
 * The static worker methods parse the argument into a JSONObject, read the tenant, factory and
 * user scope from it, and query or write tables through the shared OfflineDbHelper. They return
 * results wrapped as code SUCCESS with a data object. In runAsyncTask, an Exception from the
 * operation becomes code E_INTERNAL, and the result is posted to the main thread before the
 * completion handler receives it.
 */
package com.lorroza.app.bridge.modules;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiTask;
import unnamed.ResourceUtils;
import unnamed.CompleteRunnable;
import unnamed.DownloadTask;
import unnamed.Formatter;
import unnamed.JsonSupplier;
import unnamed.Logger;
import unnamed.OfflineDbHelper;
import unnamed.StringUtils;
import unnamed.IsolationKeys;

import wendu.dsbridge.CompletionHandler;

public final class HiddenDangerOfflineApi
{
    /**
     * Shared helper instance from OfflineDbHelper.Companion.getInstance; it is also the monitor
     * that upsertRecord and replaceBaseData synchronize on, so those two writers never overlap
     * with each other.
     */
    private final OfflineDbHelper db;
    /**
     * Bound to the main looper; runAsyncTask posts every finished result through it, so completion
     * handlers run on the main thread rather than on the executor thread that did the database
     * work.
     */
    private final Handler mainHandler;

    public HiddenDangerOfflineApi(
        Context context
    )
    {
        super();

        // The Context is used only to obtain the helper; the API keeps no other reference to it.
        this.db = OfflineDbHelper.Companion.getInstance(context);
        this.mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    }

    /**
     * Every bridge method returns at once; the answer reaches JavaScript later through completion.
     * Each method passes a different integer to ApiTask together with this instance and the
     * untouched argument.
     */
    @JavascriptInterface
    public final void updateStatus(Object argument, CompletionHandler<JSONObject> completion)
    {
        runAsync(completion, new ApiTask(this, argument, 1));
    }

    @JavascriptInterface
    public final void upsert(Object argument, CompletionHandler<JSONObject> completion)
    {
        runAsync(completion, new ApiTask(this, argument, 5));
    }

    @JavascriptInterface
    public final void replaceBase(Object argument, CompletionHandler<JSONObject> completion)
    {
        runAsync(completion, new ApiTask(this, argument, 4));
    }

    @JavascriptInterface
    public final void listDepartments(Object argument, CompletionHandler<JSONObject> completion)
    {
        runAsync(completion, new ApiTask(this, argument, 2));
    }

    @JavascriptInterface
    public final void listWorkshops(Object argument, CompletionHandler<JSONObject> completion)
    {
        runAsync(completion, new ApiTask(this, argument, 6));
    }

    @JavascriptInterface
    public final void listTypes(Object argument, CompletionHandler<JSONObject> completion)
    {
        runAsync(completion, new ApiTask(this, argument, 0));
    }

    @JavascriptInterface
    public final void list(Object argument, CompletionHandler<JSONObject> completion)
    {
        runAsync(completion, new ApiTask(this, argument, 8));
    }

    @JavascriptInterface
    public final void get(Object argument, CompletionHandler<JSONObject> completion)
    {
        runAsync(completion, new ApiTask(this, argument, 3));
    }

    @JavascriptInterface
    public final void remove(Object argument, CompletionHandler<JSONObject> completion)
    {
        runAsync(completion, new ApiTask(this, argument, 7));
    }

    /**
     * Submits a DownloadTask built from the operation, this instance and the completion handler to
     * OfflineDbHelper.executor, so the calling bridge thread never waits on SQLite.
     */
    private final void runAsync(
        CompletionHandler<JSONObject> completion,
        JsonSupplier operation
    )
    {
        OfflineDbHelper.executor.execute(
            new DownloadTask(operation, this, completion, 5)
        );
    }

    /**
     * Builds the success envelope, for example data {"ok":true} becomes
     * {"code":"SUCCESS","data":{"ok":true}}.
     */
    private final JSONObject success(JSONObject data)
        throws JSONException
    {
        return new JSONObject()
            .put("code", "SUCCESS")
            .put("data", data);
    }

    /**
     * Extracts the three scope keys that every per-user query filters on. tenantId must be
     * non-blank, while factoryId and userId only need to be present as keys. getInt then coerces
     * the value, so 7.9 becomes 7 and "12" becomes 12, while a JSON null or non-numeric text makes
     * it throw JSONException. On a failed check it calls Logger.error and returns null.
     */
    private final IsolationKeys identity(JSONObject payload)
        throws JSONException
    {
        String tenantId = Formatter.optString(payload, "tenantId");
        if (StringUtils.isBlank(tenantId))
        {
            Logger.error("tenantId 不能为空");
            return null;
        }
        else
        {
            if (!payload.has("factoryId") || !payload.has("userId"))
            {
                Logger.error("工厂/用户不能为空");
                return null;
            }
            else
            {
                return new IsolationKeys(
                    tenantId,
                    payload.getInt("factoryId"),
                    payload.getInt("userId")
                );
            }
        }
    }

    /**
     * Accepts the argument in three forms. A JSONObject is returned as the same instance. A String
     * that is blank yields an empty object, otherwise it is parsed as JSON. Any other value is
     * parsed from its toString, and null becomes "{}". Malformed text throws JSONException.
     */
    private final JSONObject parse(Object argument)
        throws JSONException
    {
        if (argument instanceof JSONObject)
            return (JSONObject) argument;
        else if (argument instanceof String)
            return StringUtils.isBlank((CharSequence) argument)
                ? new JSONObject()
                : new JSONObject((String) argument);
        else
        {
            String text = argument == null ? null : argument.toString();
            return new JSONObject(text == null ? "{}" : text);
        }
    }

    /**
     * Public static entry that forwards to the private worker; each call* method below plays the
     * same role for its worker.
     */
    public static JSONObject callUpdateStatus(HiddenDangerOfflineApi api, Object argument)
    {
        return updateSyncStatus(api, argument);
    }

    /**
     * Changes only the status columns of one record, matched by localId plus the full scope, so a
     * record cannot be touched from another tenant, factory or user.
     */
    private static final JSONObject updateSyncStatus(
        HiddenDangerOfflineApi owner,
        Object argument)
    {
        try
        {
            JSONObject payload = owner.parse(argument);

            IsolationKeys ids = owner.identity(payload);
            String tenantId = ids.tenantId;
            int factoryId = ids.factoryId;
            int userId = ids.userId;

            String localId = Formatter.optString(payload, "localId");
            String syncStatus = Formatter.optString(payload, "syncStatus");
            if (StringUtils.isBlank(localId))
            {
                Logger.error("localId 不能为空");
                return null;
            }

            if (StringUtils.isBlank(syncStatus))
            {
                Logger.error("syncStatus 不能为空");
                return null;
            }

            // A blank lastError is turned into null and written as SQL NULL, so sending "" clears
            // an earlier error instead of storing an empty string.
            String lastError = Formatter.optString(payload, "lastError");
            if (StringUtils.isBlank(lastError))
                lastError = null;

            SQLiteDatabase writableDatabase = owner.db.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("sync_status", syncStatus);
            values.put("last_error", lastError);
            // updated_at is reset to the current time on every status change, which moves the
            // record up in listRecords' newest-first order.
            values.put("updated_at", Long.valueOf(System.currentTimeMillis()));

            // Selection arguments must be strings, hence the String.valueOf calls on the integer
            // scope keys.
            int i = writableDatabase.update(
                    "offline_hidden_danger_record",
                    values,
                    "local_id = ? AND tenant_id = ? AND factory_id = ? AND user_id = ?",
                    new String[]{
                            localId,
                            tenantId,
                            String.valueOf(factoryId),
                            String.valueOf(userId)
                    }
            );

            // update returns the number of rows changed, so ok is false when no record in this
            // scope has that localId.
            JSONObject data = new JSONObject().put("ok", i > 0);
            return owner.success(data);
        }
        catch (Throwable thrown)
        {
            // Checked exceptions such as JSONException leave through rethrow unchanged and are
            // caught in runAsyncTask.
            throw rethrow(thrown);
        }
    }

    public static JSONObject callUpsert(HiddenDangerOfflineApi api, Object argument)
    {
        return upsertRecord(api, argument);
    }

    /**
     * The whole read-then-write sequence holds the helper's lock, so two upserts of the same
     * localId cannot interleave between findHiddenDanger and the insert. Validation here throws
     * IllegalArgumentException rather than returning null. Unlike identity, it also rejects a JSON
     * null for factoryId or userId.
     */
    private static final JSONObject upsertRecord(HiddenDangerOfflineApi api, Object argument)
    {
        try
        {
            OfflineDbHelper offlinedbhelper = api.db;
            JSONObject jsonobject = api.parse(argument);
            String localId;
            synchronized (offlinedbhelper)
            {
                String tenantId = StringUtils.trim(jsonobject.optString("tenantId")).toString();
                if (StringUtils.isBlank(tenantId))
                {
                    throw new IllegalArgumentException("tenantId 不能为空");
                }
                if (!jsonobject.has("factoryId") || jsonobject.isNull("factoryId"))
                {
                    throw new IllegalArgumentException("factoryId 不能为空");
                }
                if (!jsonobject.has("userId") || jsonobject.isNull("userId"))
                {
                    throw new IllegalArgumentException("userId 不能为空");
                }
                // optInt coerces numeric strings, so "12" gives 12, while non-numeric text yields
                // 0 instead of throwing.
                int factoryId = jsonobject.optInt("factoryId");
                int userId = jsonobject.optInt("userId");
                // With no localId a random UUID is generated and returned in the result, which the
                // caller needs for later get, updateStatus or remove calls.
                localId = StringUtils.trim(jsonobject.optString("localId")).toString();
                if (StringUtils.isBlank(localId))
                {
                    localId = UUID.randomUUID().toString();
                }
                // A blank clientRequestId also gets a fresh UUID, so re-saving a record without
                // one stores a new value each time.
                String clientRequestId = StringUtils.trim(jsonobject.optString("clientRequestId")).toString();
                if (StringUtils.isBlank(clientRequestId))
                {
                    clientRequestId = UUID.randomUUID().toString();
                }
                long now = System.currentTimeMillis();
                // The existing row is read only to preserve its createdAt across saves.
                JSONObject existing = offlinedbhelper.findHiddenDanger(localId, tenantId, factoryId, userId);
                long createdAt;
                // createdAt is chosen in this order: an explicit non-null value, then the existing
                // row's createdAt, then now. A first save without createdAt stores now, and a
                // later save without it keeps that first value.
                if (jsonobject.has("createdAt") && !jsonobject.isNull("createdAt"))
                {
                    createdAt = jsonobject.optLong("createdAt");
                }
                else
                {
                    createdAt = existing != null ? existing.optLong("createdAt") : now;
                }

                // Fields kept in their own columns are left out of the stored payload copy.
                JSONObject payload = new JSONObject(jsonobject.toString());
                // Re-parsing jsonobject's text gives an independent copy, so these removals leave
                // jsonobject intact for the column reads below. Keys such as description, photos
                // and departmentId are not listed and stay in the copy even though they also get
                // columns.
                Iterable<String> columnKeys = Arrays.asList(new String[]{"localId", "tenantId", "factoryId", "userId",
                        "clientRequestId", "syncStatus", "submitStarted", "serverId", "seqNo", "lastError",
                        "updatedAt", "createdAt"});
                for (String key : columnKeys)
                {
                    payload.remove(key);
                }

                JSONArray photos = jsonobject.optJSONArray("photos");
                String photosJson;
                // A missing photos key or a non-array value is stored as "[]".
                if (photos == null || (photosJson = photos.toString()) == null)
                {
                    photosJson = "[]";
                }

                ContentValues contentvalues = new ContentValues();
                contentvalues.put("local_id", localId);
                contentvalues.put("tenant_id", tenantId);
                contentvalues.put("factory_id", Integer.valueOf(factoryId));
                contentvalues.put("user_id", Integer.valueOf(userId));
                contentvalues.put("client_request_id", clientRequestId);

                String syncStatus = jsonobject.optString("syncStatus");
                // A blank or missing syncStatus defaults to PENDING, so a newly saved record
                // starts out unsynchronized.
                contentvalues.put("sync_status", StringUtils.isBlank(syncStatus) ? "PENDING" : syncStatus);
                // submitStarted is stored as the integer 1 or 0 because the row keeps it as a
                // number.
                contentvalues.put("submit_started",
                        Integer.valueOf(OfflineDbHelper.readBoolean(jsonobject, "submitStarted") ? 1 : 0));
                // An absent or null serverId is stored as SQL NULL rather than 0.
                if (jsonobject.has("serverId") && !jsonobject.isNull("serverId"))
                    contentvalues.put("server_id", Long.valueOf(jsonobject.optLong("serverId")));
                else
                    contentvalues.putNull("server_id");
                contentvalues.put("seq_no", OfflineDbHelper.nullIfBlank(jsonobject.optString("seqNo")));
                // optLong returns 0 for a missing key, so an absent departmentId, workshopId or
                // hiddenDangerTypeId is stored as 0, not NULL.
                contentvalues.put("department_id", Long.valueOf(jsonobject.optLong("departmentId")));
                contentvalues.put("department_name", OfflineDbHelper.nullIfBlank(jsonobject.optString("departmentName")));
                contentvalues.put("workshop_id", Long.valueOf(jsonobject.optLong("workshopId")));
                contentvalues.put("workshop_name", OfflineDbHelper.nullIfBlank(jsonobject.optString("workshopName")));
                contentvalues.put("danger_type_id", Long.valueOf(jsonobject.optLong("hiddenDangerTypeId")));
                contentvalues.put("danger_type_name", OfflineDbHelper.nullIfBlank(jsonobject.optString("hiddenDangerTypeName")));
                // optString yields "" for a missing description, so this column receives an empty
                // string rather than NULL.
                contentvalues.put("description", jsonobject.optString("description"));
                contentvalues.put("photos_json", photosJson);
                contentvalues.put("submitted_payload_hash", OfflineDbHelper.nullIfBlank(jsonobject.optString("submittedPayloadHash")));
                contentvalues.put("last_error", OfflineDbHelper.nullIfBlank(jsonobject.optString("lastError")));
                // A caller-supplied updatedAt is kept; otherwise the save time is used, which
                // affects list ordering.
                contentvalues.put("updated_at", Long.valueOf(jsonobject.has("updatedAt") ? jsonobject.optLong("updatedAt") : now));
                contentvalues.put("created_at", Long.valueOf(createdAt));
                SQLiteDatabase writableDatabase = offlinedbhelper.getWritableDatabase();
                // payload_json is written only when the table has that column, so the same code
                // works on tables with or without it.
                if (OfflineDbHelper.hiddenDangerHasColumn(writableDatabase, "payload_json"))
                    contentvalues.put("payload_json", payload.toString());
                // With CONFLICT_REPLACE, a row that conflicts on a unique key is deleted and the
                // new row inserted. Any column not set in contentvalues therefore falls back to
                // its default instead of keeping its old value.
                offlinedbhelper.getWritableDatabase().insertWithOnConflict("offline_hidden_danger_record", null, contentvalues,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            JSONObject result = new JSONObject().put("localId", localId);
            return api.success(result);
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    public static JSONObject callReplaceBase(HiddenDangerOfflineApi api, Object argument)
    {
        return replaceBaseData(api, argument);
    }

    /**
     * Replaces all three lookup tables for one scope at once. A missing departments, workshops or
     * types array becomes empty, so omitting "types", for example, deletes every stored type for
     * that scope.
     */
    private static final JSONObject replaceBaseData(HiddenDangerOfflineApi api, Object p1)
    {
        try
        {
            JSONObject payload = api.parse(p1);
            IsolationKeys ids = api.identity(payload);
            String tenantId = ids.tenantId;
            int factoryId = ids.factoryId;
            int userId = ids.userId;
            OfflineDbHelper helper = api.db;

            JSONArray departments = payload.optJSONArray("departments");
            if (departments == null) {
                departments = new JSONArray();
            }
            JSONArray workshops = payload.optJSONArray("workshops");
            if (workshops == null) {
                workshops = new JSONArray();
            }
            JSONArray types = payload.optJSONArray("types");
            if (types == null) {
                types = new JSONArray();
            }

            JSONObject counts;
            synchronized (helper)
            {
                if (StringUtils.isBlank(tenantId))
                {
                    throw new IllegalArgumentException("tenantId 不能为空");
                }
                SQLiteDatabase database = helper.getWritableDatabase();
                // The deletes and inserts commit together. If any getJSONObject, getLong or
                // insertOrThrow throws, setTransactionSuccessful is skipped, endTransaction rolls
                // back, and the previous lookup data survives.
                database.beginTransaction();
                try
                {
                    // scopeArgs supplies the selection arguments for the three-key clause shared
                    // by the deletes.
                    String[] scope = OfflineDbHelper.scopeArgs(factoryId, userId, tenantId);

                    database.delete("offline_safety_department",
                            "tenant_id = ? AND factory_id = ? AND user_id = ?", scope);
                    database.delete("offline_safety_workshop",
                            "tenant_id = ? AND factory_id = ? AND user_id = ?", scope);
                    database.delete("offline_hidden_danger_type",
                            "tenant_id = ? AND factory_id = ? AND user_id = ?", scope);

                    int count = departments.length();
                    for (int i = 0; i < count; i++)
                    {
                        // Each department must be a JSON object with an id that getLong accepts,
                        // or the whole replacement aborts; a missing departmentName is stored as
                        // "".
                        JSONObject department = departments.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        values.put("tenant_id", tenantId);
                        values.put("factory_id", Integer.valueOf(factoryId));
                        values.put("user_id", Integer.valueOf(userId));
                        values.put("department_id", Long.valueOf(department.getLong("id")));
                        values.put("department_name", department.optString("departmentName"));
                        database.insertOrThrow("offline_safety_department", null, values);
                    }

                    count = workshops.length();
                    for (int i = 0; i < count; i++)
                    {
                        // Workshops additionally require departmentId, which listWorkshopRows
                        // later filters on.
                        JSONObject workshop = workshops.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        values.put("tenant_id", tenantId);
                        values.put("factory_id", Integer.valueOf(factoryId));
                        values.put("user_id", Integer.valueOf(userId));
                        values.put("workshop_id", Long.valueOf(workshop.getLong("id")));
                        values.put("department_id", Long.valueOf(workshop.getLong("departmentId")));
                        values.put("workshop_name", workshop.optString("workshopName"));
                        database.insertOrThrow("offline_safety_workshop", null, values);
                    }

                    count = types.length();
                    for (int i = 0; i < count; i++)
                    {
                        JSONObject type = types.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        values.put("tenant_id", tenantId);
                        values.put("factory_id", Integer.valueOf(factoryId));
                        values.put("user_id", Integer.valueOf(userId));
                        values.put("type_id", Long.valueOf(type.getLong("id")));
                        values.put("type_name", type.optString("typeName"));
                        database.insertOrThrow("offline_hidden_danger_type", null, values);
                    }
                    database.setTransactionSuccessful();

                    // These counts equal the rows inserted, because any failed insert aborts
                    // before this point. For example, 3 departments, no workshops array and 5
                    // types give departmentCount 3, workshopCount 0 and typeCount 5.
                    counts = new JSONObject()
                            .put("departmentCount", departments.length())
                            .put("workshopCount", workshops.length())
                            .put("typeCount", types.length());
                }
                finally
                {
                    database.endTransaction();
                }
            }
            return api.success(counts);
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    public static JSONObject callListDepartments(HiddenDangerOfflineApi api, Object argument)
    {
        return listDepartmentRows(api, argument);
    }

    /**
     * Passes no extra selection and an empty argument array, so queryScoped restricts the rows by
     * the scope keys only.
     */
    private static final JSONObject listDepartmentRows(HiddenDangerOfflineApi api, Object p1)
    {
        try
        {
            IsolationKeys identity = api.identity(api.parse(p1));
            String tenantId = identity.tenantId;
            int factoryId = identity.factoryId;
            int userId = identity.userId;

            JSONObject data = new JSONObject();
            OfflineDbHelper db = api.db;
            JSONObject result = data.put("list", db.queryScoped(
                    "offline_safety_department",
                    tenantId,
                    factoryId,
                    userId,
                    null,
                    new String[0],
                    new Logger(7)
            ));
            return api.success(result);
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    public static JSONObject callListWorkshops(HiddenDangerOfflineApi api, Object argument)
    {
        return listWorkshopRows(api, argument);
    }

    /**
     * departmentId must be present, and getLong coerces it, so "12" and 12 both filter on
     * department 12. The extra clause and argument are handed to queryScoped alongside the scope.
     */
    private static final JSONObject listWorkshopRows(HiddenDangerOfflineApi api, Object p1)
    {
        try
        {
            JSONObject jsonobject = api.parse(p1);
            IsolationKeys tenantIdentity = api.identity(jsonobject);
            String tenantId = tenantIdentity.tenantId;
            int factoryId = tenantIdentity.factoryId;
            int userId = tenantIdentity.userId;
            if (!jsonobject.has("departmentId"))
            {
                Logger.error("departmentId 不能为空");
                return null;
            }
            JSONObject data = new JSONObject();
            OfflineDbHelper db = api.db;
            long departmentId = jsonobject.getLong("departmentId");

            JSONObject result = data.put("list", db.queryScoped(
                    "offline_safety_workshop", tenantId, factoryId, userId,
                    "department_id = ?",
                    new String[] {
                            String.valueOf(departmentId)
                    },
                    new Logger(8)
            ));
            return api.success(result);
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    public static JSONObject callListTypes(HiddenDangerOfflineApi api, Object argument)
    {
        return listTypeRows(api, argument);
    }

    /**
     * Same shape as listDepartmentRows, reading the type table with only the scope as filter.
     */
    private static final JSONObject listTypeRows(HiddenDangerOfflineApi api, Object p1)
    {
        try
        {
            IsolationKeys tenantIdentity = api.identity(api.parse(p1));
            String tenantId = tenantIdentity.tenantId;
            int factoryId = tenantIdentity.factoryId;
            int userId = tenantIdentity.userId;
            JSONObject data = new JSONObject();
            OfflineDbHelper db = api.db;
            JSONObject result = data.put("list", db.queryScoped(
                    "offline_hidden_danger_type",
                    tenantId, factoryId, userId,
                    null,
                    new String[0],
                    new Logger(9)
            ));
            return api.success(result);
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    /**
     * Returns every record in the scope, newest updated_at first, each row converted by
     * hiddenDangerRowToJson. This read does not take the helper lock.
     */
    private static final JSONObject listRecords(HiddenDangerOfflineApi api, Object p1)
    {
        try
        {
            IsolationKeys ti = api.identity(api.parse(p1));
            String tenantId = ti.tenantId;
            int factoryId = ti.factoryId;
            int userId = ti.userId;

            JSONObject data = new JSONObject();
            OfflineDbHelper offlineDbHelper = api.db;
            JSONArray records = new JSONArray();
            Cursor cursor = offlineDbHelper.getReadableDatabase()
                    .query("offline_hidden_danger_record", null, "tenant_id = ? AND factory_id = ? AND user_id = ?",
                    OfflineDbHelper.scopeArgs(factoryId, userId, tenantId), null, null, "updated_at DESC");
            try
            {
                while (cursor.moveToNext())
                {
                    records.put(OfflineDbHelper.hiddenDangerRowToJson(cursor));
                }
            }
            catch (Throwable e)
            {
                // On a failure while reading rows, the cursor is closed through closeFinally with
                // the pending exception, and that exception is rethrown; the normal path closes it
                // below.
                ResourceUtils.closeFinally(cursor, e);
                throw e;
            }
            cursor.close();

            JSONObject list = data.put("list", records);
            return api.success(list);
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    public static JSONObject callList(HiddenDangerOfflineApi api, Object p1)
    {
        return listRecords(api, p1);
    }

    /**
     * Looks up one record by localId within the scope. When nothing matches, data is an empty
     * object rather than holding "record": null, so callers must test for the key.
     */
    private static final JSONObject getRecord(
        HiddenDangerOfflineApi owner,
        Object argument
    )
    {
        try
        {
            JSONObject payload = owner.parse(argument);
            IsolationKeys identity = owner.identity(payload);
            String tenantId = identity.tenantId;
            int factoryId = identity.factoryId;
            int userId = identity.userId;

            String localId = Formatter.optString(payload, "localId");

            if (StringUtils.isBlank(localId))
            {
                Logger.error("localId 不能为空"); return null;
            }

            JSONObject record = new JSONObject();

            JSONObject found = owner.db.findHiddenDanger(localId, tenantId, factoryId, userId);
            if (found != null)
            {
                record.put("record", found);
            }
            return owner.success(record);
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    public static JSONObject callGet(
            HiddenDangerOfflineApi owner,
            Object argument
    ) {
        return getRecord(owner, argument);
    }

    /**
     * Deletes by localId plus the full scope; ok is true only when at least one row was removed.
     * This delete does not take the helper lock.
     */
    private static final JSONObject removeRecord(
        HiddenDangerOfflineApi owner,
        Object argument
    )
    {
        try
        {
            JSONObject payload = owner.parse(argument);

            IsolationKeys tenantIdentity = owner.identity(payload);
            String tenantId = tenantIdentity.tenantId;
            int factoryId = tenantIdentity.factoryId;
            int userId = tenantIdentity.userId;

            String localId = Formatter.optString(payload, "localId");

            if (StringUtils.isBlank(localId))
            {
                Logger.error("localId 不能为空"); return null;
            }

            JSONObject result = new JSONObject().put("ok",
                    owner.db.getWritableDatabase().delete("offline_hidden_danger_record",
                            "local_id = ? AND tenant_id = ? AND factory_id = ? AND user_id = ?",
                            new String[]{
                                    localId, tenantId, String.valueOf(factoryId), String.valueOf(userId)
                            })
                    > 0);
            return owner.success(result);
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    public static JSONObject callRemove(HiddenDangerOfflineApi api, Object p1)
    {
        return removeRecord(api, p1);
    }

    public static void callRunAsyncTask(
            JsonSupplier operation,
            HiddenDangerOfflineApi owner,
            CompletionHandler completion
    ) {
        runAsyncTask(operation, owner, completion);
    }

    /**
     * Runs the operation on the current executor thread. Any Exception, including checked ones
     * passed through rethrow, becomes an E_INTERNAL result carrying the exception message or a
     * fixed fallback text. For example, a missing tenantId in upsert yields code E_INTERNAL with
     * that validation message. Errors escape the inner catch and are rethrown without posting
     * anything. If the operation returns null, as the Logger.error branches do, that null is what
     * gets posted.
     */
    private static final void runAsyncTask(
            JsonSupplier operation,
            HiddenDangerOfflineApi owner,
            CompletionHandler completion
    ) {
        try {
            JSONObject result;
            try {
                result = (JSONObject) operation.invoke();
            } catch (Exception e) {
                Log.e("HiddenDangerOffline", "operation failed", e);
                JSONObject failure = new JSONObject().put("code", "E_INTERNAL");
                String message = e.getMessage();
                if (message == null) {
                    message = "本地数据操作失败";
                }

                result = failure.put("message", message);
            }

            // The bridge callback is delivered on the main thread.
            owner.mainHandler.post(new CompleteRunnable(completion, result, 1));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static void callCompleteHandler(CompletionHandler handler, JSONObject result) {
        completeHandler(handler, result);
    }

    /**
     * DSBridge's complete delivers the result to the JavaScript caller that invoked the bridge
     * method.
     */
    private static final void completeHandler(CompletionHandler handler, JSONObject result) {
        handler.complete(result);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so no throws clause is needed, and
        // the generic cast does not check at run time, so the original throwable leaves unchanged.
        // The RuntimeException return type lets callers write throw rethrow(x), which tells the
        // flow analysis that the statement never completes.
        throw (T) thrown;
    }
}
