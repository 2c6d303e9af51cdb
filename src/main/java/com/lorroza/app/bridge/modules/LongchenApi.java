/*
 * Bridges JavaScript calls from a web page to an external Android detection activity and returns
 * its outcome to the page as JSON. startDetect and startOfflineUpload each post a runnable to the
 * UI thread. The static dispatch methods run the handlers, which validate input, check that the
 * target package is installed and launch the activity through the registered result launcher.
 * pendingHandler and pendingMeasureId carry one in-flight request from launch to result.
 * handleDetectResult pulls a payload out of the returned Intent, fills in the measureId and
 * completes the stored handler with a SUCCESS or error envelope.
 */
package com.lorroza.app.bridge.modules;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActionRunnable;
import unnamed.ConstructorMarker;
import unnamed.ResultLauncher;
import unnamed.StringUtils;
import unnamed.ResultCallback;
import unnamed.QueryClause;
import unnamed.BaseActivity;
import unnamed.Failure;
import unnamed.LauncherResult;
import unnamed.ContractType;
import unnamed.MapUtils;
import unnamed.DownloadTask;

import wendu.dsbridge.CompletionHandler;

public final class LongchenApi {
   private final BaseActivity activity;
   /**
    * Doubles as the busy flag: while it is non-null, both start handlers refuse a new request with
    * E_INTERNAL. It is set just before launch and cleared on launch failure or when a result
    * arrives.
    */
   private CompletionHandler<JSONObject> pendingHandler;
   /**
    * Id sent with a detect launch, kept so it can be written into a result that lacks one; it
    * stays null for offline uploads.
    */
   private String pendingMeasureId;
   private final ResultLauncher detectLauncher;
   public static final LongchenApi.Companion Companion = new LongchenApi.Companion(null);
   private static final String TAG = "LongchenApi";
   private static final String PACKAGE_NAME = "com.android.sdlc.checkterminal";
   private static final String ACTIVITY_NAME = "com.android.sdlc.checkterminal.ui.IntelligentDiagnosis.IntelligentDiagnosisActivity";
   /**
    * Value sent as device_upload by the offline-upload flow; detect requests default to "1"
    * instead.
    */
   private static final String DEVICE_UPLOAD_OFFLINE = "2";

   public LongchenApi(BaseActivity activity) {
      this.activity = activity;
      // The launcher is created once, here, with a callback object that receives this instance;
      // every later launch reuses it.
      this.detectLauncher = activity.registerForResult(new ResultCallback(3, this), new ContractType(5));
   }

   /**
    * On false, the handler has already been completed with E_DEVICE_NOT_SUPPORT, so callers must
    * return without completing it again.
    */
   private final boolean checkLongchenInstalled(CompletionHandler<JSONObject> handler) {
      if (this.isLongchenInstalled()) {
         return true;
      }
      Log.e("LongchenApi", "longchen package not installed: " + PACKAGE_NAME);
      handler.complete(this.error("E_DEVICE_NOT_SUPPORT", "未安装龙城 App"));
      return false;
   }

   private final void launchLongchen(Map<String, String> params, CompletionHandler<JSONObject> handler) {
      // Stored before launching so the result path can find the caller; each catch branch below
      // resets both fields so a failed launch does not leave the bridge stuck as busy.
      this.pendingHandler = handler;
      this.pendingMeasureId = params.get("measureId");

      try {
         Intent intent = new Intent();
         intent.setComponent(new ComponentName(PACKAGE_NAME, ACTIVITY_NAME));
         // Every map entry becomes a String extra with the same key, so the external activity sees
         // exactly the keys the callers build.
         for (Map.Entry<String, String> entry : params.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
         }

         Log.i("LongchenApi", "launch longchen " + PACKAGE_NAME + '/' + ACTIVITY_NAME + " extras=" + params);
         this.detectLauncher.launch(intent);
      } catch (ActivityNotFoundException e) {
         this.pendingHandler = null;
         this.pendingMeasureId = null;
         Log.e("LongchenApi", "ActivityNotFoundException opening longchen", e);
         handler.complete(this.error("E_DEVICE_NOT_SUPPORT", "未安装龙城 App"));
      } catch (SecurityException e) {
         this.pendingHandler = null;
         this.pendingMeasureId = null;
         Log.e("LongchenApi", "SecurityException opening longchen (exported/permission?)", e);
         // Falls back to a fixed message when the exception has none, so the error envelope always
         // carries text.
         String message = e.getMessage();
         if (message == null) {
            message = "无法打开龙城 App";
         }

         handler.complete(this.error("E_DEVICE_NOT_SUPPORT", message));
      } catch (Exception e) {
         this.pendingHandler = null;
         this.pendingMeasureId = null;
         Log.e("LongchenApi", "无法打开龙城 App", e);
         String message = e.getMessage();
         if (message == null) {
            message = "无法打开龙城 App";
         }

         handler.complete(this.error("E_DEVICE_NOT_SUPPORT", message));
      }

   }

