/*
 * Exposes device and app calls to page scripts in a WebView through dsbridge: each
 * JavascriptInterface method takes an argument and a CompletionHandler and answers with a JSON
 * object whose "code" is SUCCESS or E_INTERNAL, with any payload under "data". getDeviceId and
 * getInfo answer directly, both using the private id lookup. exitApp and clearWebViewHistory
 * instead post a DeviceBridgeTask to the WebView, and the static OnUiThread helpers finish the
 * Activity or clear history before completing the handler. reportError turns an H5 error payload
 * into a ReportTask queued on ClientErrorReporter's executor, which relies on the appContext set
 * in MomApplication.onCreate.
 */
package com.lorroza.app.bridge.modules;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lorroza.app.bridge.BridgeErrorCode;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CheckUtil;
import unnamed.DeviceBridgeTask;
import unnamed.ClientErrorReporter;
import unnamed.ReportTask;
import unnamed.H5PackageManager;
import unnamed.StringUtils;

import wendu.dsbridge.CompletionHandler;

public final class DeviceApi {
    /**
     * Used for ANDROID_ID, preferences and package version lookups; it can only be finished when
     * it is an Activity.
     */
    private final Context context;
    private final WebView webView;

    public DeviceApi(Context context, WebView webView) {
        // getClass() on each argument throws NullPointerException at once when it is null, so both
        // fields are never null.
        context.getClass();
        webView.getClass();
        this.context = context;
        this.webView = webView;
    }

