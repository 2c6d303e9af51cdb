/*
 * Exercises the app's offline storage bridges the way the page calls them, then checks how the
 * offline database file upgrades. Each test sends a method name and an object-literal body through
 * AppHarness.call on the activity's WebView, and reads back a reply holding code, message and
 * data. setUp clears the static OfflineDbHelper.instance, so every test opens the database anew,
 * and tearDown closes whatever a test opened. The schema tests build old-version files by dropping
 * tables from a version-4 schema, reopen them through the bridges, and compare the upgraded
 * columns and indexes with those of a new file.
 */
package com.lorroza.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.lorroza.app.ui.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import unnamed.OfflineDbHelper;

/** The offline storage bridges as the page calls them, and the offline database schema and upgrades. */
@RunWith(RobolectricTestRunner.class)
public class OfflineStorageTest {
    private static final backend.BackendServer SERVER = AppHarness.SERVER;
    /**
     * Tenant, factory and user scope shared by most calls; the scoping test changes exactly one of
     * the three to prove that rows stay apart.
     */
    private static final String S = "tenantId:'t1',factoryId:3,userId:9";
    private WebViewActivity activity;

    @Before
    public void setUp() {
        // Clearing the singleton makes the next bridge call build a new helper, so each test opens
        // the database file from scratch, including a file the upgrade tests prepared.
        OfflineDbHelper.instance = null;
        activity = null;
        AppHarness.online(false);
    }

    @After
    public void tearDown() {
        // The connection is closed before the reference is dropped; otherwise it would stay open
        // while the next test replaces the helper.
        if (OfflineDbHelper.instance != null) {
            OfflineDbHelper.instance.close();
        }
        OfflineDbHelper.instance = null;
    }

    /**
     * The activity launches on the first call rather than in setUp, so a test can set up an old
     * database file before the app opens it.
     */
    private JSONObject call(String method, String body) throws Exception {
        if (activity == null) {
            activity = AppHarness.launch();
        }
        // The body is wrapped in braces here, so callers pass bare fields such as S +
        // ",localId:'b'", and "" sends an empty object.
        return AppHarness.call(activity.webView, method, "{" + body + "}");
    }

    private JSONObject ok(String method, String body) throws Exception {
        JSONObject reply = call(method, body);
        // The reply is part of the failure message, so a broken call shows its code and message.
        assertEquals(method + " " + reply, "SUCCESS", reply.getString("code"));
        return reply.getJSONObject("data");
    }

    /**
     * Checks only for E_INTERNAL when message is null; otherwise the message must also match
     * exactly.
     */
    private void fails(String method, String body, String message) throws Exception {
        JSONObject reply = call(method, body);
        assertEquals(method + " " + body, "E_INTERNAL", reply.getString("code"));
        if (message != null) {
            assertEquals(message, reply.getString("message"));
        }
    }