   private final boolean isLongchenInstalled() {
      try {
         // Flags 0 requests only basic info; the call serves purely as an existence test, with
         // NameNotFoundException meaning absent.
         this.activity.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
         return true;
      } catch (PackageManager.NameNotFoundException e) {
         return false;
      }
   }

   // Keeps a valid 32-hex-digit id (lower-cased), otherwise generates a fresh one.
   private final String normalizeMeasureId(String measureId) {
      String trimmed = StringUtils.trim(measureId).toString();
      if (this.isUuid32(trimmed)) {
         return trimmed.toLowerCase(Locale.ROOT);
      } else {
         // The 36-character UUID form holds four dashes, so removing them leaves 32 lowercase hex
         // digits that pass isUuid32.
         String generated = StringUtils.replace(UUID.randomUUID().toString(), "-", "");
         Log.w("LongchenApi", "invalid measureId=[" + trimmed + "], generated=" + generated);
         return generated;
      }
   }

   private final boolean isUuid32(String value) {
      if (value != null && !StringUtils.isBlank(value)) {
         // Accepts either letter case, e.g. "ABCDEF0123456789ABCDEF0123456789" matches while a
         // dashed UUID or 31 digits do not; null or blank input returns false before the regex
         // runs.
         Pattern pattern = Pattern.compile("^[0-9a-fA-F]{32}$");
         if (pattern.matcher(value).matches()) {
            return true;
         }
      }
      return false;
   }

   // Puts the expected measureId into the result when it lacks a valid one; returns the input unchanged on parse failure.
   private final String ensureMeasureIdInResult(String result, String measureId) {
      // Blank or null result or measureId skips parsing and returns the result as given.
      if (result != null && !StringUtils.isBlank(result) && measureId != null && !StringUtils.isBlank(measureId)) {
         Object outcome;
         try {
            JSONObject json = new JSONObject(result);
            JSONObject nested = json.optJSONObject("Data");
            if (nested == null) {
               nested = json.optJSONObject("data");
            }

            if (nested != null) {
               // The measure_id fallback applies only when measureId is absent, so an empty
               // measureId string counts as invalid and is overwritten. Example:
               // {"Data":{"detection_status":"1"}} with id m becomes
               // {"Data":{"detection_status":"1","measureId":m}}.
               String current = nested.optString("measureId", nested.optString("measure_id", ""));
               if (!this.isUuid32(StringUtils.trim(current).toString())) {
                  nested.put("measureId", measureId);
               }

               outcome = json.toString();
            } else {
               String current = json.optString("measureId", json.optString("measure_id", ""));
               if (!this.isUuid32(StringUtils.trim(current).toString())) {
                  json.put("measureId", measureId);
               }

               outcome = json.toString();
            }
         } catch (Throwable e) {
            outcome = new Failure(e);
         }

         // Any parse or put failure is swallowed here and the caller gets the original text back.
         return outcome instanceof Failure ? result : (String) outcome;
      } else {
         return result;
      }
   }