    /**
     * Prefers ANDROID_ID; a null or blank value, or one fixed rejected value, falls through to a
     * random UUID kept under "device_id" in the private "mom_device" preferences, so later calls
     * return the same generated id.
     */
    private final String getDeviceId() {
        String androidId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null) {
            if (!StringUtils.isBlank(androidId) && !CheckUtil.areEqual(androidId, "9774d56d682e549c")) {
                return androidId;
            }
        }
        // Fall back to a generated id kept in preferences
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("mom_device", Context.MODE_PRIVATE);
        String storedId = sharedPreferences.getString("device_id", null);
        if (storedId == null) {
            storedId = UUID.randomUUID().toString();
            // apply() writes in the background; the new id is returned straight from memory.
            sharedPreferences.edit().putString("device_id", storedId).apply();
        }
        return storedId;
    }

    public static final void exitAppOnUiThread(DeviceApi deviceApi, CompletionHandler completionHandler) {
        try {
            Activity activity;
            // When the context is not an Activity, nothing is finished but SUCCESS is still
            // reported.
            if (deviceApi.context instanceof Activity) {
                activity = (Activity) deviceApi.context;
            } else {
                activity = null;
            }
            if (activity != null) {
                activity.finish();
            }
            completionHandler.complete(new JSONObject().put("code", BridgeErrorCode.SUCCESS));
        } catch (Throwable thrown) {
            // Any failure, such as a JSONException from put, escapes unwrapped and the handler is
            // never completed.
            throw sneakyThrow(thrown);
        }
    }

    public static final void clearWebViewHistoryOnUiThread(DeviceApi deviceApi, final CompletionHandler completionHandler) {
        try {
            deviceApi.webView.clearHistory();
            completionHandler.complete(new JSONObject().put("code", BridgeErrorCode.SUCCESS));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @JavascriptInterface
    public final void getDeviceId(final Object obj, final CompletionHandler<JSONObject> completionHandler) throws JSONException {
        completionHandler.getClass();
        // Unlike getInfo, a JSONException here is not caught, so it leaves the bridge call instead
        // of answering E_INTERNAL.
        completionHandler.complete(new JSONObject().put("code", BridgeErrorCode.SUCCESS).put("data", new JSONObject().put("deviceId", getDeviceId())));
    }

    @JavascriptInterface
    public final void getInfo(final Object obj, final CompletionHandler<JSONObject> completionHandler) throws JSONException {
        completionHandler.getClass();
        try {
            JSONObject info = new JSONObject().put("manufacturer", Build.MANUFACTURER).put("model", Build.MODEL).put("release", Build.VERSION.RELEASE).put("sdkInt", Build.VERSION.SDK_INT).put("deviceId", getDeviceId()).put("appVersion", "1.0.1102").put("appVersionCode", 14).put("packageName", "com.lorroza.app").put("useLocalAsset", true).put("env", "prod").put("buildType", "release").put("h5Url", "https://www.app-host.example").put("apiBase", "https://www.app-host.example/api").put("assetDomain", "www.app-host.example").put("h5UpdateBase", "https://www.app-host.example/mobile-h5");
            info.put("h5PackageVersion", H5PackageManager.getActiveVersion(this.context));
            info.put("webViewVersion", ClientErrorReporter.webViewVersion).put("bridgeCapabilities", new JSONArray().put("hidden-danger-offline-v1").put("media-pick-v1").put("file-chooser-v1").put("external-scheme-pay-v1"));
            completionHandler.complete(new JSONObject().put("code", BridgeErrorCode.SUCCESS).put("data", info));
        } catch (Exception e) {
            JSONObject error = new JSONObject().put("code", BridgeErrorCode.INTERNAL);
            String message = e.getMessage();
            if (message == null) {
                message = "unknown error";
            }
            completionHandler.complete(error.put("message", message));
        }
    }

    @JavascriptInterface
    public final void clearWebViewHistory(final Object obj, final CompletionHandler<JSONObject> completionHandler) {
        completionHandler.getClass();
        // JavascriptInterface methods run off the UI thread, and posting moves the WebView work
        // onto the thread that owns the view.
        this.webView.post(new DeviceBridgeTask(this, completionHandler, 1));
    }

    @JavascriptInterface
    public final void exitApp(final Object obj, final CompletionHandler<JSONObject> completionHandler) {
        completionHandler.getClass();
        this.webView.post(new DeviceBridgeTask(this, completionHandler, 0));
    }

    @JavascriptInterface
    public final void reportError(final Object obj, final CompletionHandler<JSONObject> completionHandler) throws JSONException {
        JSONObject jSONObject;
        completionHandler.getClass();
        try {
            // Accepts an already parsed object, a JSON string, or anything whose toString is JSON;
            // a blank string or null becomes an empty object, so "" reports errorType BRIDGE with
            // message "H5 reportError".
            if (obj instanceof JSONObject) {
                jSONObject = (JSONObject) obj;
            } else if (obj instanceof String) {
                if (StringUtils.isBlank((CharSequence) obj)) {
                    jSONObject = new JSONObject();
                } else {
                    jSONObject = new JSONObject((String) obj);
                }
            } else {
                String raw;
                if (obj == null || (raw = obj.toString()) == null) {
                    raw = "{}";
                }
                jSONObject = new JSONObject(raw);
            }
            String errorType = jSONObject.optString("errorType", "BRIDGE");
            String message = jSONObject.optString("message", "H5 reportError");
            // optString with no default gives an empty string when the key is missing, and that is
            // turned into null so no empty stack is sent.
            String stack = jSONObject.optString("stack");
            String extra = null;
            if (StringUtils.isBlank(stack)) {
                stack = null;
            }
            String pageUrl = jSONObject.optString("pageUrl");
            // When the payload has no pageUrl, the WebView's current URL is used.
            String url = StringUtils.isBlank(pageUrl) ? this.webView.getUrl() : pageUrl;
            // An explicit JSON null counts as no extra; objects and other values are sent in their
            // string form.
            Object extraValue = jSONObject.has("extra") && !jSONObject.isNull("extra") ? jSONObject.get("extra") : null;
            if (extraValue instanceof JSONObject) {
                extra = extraValue.toString();
            } else if (extraValue instanceof String) {
                extra = (String) extraValue;
            } else if (extraValue != null) {
                extra = extraValue.toString();
            }
            // Covers an errorType that is present but blank, which optString returns as it is
            // rather than using the default.
            if (StringUtils.isBlank(errorType)) {
                errorType = "BRIDGE";
            }
            Context appContext = ClientErrorReporter.appContext;
            // If appContext is still null, the report is dropped but SUCCESS is still returned.
            if (appContext != null) {
                ClientErrorReporter.executor.execute(new ReportTask(appContext, "H5", errorType, message, stack, url, extra));
            }
            completionHandler.complete(new JSONObject().put("code", BridgeErrorCode.SUCCESS));
        } catch (Exception e) {
            JSONObject put = new JSONObject().put("code", BridgeErrorCode.INTERNAL);
            String message = e.getMessage();
            if (message == null) {
                message = "reportError failed";
            }
            completionHandler.complete(put.put("message", message));
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as it is; the
        // RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