    /** The ids (localId or id) of data.list, joined by commas. */
    private String ids(String method, String body) throws Exception {
        JSONArray list = ok(method, body).getJSONArray("list");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            out.append(i > 0 ? "," : "").append(o.has("localId") ? o.get("localId") : o.get("id"));
        }
        return out.toString();
    }

    /** patrolOffline: upsert keeps createdAt, list sorts by updatedAt and filters by inspectionWay, get, updateStatus, remove. */
    @Test
    public void patrolOfflineRecords() throws Exception {
        // No localId is sent, so the bridge assigns one, and this first upsert sets createdAt to
        // 1000.
        String id = ok("patrolOffline.upsert", S + ",inspectionWay:'DAY',type:'T',createdAt:1000,updatedAt:1000,note:'n1'").getString("localId");
        // Same localId, no createdAt, newer updatedAt: the get below still shows createdAt 1000,
        // so an upsert keeps the first creation time while it replaces the other fields.
        ok("patrolOffline.upsert", S + ",localId:'" + id + "',inspectionWay:'DAY',type:'T',updatedAt:5000,note:'n2'");
        ok("patrolOffline.upsert", S + ",localId:'b',inspectionWay:'NIGHT',type:'T',updatedAt:3000");
        // Newest updatedAt comes first: the first record at 5000 comes before b at 3000.
        assertEquals(id + ",b", ids("patrolOffline.list", S));
        // An inspectionWay filter keeps only matching records.
        assertEquals("b", ids("patrolOffline.list", S + ",inspectionWay:'NIGHT'"));
        JSONObject rec = ok("patrolOffline.get", S + ",localId:'" + id + "'").getJSONObject("record");
        assertEquals(1000, rec.getLong("createdAt"));
        assertEquals(5000, rec.getLong("updatedAt"));
        assertEquals("n2", rec.getString("note"));
        // syncStatus was never sent, so PENDING is what an upsert gives by default.
        assertEquals("PENDING", rec.getString("syncStatus"));
        assertTrue(ok("patrolOffline.updateStatus", S + ",localId:'b',syncStatus:'FAILED',lastError:'x'").getBoolean("ok"));
        // The order flips after updateStatus, so the status change must have given b a later
        // updatedAt than 5000.
        assertEquals("b," + id, ids("patrolOffline.list", S));
        rec = ok("patrolOffline.get", S + ",localId:'b'").getJSONObject("record");
        assertEquals("FAILED", rec.getString("syncStatus"));
        assertEquals("x", rec.getString("lastError"));
        assertTrue(ok("patrolOffline.remove", S + ",localId:'b'").getBoolean("ok"));
        // A get for a missing localId still succeeds; data simply has no record key.
        assertFalse(ok("patrolOffline.get", S + ",localId:'b'").has("record"));
        // Removing a record that is already gone succeeds with ok false rather than an error code.
        assertFalse(ok("patrolOffline.remove", S + ",localId:'b'").getBoolean("ok"));
    }

    /** offlineFile: saveImage (data URL or bare base64) writes offline/photos/<tenant>/<id>.<ext>, readAsBase64, deleteByOwner, idempotent delete. */
    @Test
    public void offlineFilePhotos() throws Exception {
        // Raw bytes, including 0 and 0xff, so the comparison proves the file holds the exact
        // decoded bytes.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff, 7};
        String b64 = Base64.encodeToString(png, Base64.NO_WRAP);
        // The data URL's image/png type picks the .png extension, and size is the decoded length,
        // 7 here.
        JSONObject saved = ok("offlineFile.saveImage", "tenantId:'t1',ownerLocalId:'r1',dataUrl:'data:image/png;base64," + b64 + "'");
        assertEquals(png.length, saved.getInt("size"));
        File dir = new File(activity.getFilesDir(), "offline/photos/t1");
        File a = new File(dir, saved.getString("localFileId") + ".png");
        assertArrayEquals(png, Files.readAllBytes(a.toPath()));
        // Bare base64 with mimeType image/webp is stored as .webp.
        File b = new File(dir, ok("offlineFile.saveImage", "tenantId:'t1',ownerLocalId:'r1',base64:'" + b64 + "',mimeType:'image/webp'").getString("localFileId") + ".webp");
        // Bare base64 with no mimeType falls back to .jpg.
        String idC = ok("offlineFile.saveImage", "tenantId:'t1',ownerLocalId:'r2',base64:'" + b64 + "'").getString("localFileId");
        File c = new File(dir, idC + ".jpg");
        assertTrue(b.exists() && c.exists());
        JSONObject read = ok("offlineFile.readAsBase64", "localFileId:'" + saved.getString("localFileId") + "'");
        assertArrayEquals(png, Base64.decode(read.getString("base64"), Base64.DEFAULT));
        // readAsBase64 reports the MIME type that matches the stored file, image/png for the first
        // save.
        assertEquals("image/png", read.getString("mimeType"));
        // deleteByOwner removes both files saved for owner r1 and leaves r2's file, which is read
        // again below.
        ok("offlineFile.deleteByOwner", "localId:'r1'");
        assertFalse(a.exists() || b.exists());
        // A deleted photo gives the distinct code E_FILE_NOT_FOUND rather than E_INTERNAL.
        assertEquals("E_FILE_NOT_FOUND", call("offlineFile.readAsBase64", "localFileId:'" + saved.getString("localFileId") + "'").getString("code"));
        assertTrue(ok("offlineFile.readAsBase64", "localFileId:'" + idC + "'").has("base64"));
        assertTrue(ok("offlineFile.delete", "localFileId:'" + idC + "'").getBoolean("ok"));
        assertFalse(c.exists());
        // Deleting an already deleted file still returns ok true.
        assertTrue(ok("offlineFile.delete", "localFileId:'" + idC + "'").getBoolean("ok"));
    }

    /** offlineFile: a tenantId with ".." is refused and writes nothing; bad base64 fails; a photo whose file is gone is E_FILE_NOT_FOUND. */
    @Test
    public void offlineFileRefusesTraversalBadDataAndLostFiles() throws Exception {
        // With tenant '../x', the path offline/photos/<tenant> would resolve to offline/x, and the
        // next line checks that no such directory was made.
        fails("offlineFile.saveImage", "tenantId:'../x',base64:'AAAA'", null);
        assertFalse(new File(activity.getFilesDir(), "offline/x").exists());
        // The '=' inside the text is not valid base64, so the save fails with the expected
        // message.
        fails("offlineFile.saveImage", "tenantId:'t1',base64:'A=AA'", "图片内容不是合法的 base64");
        String id = ok("offlineFile.saveImage", "tenantId:'t1',base64:'AAAA'").getString("localFileId");
        // The file is removed directly, leaving only the stored id, so readAsBase64 has to notice
        // that the file itself is missing.
        assertTrue(new File(activity.getFilesDir(), "offline/photos/t1/" + id + ".jpg").delete());
        assertEquals("E_FILE_NOT_FOUND", call("offlineFile.readAsBase64", "localFileId:'" + id + "'").getString("code"));
    }

    /** hiddenDangerOffline: replaceBase, listDepartments, listWorkshops by department, listTypes; upsert keeps createdAt; list, get, updateStatus, remove. */
    @Test
    public void hiddenDangerRecordsAndBaseLists() throws Exception {
        // replaceBase returns how many departments, workshops and types it stored: 2, 2 and 1
        // here.
        JSONObject counts = ok("hiddenDangerOffline.replaceBase", S + ",departments:[{id:1,departmentName:'D1'},{id:2,departmentName:'D2'}],"
                + "workshops:[{id:10,departmentId:1,workshopName:'W10'},{id:20,departmentId:2,workshopName:'W20'}],types:[{id:5,typeName:'T5'}]");
        assertEquals("2 2 1", counts.getInt("departmentCount") + " " + counts.getInt("workshopCount") + " " + counts.getInt("typeCount"));
        assertEquals("1,2", ids("hiddenDangerOffline.listDepartments", S));
        JSONObject w = ok("hiddenDangerOffline.listWorkshops", S + ",departmentId:2").getJSONArray("list").getJSONObject(0);
        // The exact JSON shows that a workshop comes back with only id, departmentId and
        // workshopName, in that order, without scope fields.
        assertEquals("{\"id\":20,\"departmentId\":2,\"workshopName\":\"W20\"}", w.toString());
        assertEquals("T5", ok("hiddenDangerOffline.listTypes", S).getJSONArray("list").getJSONObject(0).getString("typeName"));
        String id = ok("hiddenDangerOffline.upsert", S + ",departmentId:2,workshopId:20,hiddenDangerTypeId:5,description:'leak',"
                + "photos:[{localFileId:'f1'}],createdAt:1000,updatedAt:1000").getString("localId");
        // This upsert sends no photos and no createdAt; the get below shows 0 photos and createdAt
        // 1000, so the photo list is replaced, createdAt is kept, and the given DRAFT status is
        // stored.
        ok("hiddenDangerOffline.upsert", S + ",localId:'" + id + "',departmentId:2,departmentName:'D2',workshopId:20,hiddenDangerTypeId:5,"
                + "description:'leak2',updatedAt:2000,syncStatus:'DRAFT'");
        ok("hiddenDangerOffline.upsert", S + ",localId:'h2',departmentId:1,workshopId:10,hiddenDangerTypeId:5,description:'d',updatedAt:3000");
        // h2, updated at 3000, is listed before the record updated at 2000.
        assertEquals("h2," + id, ids("hiddenDangerOffline.list", S));
        JSONObject rec = ok("hiddenDangerOffline.get", S + ",localId:'" + id + "'").getJSONObject("record");
        assertEquals(1000, rec.getLong("createdAt"));
        assertEquals("leak2 DRAFT D2 2 0", rec.getString("description") + " " + rec.getString("syncStatus") + " "
                + rec.getString("departmentName") + " " + rec.getLong("departmentId") + " " + rec.getJSONArray("photos").length());
        assertTrue(ok("hiddenDangerOffline.updateStatus", S + ",localId:'h2',syncStatus:'SYNCED'").getBoolean("ok"));
        assertEquals("SYNCED", ok("hiddenDangerOffline.get", S + ",localId:'h2'").getJSONObject("record").getString("syncStatus"));
        assertTrue(ok("hiddenDangerOffline.remove", S + ",localId:'h2'").getBoolean("ok"));
        // Only the first record is left after h2 is removed.
        assertEquals(id, ids("hiddenDangerOffline.list", S));
    }

    /** flocIndex: replace sequence with commit count, search by keyword/status/cost centre with paging, count, get, upsertBatch, abortReplace restoring rows. */
    @Test
    public void flocIndexReplaceAndSearch() throws Exception {
        // beginReplace opens the write transaction that insertBatch and commitReplace need;
        // without it they fail, as shown in the rollback test.
        ok("flocIndex.beginReplace", S);
        // Four items are sent but the count is 3, so the item with id 0 is skipped.
        assertEquals(3, ok("flocIndex.insertBatch", S + ",items:[{id:1,location:'Pump A',costCenter:'CC1',operationStatus:'1',updateTimeMs:30},"
                + "{id:2,description:'pump b',costCenterName:'Line CC2',operationStatus:'2',updateTimeMs:20},{id:3,equipmentName:'Fan',updateTimeMs:10},{id:0}]").getInt("count"));
        // commitReplace reports the row count after the replace.
        assertEquals(3, ok("flocIndex.commitReplace", S).getInt("count"));
        // The keyword is trimmed and matched without regard to case, across location ('Pump A')
        // and description ('pump b').
        assertEquals("1,2", ids("flocIndex.search", S + ",keyword:' pump '"));
        // pageNo starts at 1: page 2 of size 1 holds only the second of the two pump matches.
        assertEquals("2", ids("flocIndex.search", S + ",keyword:'pump',pageNo:2,pageSize:1"));
        // Item 3 has no operationStatus yet comes back for '1' and not for '2', so a missing
        // status counts as '1'.
        assertEquals("1,3", ids("flocIndex.search", S + ",operationStatus:'1'"));
        assertEquals("2", ids("flocIndex.search", S + ",operationStatus:'2'"));
        // 'cc2' finds 'Line CC2' through costCenterName, which shows a case-insensitive substring
        // match.
        assertEquals("2", ids("flocIndex.search", S + ",costCenter:'cc2'"));
        assertEquals(2, ok("flocIndex.count", S + ",keyword:'pump'").getInt("total"));
        JSONObject item = ok("flocIndex.get", S + ",id:'3'").getJSONObject("item");
        // factoryId is filled from the scope, a missing location becomes an empty string (hence
        // the double space), and a missing description is null.
        assertEquals("Fan  3 true", item.getString("equipmentName") + " " + item.getString("location") + " " + item.getInt("factoryId") + " " + item.isNull("description"));
        // upsertBatch writes without beginReplace and keeps existing rows, giving four in all.
        assertEquals(1, ok("flocIndex.upsertBatch", S + ",items:[{id:4,location:'New'}]").getInt("count"));
        ok("flocIndex.beginReplace", S);
        ok("flocIndex.insertBatch", S + ",items:[{id:9}]");
        // Inside the new replace the old rows are already gone and only item 9 is seen.
        assertEquals("9", ids("flocIndex.search", S));
        ok("flocIndex.abortReplace", "");
        // abortReplace rolls back, so the four earlier rows return and item 9 never existed.
        assertEquals(4, ok("flocIndex.count", S).getInt("total"));
        assertFalse(ok("flocIndex.get", S + ",id:9").has("item"));
    }

    /** flocIndex search: %, _ and \ in the keyword and cost-centre filter match literally (LIKE escaping). */
    @Test
    public void flocSearchEscapesLikeWildcards() throws Exception {
        // The doubled backslash in the Java text becomes an escaped backslash in the body, so item
        // 5's location is c, one backslash, d.
        ok("flocIndex.upsertBatch", S + ",items:[{id:1,location:'50%'},{id:2,location:'500'},{id:3,equipmentCode:'a_b'},{id:4,equipmentCode:'axb'},"
                + "{id:5,location:'c\\\\d'},{id:6,location:'cd',costCenter:'x%'},{id:7,costCenter:'xy'}]");
        // '%' matches only itself: '50%' does not match '500'.
        assertEquals("1", ids("flocIndex.search", S + ",keyword:'50%'"));
        // '_' is not a single-character wildcard, so 'axb' is not found.
        assertEquals("3", ids("flocIndex.search", S + ",keyword:'a_b'"));
        // The backslash is matched as a character, so 'cd' (item 6) is not found.
        assertEquals("5", ids("flocIndex.search", S + ",keyword:'c\\\\d'"));
        // The cost-centre filter escapes the same way: 'x%' does not match 'xy'.
        assertEquals("6", ids("flocIndex.search", S + ",costCenter:'x%'"));
    }

    /** schemePack: beginReplace, putScheme, putLinks, putSap, commitReplace; getSnapshot, getMeta, getSap, listOptions (all-equipment or linked). */
    @Test
    public void schemePackReplaceAndRead() throws Exception {
        ok("schemePack.beginReplace", S);
        ok("schemePack.putScheme", S + ",scheme:{id:1,schemeName:'All',inspectionWay:'DAY',allEquipment:true,itemGroups:[{g:1}]}");
        // Scheme 2 has no allEquipment, so it applies only to locations linked to it below.
        ok("schemePack.putScheme", S + ",scheme:{id:2,inspectionWay:'DAY'}");
        // allEquipment '1' counts as true, which is why scheme 3 is listed for an unlinked
        // location further down.
        ok("schemePack.putScheme", S + ",scheme:{id:3,inspectionWay:'NIGHT',allEquipment:'1'}");
        // The link with schemeId 0 is dropped, so only one is counted.
        assertEquals(1, ok("schemePack.putLinks", S + ",links:[{schemeId:2,functionLocationId:50},{schemeId:0,functionLocationId:1}]").getInt("count"));
        // An entry whose functionLocationCode is blank after trimming is skipped.
        assertEquals(1, ok("schemePack.putSap", S + ",entries:[{functionLocationCode:'FL-1',items:[{k:1}]},{functionLocationCode:' '}]").getInt("count"));
        // The truncated flag is stored in the meta that getMeta returns.
        JSONObject done = ok("schemePack.commitReplace", S + ",truncated:true");
        assertEquals(3, done.getInt("schemeCount"));
        // schemeId may be a string; the snapshot carries factoryId 3 from the scope and the
        // itemGroups it was given.
        JSONObject snapshot = ok("schemePack.getSnapshot", S + ",schemeId:'1'").getJSONObject("snapshot");
        assertEquals("All DAY 3 1", snapshot.getString("schemeName") + " " + snapshot.getString("inspectionWay") + " "
                + snapshot.getInt("factoryId") + " " + snapshot.getJSONArray("itemGroups").length());
        JSONObject meta = ok("schemePack.getMeta", S);
        // getMeta returns the same syncedAt that commitReplace reported.
        assertEquals("true 3 " + done.getLong("syncedAt"), meta.getBoolean("truncated") + " " + meta.getInt("schemeCount") + " " + meta.getLong("syncedAt"));
        // The lookup code is trimmed before matching, so ' FL-1 ' finds FL-1.
        assertEquals("[{\"k\":1}]", ok("schemePack.getSap", S + ",functionLocationCode:' FL-1 '").getJSONArray("items").toString());
        // An unknown code gives an empty items array, not an error.
        assertEquals(0, ok("schemePack.getSap", S + ",functionLocationCode:'FL-2'").getJSONArray("items").length());
        // DAY at location 50 gives scheme 1 (all equipment) and scheme 2 (linked to 50).
        assertEquals("1,2", ids("schemePack.listOptions", S + ",inspectionWay:'DAY',functionLocationId:50"));
        // Location 51, sent as a string, has no link, so only the all-equipment scheme 1 matches.
        assertEquals("1", ids("schemePack.listOptions", S + ",inspectionWay:'DAY',functionLocationId:'51'"));
        // The NIGHT filter leaves only scheme 3, which is all-equipment through its '1' flag.
        assertEquals("3", ids("schemePack.listOptions", S + ",inspectionWay:'NIGHT',functionLocationId:50"));
    }

    /** Transactions roll back: a bad upsertBatch or replaceBase keeps the old rows, schemePack.abortReplace restores the old pack, writes outside beginReplace are refused, a refused commit fails. */
    @Test
    public void failedOrAbortedWritesRollBack() throws Exception {
        ok("flocIndex.upsertBatch", S + ",items:[{id:1}]");
        // One item that is not an object fails the whole batch, so id 2 is not kept either.
        fails("flocIndex.upsertBatch", S + ",items:[{id:2},'not json']", null);
        assertEquals("1", ids("flocIndex.search", S));
        ok("hiddenDangerOffline.replaceBase", S + ",departments:[{id:1,departmentName:'D1'}],types:[{id:5,typeName:'T5'}]");
        // A type without an id fails the call, and the department replacement made in the same
        // call is rolled back.
        fails("hiddenDangerOffline.replaceBase", S + ",departments:[{id:2,departmentName:'D2'}],types:[{typeName:'no id'}]", null);
        assertEquals("1", ids("hiddenDangerOffline.listDepartments", S));
        assertEquals("5", ids("hiddenDangerOffline.listTypes", S));
        ok("schemePack.beginReplace", S);
        ok("schemePack.putScheme", S + ",scheme:{id:1,inspectionWay:'DAY',allEquipment:true}");
        ok("schemePack.commitReplace", S);
        ok("schemePack.beginReplace", S);
        ok("schemePack.putScheme", S + ",scheme:{id:2,inspectionWay:'DAY',allEquipment:true}");
        // This abort brings back the pack committed just before, with scheme 1 only.
        ok("schemePack.abortReplace", "");
        assertEquals("1", ids("schemePack.listOptions", S + ",inspectionWay:'DAY',functionLocationId:5"));
        assertEquals(1, ok("schemePack.getMeta", S).getInt("schemeCount"));
        // After the abort no transaction is open, so put, insert and commit calls are refused with
        // this message.
        fails("schemePack.putScheme", S + ",scheme:{id:3}", "未开始本地写入事务");
        fails("flocIndex.insertBatch", S + ",items:[{id:3}]", "未开始本地写入事务");
        fails("flocIndex.commitReplace", S, "未开始本地写入事务");
        // A commit that the database refuses (a deferred foreign key broken inside the transaction) is not a success.
        OfflineDbHelper.instance.getWritableDatabase().setForeignKeyConstraintsEnabled(true);
        ok("schemePack.beginReplace", S);
        // Runs on OfflineDbHelper.executor and blocks on get(), so these statements run inside the
        // transaction that beginReplace opened.
        OfflineDbHelper.executor.submit(() -> {
            SQLiteDatabase w = OfflineDbHelper.instance.getWritableDatabase();
            w.execSQL("CREATE TABLE fk_probe(id INTEGER PRIMARY KEY, parent INTEGER REFERENCES fk_probe(id) DEFERRABLE INITIALLY DEFERRED)");
            // Row 1 refers to parent 2, which does not exist; the deferred key lets the insert
            // pass and makes the commit fail.
            w.execSQL("INSERT INTO fk_probe VALUES (1, 2)");
        }).get();
        fails("schemePack.commitReplace", S, null);
    }

    /** Scoping: what one tenant/factory/user wrote is neither seen nor changed under another tenant, factory or user. */
    @Test
    public void everyBridgeIsScopedByTenantFactoryAndUser() throws Exception {
        ok("patrolOffline.upsert", S + ",localId:'p',inspectionWay:'D',type:'T'");
        ok("hiddenDangerOffline.upsert", S + ",localId:'h',description:'d'");
        ok("hiddenDangerOffline.replaceBase", S + ",departments:[{id:1}],workshops:[{id:2,departmentId:1}],types:[{id:3}]");
        ok("flocIndex.upsertBatch", S + ",items:[{id:1,location:'L'}]");
        ok("schemePack.beginReplace", S);
        ok("schemePack.putScheme", S + ",scheme:{id:1,inspectionWay:'D',allEquipment:true}");
        ok("schemePack.putSap", S + ",entries:[{functionLocationCode:'F',items:[1]}]");
        ok("schemePack.commitReplace", S);
        // Each scope differs from S in exactly one of tenant, factory or user.
        for (String o : new String[]{"tenantId:'t2',factoryId:3,userId:9", "tenantId:'t1',factoryId:4,userId:9", "tenantId:'t1',factoryId:3,userId:8"}) {
            assertEquals("", ids("patrolOffline.list", o));
            assertFalse(ok("patrolOffline.get", o + ",localId:'p'").has("record"));
            // Updates and removes under another scope report false; the checks after the loop show
            // the records still PENDING.
            assertFalse(ok("patrolOffline.updateStatus", o + ",localId:'p',syncStatus:'X'").getBoolean("ok"));
            assertFalse(ok("patrolOffline.remove", o + ",localId:'p'").getBoolean("ok"));
            assertEquals("", ids("hiddenDangerOffline.list", o));
            assertFalse(ok("hiddenDangerOffline.get", o + ",localId:'h'").has("record"));
            assertFalse(ok("hiddenDangerOffline.updateStatus", o + ",localId:'h',syncStatus:'X'").getBoolean("ok"));
            assertFalse(ok("hiddenDangerOffline.remove", o + ",localId:'h'").getBoolean("ok"));
            assertEquals("", ids("hiddenDangerOffline.listDepartments", o) + ids("hiddenDangerOffline.listWorkshops", o + ",departmentId:1")
                    + ids("hiddenDangerOffline.listTypes", o));
            assertEquals(0, ok("flocIndex.count", o).getInt("total"));
            assertFalse(ok("flocIndex.get", o + ",id:1").has("item"));
            assertEquals(0, ok("schemePack.getMeta", o).getInt("schemeCount"));
            assertFalse(ok("schemePack.getSnapshot", o + ",schemeId:1").has("snapshot"));
            assertEquals(0, ok("schemePack.getSap", o + ",functionLocationCode:'F'").getJSONArray("items").length());
            assertEquals("", ids("schemePack.listOptions", o + ",inspectionWay:'D',functionLocationId:1"));
        }
        assertEquals("PENDING", ok("patrolOffline.get", S + ",localId:'p'").getJSONObject("record").getString("syncStatus"));
        assertEquals("PENDING", ok("hiddenDangerOffline.get", S + ",localId:'h'").getJSONObject("record").getString("syncStatus"));
        // The owning scope still sees its one department, one location and one scheme.
        assertEquals("1 1 1", ids("hiddenDangerOffline.listDepartments", S) + " " + ok("flocIndex.count", S).getInt("total") + " "
                + ok("schemePack.getMeta", S).getInt("schemeCount"));
    }

    /** Required fields: a missing tenant, factory, user or operation key fails with E_INTERNAL and its message, and nothing is written. */
    @Test
    public void missingRequiredFieldsFail() throws Exception {
        // Each case holds method, body and expected message; null and blank values count as
        // missing, while a non-numeric factoryId or an id such as '4a' has its own message.
        String[][] cases = {
                {"patrolOffline.upsert", "factoryId:3,userId:9,inspectionWay:'D',type:'T'", "tenantId 不能为空"},
                {"patrolOffline.upsert", "tenantId:'t1',factoryId:null,userId:9,inspectionWay:'D',type:'T'", "factoryId 不能为空"},
                {"patrolOffline.upsert", "tenantId:'t1',factoryId:3,inspectionWay:'D',type:'T'", "userId 不能为空"},
                {"patrolOffline.upsert", S + ",inspectionWay:' ',type:'T'", "inspectionWay 不能为空"},
                {"patrolOffline.list", "tenantId:'t1',userId:9", "factoryId 不能为空"},
                {"patrolOffline.updateStatus", S + ",localId:'p'", "syncStatus 不能为空"},
                {"offlineFile.saveImage", "base64:'AAAA'", "tenantId 不能为空"},
                {"offlineFile.saveImage", "tenantId:'t1',dataUrl:' '", "dataUrl/base64 不能为空"},
                {"offlineFile.readAsBase64", "", "localFileId 不能为空"},
                {"offlineFile.deleteByOwner", "", "localId 不能为空"},
                {"hiddenDangerOffline.upsert", "tenantId:'t1',factoryId:3,userId:null", "userId 不能为空"},
                {"hiddenDangerOffline.list", "tenantId:'t1',factoryId:3", "工厂/用户不能为空"},
                {"hiddenDangerOffline.listWorkshops", S, "departmentId 不能为空"},
                {"flocIndex.search", "tenantId:'t1',factoryId:'x',userId:9", "factoryId 不合法"},
                {"flocIndex.upsertBatch", "tenantId:'t1',factoryId:3,items:[{id:1}]", "userId 不能为空"},
                {"flocIndex.get", S + ",id:'4a'", "id 不能为空"},
                {"schemePack.getSnapshot", S, "schemeId 不能为空"},
                {"schemePack.listOptions", S + ",functionLocationId:5", "inspectionWay 不能为空"},
                {"schemePack.listOptions", S + ",inspectionWay:'D',functionLocationId:0", "functionLocationId 不能为空"},
        };
        for (String[] c : cases) {
            fails(c[0], c[1], c[2]);
        }
        // userId 0 is queried too, so a hidden-danger record saved with its missing user stored as
        // 0 would show up here.
        assertEquals("", ids("patrolOffline.list", S) + ids("hiddenDangerOffline.list", "tenantId:'t1',factoryId:3,userId:0"));
        assertEquals(0, ok("flocIndex.count", "tenantId:'t1',factoryId:3,userId:0").getInt("total"));
        // The failed saves did not even create the photos directory.
        assertFalse(new File(activity.getFilesDir(), "offline/photos").exists());
    }

    // The offline database file, built at an old version with the schema its upgrade steps imply.

    /** Each table's columns and each index, as "table.column" and "index name". */
    private static Set<String> schema(SQLiteDatabase db) {
        Set<String> out = new TreeSet<>();
        try (Cursor c = db.rawQuery("SELECT m.type, m.name, p.name FROM sqlite_master m LEFT JOIN pragma_table_info(m.name) p"
                + " WHERE m.name NOT LIKE ?", new String[]{"sqlite%"})) {
            while (c.moveToNext()) {
                out.add(c.getString(0).equals("table") ? c.getString(1) + "." + c.getString(2) : c.getString(0) + " " + c.getString(1));
            }
        }
        return out;
    }

    /** A fresh schema less the tables that the steps above the version create, with one patrol record holding payload_json. */
    private static SQLiteDatabase oldDatabase(int version) {
        // Opens offline.db at version 4 to get the full current schema, then drops what the later
        // upgrade steps would add.
        SQLiteDatabase db = new OfflineDbHelper(AppHarness.context(), "offline.db", null, 4).getWritableDatabase();
        // Below version 2 the location-index and scheme-pack tables go too; every version loses
        // the hidden-danger and safety list tables.
        String tables = (version < 2 ? "offline_floc_index offline_patrol_scheme offline_patrol_scheme_link offline_patrol_sap offline_scheme_pack_meta " : "")
                + "offline_hidden_danger_record offline_safety_department offline_safety_workshop offline_hidden_danger_type";
        for (String table : tables.split(" ")) {
            db.execSQL("DROP TABLE " + table);
        }
        // A patrol record stored only as payload_json, with createdAt 10 and updatedAt 20, which
        // the upgrade test reads back.
        db.execSQL("INSERT INTO offline_patrol_record (local_id, tenant_id, factory_id, user_id, inspection_way, type, sync_status, client_request_id,"
                + " payload_json, updated_at, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{"p1", "t1", 3, 9, "DAY", "T", "PENDING", "c1", "{\"note\":\"old\"}", 20, 10});
        // The database is returned open so the caller can set the old version number before
        // closing it.
        return db;
    }

    private static Set<String> freshSchema() {
        // A separate file, so the reference schema is never an upgraded one.
        SQLiteDatabase fresh = new OfflineDbHelper(AppHarness.context(), "fresh.db", null, 4).getReadableDatabase();
        assertEquals(4, fresh.getVersion());
        Set<String> schema = schema(fresh);
        fresh.close();
        assertTrue(schema.containsAll(Set.of("offline_hidden_danger_record.photos_json", "offline_hidden_danger_record.department_id",
                "offline_safety_workshop.department_id", "offline_floc_index.cost_center_name", "offline_scheme_pack_meta.truncated",
                "offline_patrol_record.payload_json", "index idx_offline_hd_client_request")));
        // A new file has no payload_json on the hidden-danger table; only an upgraded version-3
        // file keeps it.
        assertFalse(schema.contains("offline_hidden_danger_record.payload_json"));
        return schema;
    }

    /** A fresh file is version 4; files left at version 1, 2, or 3 without the hidden-danger tables, open at version 4 with the same schema and their records. */
    @Test
    public void upgradesFromVersionsOneTwoAndThree() throws Exception {
        Set<String> fresh = freshSchema();
        for (int version = 1; version <= 3; version++) {
            // Each pass starts from a deleted file so that the earlier pass's upgrade is not
            // carried over.
            AppHarness.context().deleteDatabase("offline.db");
            SQLiteDatabase db = oldDatabase(version);
            // The version is set back after the tables are dropped, so the next open runs the
            // upgrade steps from here to 4.
            db.setVersion(version);
            db.close();
            // The first bridge call opens and upgrades the file; the old record's note, createdAt
            // and updatedAt come through from payload_json.
            JSONObject rec = ok("patrolOffline.get", S + ",localId:'p1'").getJSONObject("record");
            assertEquals("old 10 20", rec.getString("note") + " " + rec.getLong("createdAt") + " " + rec.getLong("updatedAt"));
            // Writes to the hidden-danger, location-index and scheme-pack tables prove the upgrade
            // created them.
            ok("hiddenDangerOffline.upsert", S + ",localId:'h',description:'d'");
            ok("flocIndex.upsertBatch", S + ",items:[{id:1}]");
            assertEquals(0, ok("schemePack.getMeta", S).getInt("schemeCount"));
            SQLiteDatabase upgraded = OfflineDbHelper.instance.getReadableDatabase();
            assertEquals(4, upgraded.getVersion());
            assertEquals("from " + version, fresh, schema(upgraded));
            // Closing and clearing the helper and activity lets the next pass reopen a newly built
            // file.
            OfflineDbHelper.instance.close();
            OfflineDbHelper.instance = null;
            activity = null;
        }
    }

    /** A version-3 hidden-danger table with payload_json upgrades with its fields moved into the new columns (bad JSON gives 0, '' and []); the list tables appear and upserts still fill payload_json. */
    @Test
    public void upgradeFromThreeMovesPayloadIntoColumns() throws Exception {
        Set<String> fresh = freshSchema();
        SQLiteDatabase db = oldDatabase(3);
        // The version-3 hidden-danger table keeps its fields in payload_json, before they move
        // into columns.
        db.execSQL("CREATE TABLE offline_hidden_danger_record (local_id TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, factory_id INTEGER NOT NULL,"
                + " user_id INTEGER NOT NULL, client_request_id TEXT NOT NULL, sync_status TEXT NOT NULL, submit_started INTEGER NOT NULL DEFAULT 0,"
                + " server_id INTEGER, seq_no TEXT, last_error TEXT, payload_json TEXT NOT NULL, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)");
        String insert = "INSERT INTO offline_hidden_danger_record (local_id, tenant_id, factory_id, user_id, client_request_id, sync_status,"
                + " payload_json, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        db.execSQL(insert, new Object[]{"h1", "t1", 3, 9, "c1", "PENDING", "{\"departmentId\":7,\"departmentName\":\"D7\",\"workshopId\":70,"
                + "\"workshopName\":\"W70\",\"hiddenDangerTypeId\":5,\"hiddenDangerTypeName\":\"T5\",\"description\":\"leak\","
                + "\"photos\":[\"f1\"],\"submittedPayloadHash\":\"abc\",\"note\":\"n\"}", 1, 2});
        // A payload that is not JSON, to check that the move still fills defaults.
        db.execSQL(insert, new Object[]{"h2", "t1", 3, 9, "c2", "PENDING", "not json", 1, 1});
        db.setVersion(3);
        db.close();
        JSONObject rec = ok("hiddenDangerOffline.get", S + ",localId:'h1'").getJSONObject("record");
        // The note exists only in payload_json, so get still merges payload fields with the
        // columns.
        assertEquals("n leak 7", rec.getString("note") + " " + rec.getString("description") + " " + rec.getLong("departmentId"));
        SQLiteDatabase upgraded = OfflineDbHelper.instance.getReadableDatabase();
        StringBuilder rows = new StringBuilder();
        try (Cursor c = upgraded.rawQuery("SELECT department_id, department_name, workshop_id, workshop_name, danger_type_id, danger_type_name,"
                + " description, photos_json, submitted_payload_hash FROM offline_hidden_danger_record ORDER BY local_id", null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < 9; i++) {
                    rows.append(c.getString(i)).append(i < 8 ? "|" : "\n");
                }
            }
        }
        // h1's fields fill their columns, and its hash lands in submitted_payload_hash; h2's bad
        // JSON gives 0 for ids, '' for text, [] for photos and null for the hash.
        assertEquals("7|D7|70|W70|5|T5|leak|[\"f1\"]|abc\n0||0||0|||[]|null\n", rows.toString());
        Set<String> expected = new TreeSet<>(fresh);
        // The upgraded table keeps payload_json, the one difference from a new schema.
        expected.add("offline_hidden_danger_record.payload_json");
        assertEquals(expected, schema(upgraded));
        ok("hiddenDangerOffline.upsert", S + ",localId:'h3',description:'new',extra:'e'");
        // A field with no column of its own, extra, survives the round trip, so upserts still
        // write payload_json.
        assertEquals("e", ok("hiddenDangerOffline.get", S + ",localId:'h3'").getJSONObject("record").getString("extra"));
        ok("hiddenDangerOffline.replaceBase", S + ",departments:[{id:1}]");
        assertEquals("1", ids("hiddenDangerOffline.listDepartments", S));
        // h3 sorts first since it was just written; h1 (updatedAt 2) comes before h2 (updatedAt
        // 1).
        assertEquals("h3,h1,h2", ids("hiddenDangerOffline.list", S));
    }
}