   private final String buildDataJsonFromExtras(Bundle extras) throws JSONException {
      if (extras != null && !extras.isEmpty()) {
         String detectionStatus = this.firstExtraAsString(extras, "detection_status", "detectionStatus", "Detection_Status");
         String deviceUploadValue = this.firstExtraAsString(extras, "device_upload_value", "deviceUploadValue");
         // Returns null unless a status or upload value is present, letting extractResultJson try
         // its other sources.
         if (detectionStatus == null && deviceUploadValue == null) {
            return null;
         } else {
            String measureId = this.firstExtraAsString(extras, "measureId", "measure_id");
            String factoryId = this.firstExtraAsString(extras, "factoryId", "factory_id");
            String equipmentId = this.firstExtraAsString(extras, "equipmentId", "equipment_id");
            // Missing fields become "", so the object always has all five keys. Example: extras
            // detection_status=1 (an Integer) yields
            // {"Data":{"detection_status":"1","measureId":"",...}}, whose empty measureId is later
            // replaced by ensureMeasureIdInResult.
            JSONObject data = (new JSONObject()).put("detection_status", detectionStatus == null ? "" : detectionStatus).put("measureId", measureId == null ? "" : measureId).put("device_upload_value", deviceUploadValue == null ? "" : deviceUploadValue).put("factoryId", factoryId == null ? "" : factoryId).put("equipmentId", equipmentId == null ? "" : equipmentId);
            JSONObject wrapper = (new JSONObject()).put("Data", data);
            return wrapper.toString();
         }
      } else {
         return null;
      }
   }

   /**
    * Tries sources in order: known fields in extras, then string extras holding such a payload,
    * then the data URI string, then a dump of all extras. The first hit wins.
    */
   private final String extractResultJson(Intent intent) throws JSONException {
      if (intent == null) {
         return null;
      } else {
         String built = this.buildDataJsonFromExtras(intent.getExtras());
         if (built != null) {
            return built;
         }

         // Checked in this order; a value counts only if it parses as JSON with the expected
         // status or upload fields.
         List<String> keys = Arrays.asList(new String[]{"result", "data", "Data", "json", "payload"});
         for (String key : keys) {
            String value = this.extraAsString(intent.getExtras(), key);
            if (value != null && !StringUtils.isBlank(value) && this.looksLikeLongchenPayload(value)) {
               return value;
            }
         }

         String dataString = intent.getDataString();
         if (dataString != null && !StringUtils.isBlank(dataString) && this.looksLikeLongchenPayload(dataString)) {
            return dataString;
         }

         // Reached only when none of the extras carry recognizable fields, so the whole Bundle is
         // dumped; a conversion failure gives null rather than an exception.
         Bundle extras = intent.getExtras();
         if (extras != null && !extras.isEmpty()) {
            Object outcome;
            try {
               outcome = this.bundleToJson(extras).toString();
            } catch (Throwable e) {
               outcome = new Failure(e);
            }

            return outcome instanceof Failure ? null : (String) outcome;
         }

         return null;
      }
   }

   private final JSONObject bundleToJson(Bundle bundle) throws JSONException {
      JSONObject json = new JSONObject();

      for (String key : bundle.keySet()) {
         Object value = bundle.get(key);
         if (value == null) {
            json.put(key, JSONObject.NULL);
         } else if (!(value instanceof String) && !(value instanceof Number) && !(value instanceof Boolean)) {
            if (value instanceof Bundle) {
               json.put(key, this.bundleToJson((Bundle)value));
            } else {
               json.put(key, value.toString());
            }
         } else {
            json.put(key, value);
         }
      }

      return json;
   }

   /**
    * Normalizes any extra to text; a missing key or null value gives null.
    */
   private final String extraAsString(Bundle bundle, String key) {
      if (bundle != null && bundle.containsKey(key)) {
         Object value = bundle.get(key);
         if (value == null) {
            return null;
         } else if (value instanceof String) {
            return (String)value;
         } else if (value instanceof Number) {
            return ((Number)value).toString();
         } else {
            // Booleans map to "1"/"0", so true becomes "1", matching the string flags used
            // elsewhere.
            return value instanceof Boolean ? ((Boolean)value ? "1" : "0") : value.toString();
         }
      } else {
         return null;
      }
   }

   /**
    * Returns the first alias with a non-blank value, so a blank "measureId" falls through to
    * "measure_id".
    */
   private final String firstExtraAsString(Bundle bundle, String... keys) {
      for (String key : keys) {
         String value = this.extraAsString(bundle, key);
         if (value != null && !StringUtils.isBlank(value)) {
            return value;
         }
      }

      return null;
   }

   private final boolean looksLikeLongchenPayload(String text) {
      try {
         JSONObject json = new JSONObject(text);
         if (this.hasLongchenFields(json)) {
            return true;
         }

         // When a "Data" object exists, the answer depends on it alone and "data" is not
         // consulted; text that is not a JSON object lands in the catch and yields false.
         if (json.optJSONObject("Data") != null) {
            JSONObject upper = json.optJSONObject("Data");
            return upper != null && this.hasLongchenFields(upper);
         }

         if (json.optJSONObject("data") != null) {
            JSONObject lower = json.optJSONObject("data");
            if (lower != null && this.hasLongchenFields(lower)) {
               return true;
            }
         }
      } catch (Exception e) {
      }

      return false;
   }

   private final boolean hasLongchenFields(JSONObject json) {
      return json.has("detection_status") || json.has("detectionStatus") || json.has("device_upload_value") || json.has("deviceUploadValue");
   }

   /**
    * Success envelope {"code":"SUCCESS","data":...}; errors instead use
    * {"code":...,"message":...}.
    */
   private final JSONObject success(JSONObject data) throws JSONException {
      return new JSONObject().put("code", "SUCCESS").put("data", data);
   }

   private final JSONObject error(String code, String message) {
      try {
         return new JSONObject().put("code", code).put("message", message);
      } catch (Throwable e) {
         // put on a fresh object with string values is not expected to fail; any Throwable is
         // rethrown unchecked so this method needs no throws clause.
         throw rethrowUnchecked(e);
      }
   }

   @JavascriptInterface
   public final void startDetect(Object params, CompletionHandler<JSONObject> handler) {
      Log.i("LongchenApi", "longchen.startDetect called params=" + params);
      // Only posts work to the UI thread; validation and launch happen later, so this method
      // returns before the handler is completed.
      this.activity.runOnUiThread(new DownloadTask(this, handler, params, 7));
   }

   @JavascriptInterface
   public final void startOfflineUpload(Object params, CompletionHandler<JSONObject> handler) {
      Log.i("LongchenApi", "longchen.startOfflineUpload called params=" + params);
      // The incoming params are only logged; the offline flow sends fixed extras.
      this.activity.runOnUiThread(new ActionRunnable(this, 3, handler));
   }

   private static final void handleStartDetect(LongchenApi api, CompletionHandler handler, Object params) {
      // Only one external run may be outstanding because the result callback has a single slot to
      // complete.
      if (api.pendingHandler != null) {
         handler.complete(api.error("E_INTERNAL", "龙城检测进行中"));
         return;
      }

      JSONObject json;
      try {
         if (params instanceof JSONObject) {
            json = (JSONObject) params;
         } else {
            json = null;
         }

         if (json == null) {
            String raw;
            // A JSONObject is used as is; any other object is parsed from its toString, and null
            // becomes "{}", which then fails the completeness check below.
            if (params == null || (raw = params.toString()) == null) {
               raw = "{}";
            }

            json = new JSONObject(raw);
         }
      } catch (Exception e) {
         Log.e("LongchenApi", "parse startDetect params failed: " + params, e);
         handler.complete(api.error("E_INTERNAL", "龙城跳转参数解析失败"));
         return;
      }

      String deviceUpload = "1";
      // deviceUpload wins over device_upload, and a blank value falls back to "1".
      String requested = json.optString("deviceUpload", json.optString("device_upload", "1"));
      if (!StringUtils.isBlank(requested)) {
         deviceUpload = requested;
      }

      String equipmentId = StringUtils.trim(json.optString("equipmentId", "")).toString();
      String factoryId = StringUtils.trim(json.optString("factoryId", "")).toString();
      // An invalid or missing measureId is replaced here, so the launch always carries a 32-hex id
      // even though the caller's id may be discarded.
      String measureId = api.normalizeMeasureId(StringUtils.trim(json.optString("measureId", "")).toString());
      // Example: {"equipmentId":" E1 ","factoryId":"F1"} passes after trimming and launches with
      // device_upload=1, equipmentId=E1, factoryId=F1 and a generated measureId.
      if (!StringUtils.isBlank(equipmentId) && !StringUtils.isBlank(factoryId)) {
         if (!api.checkLongchenInstalled(handler)) {
            return;
         }

         api.launchLongchen(MapUtils.mapOf(new QueryClause("device_upload", deviceUpload), new QueryClause("equipmentId", equipmentId), new QueryClause("factoryId", factoryId), new QueryClause("measureId", measureId)), handler);
         return;
      }

      Log.e("LongchenApi", "incomplete params equipmentId=[" + equipmentId + "] factoryId=[" + factoryId + "] measureId=[" + measureId + "]");
      handler.complete(api.error("E_INTERNAL", "龙城跳转参数不完整"));
   }

   private static final void handleDetectResult(LongchenApi api, LauncherResult result) {
      try {
         CompletionHandler<JSONObject> handler = api.pendingHandler;
         String measureId = api.pendingMeasureId;
         // Cleared before any processing so a new request is accepted even if building the reply
         // throws; with no stored handler the result is dropped.
         api.pendingHandler = null;
         api.pendingMeasureId = null;
         if (handler == null) {
            return;
         }

         int resultCode = result.resultCode;
         // For offline uploads measureId is null, so the result text passes through unchanged.
         String resultJson = api.ensureMeasureIdInResult(api.extractResultJson(result.data), measureId);
         Log.i("LongchenApi", "longchen return resultCode=" + resultCode + ", result=" + resultJson);
         // RESULT_CANCELED counts as a user cancel only when nothing came back; a cancelled code
         // with a payload is reported as SUCCESS with resultCode "0".
         if (resultCode == Activity.RESULT_CANCELED && (resultJson == null || StringUtils.isBlank(resultJson))) {
            handler.complete(api.error("E_USER_CANCEL", "用户取消龙城检测"));
            return;
         }

         // resultCode is sent as a string, e.g. RESULT_OK (-1) becomes "-1", and a missing payload
         // becomes "".
         JSONObject payload = (new JSONObject()).put("resultCode", String.valueOf(resultCode)).put("result", resultJson == null ? "" : resultJson);
         handler.complete(api.success(payload));
      } catch (Throwable e) {
         throw rethrowUnchecked(e);
      }
   }

   private static final void handleOfflineUpload(LongchenApi api, CompletionHandler handler) {
      if (api.pendingHandler != null) {
         handler.complete(api.error("E_INTERNAL", "龙城检测进行中"));
      } else if (api.checkLongchenInstalled(handler)) {
         // No measureId is sent, so pendingMeasureId stays null and the result gets no id added.
         Map<String, String> params = Collections.singletonMap("device_upload", DEVICE_UPLOAD_OFFLINE);
         api.launchLongchen(params, handler);
      }
   }

   /**
    * The public static dispatch methods expose the private handlers to code outside the class;
    * each one forwards its arguments unchanged.
    */
   public static void dispatchDetectResult(LongchenApi api, LauncherResult result) {
      handleDetectResult(api, result);
   }

   public static void dispatchOfflineUpload(LongchenApi api, CompletionHandler handler) {
      handleOfflineUpload(api, handler);
   }

   public static void dispatchStartDetect(LongchenApi api, CompletionHandler handler, Object params) {
      handleStartDetect(api, handler, params);
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      // The unchecked cast is erased at runtime, so the original Throwable propagates unchanged;
      // callers write "throw rethrowUnchecked(e)" only to satisfy flow analysis, since this never
      // returns.
      throw (T) thrown;
   }

   /**
    * Holds no members; the public constructor taking a marker only delegates to the private one.
    */
   public static final class Companion {
      public Companion(ConstructorMarker marker) {
         this();
      }

      private Companion() {
      }
   }
}
