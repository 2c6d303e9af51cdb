/*
 * Lets the web page request a camera scan and receive the scanned text and its format. start hops
 * to the UI thread, where startScan records the caller's handler as the single pending request,
 * asks for the CAMERA permission if needed, and opens ScanActivity. The permission and activity
 * results come back through launchers registered in the constructor. pendingHandler ties these
 * steps together: it is set once per scan and cleared just before the handler is completed, so
 * each request gets at most one reply and a second start while one is pending is refused.
 */
package com.lorroza.app.bridge.modules;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.core.content.ContextCompat;

import com.lorroza.app.ui.ScanActivity;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseActivity;
import unnamed.ConstructorMarker;
import unnamed.ContractType;
import unnamed.ResultLauncher;
import unnamed.LauncherResult;
import unnamed.StringUtils;

import wendu.dsbridge.CompletionHandler;

/**
 * 扫码 Bridge 模块。
 * - start(params?, handler)
 */
public final class ScanApi {

    private static final String TAG = "ScanApi";
    public static final Companion Companion = new Companion(null);
    private final BaseActivity activity;
    private final ResultLauncher permissionLauncher;
    private final ResultLauncher scanLauncher;

    /**
     * Handler of the scan in progress, or null when idle; every path that completes it resets this
     * to null first.
     */
    private CompletionHandler<JSONObject> pendingHandler;

    /**
     * Both launchers are registered once here and reused for every scan; their callbacks feed
     * handlePermission and handleScanResult.
     */
    public ScanApi(BaseActivity activity) {
        this.activity = activity;
        this.permissionLauncher = activity.registerForResult(
                granted -> handlePermission(this, (Boolean) granted),
                new ContractType(4)
        );
        this.scanLauncher = activity.registerForResult(
                result -> handleScanResult(this, (LauncherResult) result),
                new ContractType(5)
        );
    }

    @JavascriptInterface
    public void start(Object params, final CompletionHandler<JSONObject> handler) {
        Log.i(TAG, "scan.start called");
        activity.runOnUiThread(() -> startScan(this, handler));
    }

    private static void handlePermission(ScanApi scanApi, boolean granted) {
        if (granted) {
            scanApi.launchScanActivity();
            return;
        }
        scanApi.completeError("E_PERMISSION_DENIED", "相机权限被拒绝");
    }

    /**
     * Clears the pending handler before looking at the result, so a second or late result finds
     * null and does nothing. An OK result without a non-blank scan_text extra counts as failure,
     * and a missing scan_format defaults to QR_CODE.
     */
    private static void handleScanResult(ScanApi scanApi, LauncherResult result){

        final CompletionHandler<JSONObject> handler = scanApi.pendingHandler;
        scanApi.pendingHandler = null;
        if (handler == null) {
            return;
        }

        if (result.resultCode == RESULT_OK) {
            String text = result.data != null ? result.data.getStringExtra("scan_text") : null;
            if (text == null || StringUtils.isBlank(text)) {
                handler.complete(scanApi.error("E_INTERNAL", "扫码结果为空"));
                return;
            }
            String format = result.data != null ? result.data.getStringExtra("scan_format") : null;
            if (format == null) format = "QR_CODE";
            Log.i(TAG, "scan return to H5 text=" + text + ", format=" + format);
            try {
                handler.complete(scanApi.success(new JSONObject()
                        .put("text", text)
                        .put("format", format)
                ));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            return;
        }
        // Any result code other than OK and CANCELED ends as E_INTERNAL "扫码失败".
        if (result.resultCode == RESULT_CANCELED) {
            handler.complete(scanApi.error("E_USER_CANCEL", "用户取消扫码"));
            return;
        }
        handler.complete(scanApi.error("E_INTERNAL", "扫码失败"));
    }

    private void completeError(String code, String message) {
        final CompletionHandler<JSONObject> handler = pendingHandler;
        pendingHandler = null;
        if (handler != null) handler.complete(error(code, message));
    }

    /**
     * Leaves pendingHandler set after a successful launch so handleScanResult can complete it
     * later; only a launch exception completes and clears it here. Returns quietly when nothing is
     * pending.
     */
    private void launchScanActivity() {

        final CompletionHandler<JSONObject> handler = pendingHandler;
        if (handler == null) {
            return;
        }

        try {
            scanLauncher.launch(new Intent(activity, ScanActivity.class));
        } catch (Exception e) {
            pendingHandler = null;
            handler.complete(error("E_INTERNAL", e.getMessage() != null ? e.getMessage() : "无法打开扫码页"));
        }
    }

    /**
     * start calls this through runOnUiThread. A second call while a scan is pending gets
     * E_INTERNAL "扫码进行中" at once and does not replace the first handler.
     */
    public static void startScan(ScanApi scanApi, final CompletionHandler<JSONObject> handler) {

        if (scanApi.pendingHandler != null) {
            handler.complete(scanApi.error("E_INTERNAL", "扫码进行中"));
            return;
        }

        // Stored before either branch so both the permission callback and the scan result can find
        // it.
        scanApi.pendingHandler = handler;
        if (ContextCompat.checkSelfPermission(scanApi.activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            scanApi.launchScanActivity();
            return;
        }
        scanApi.permissionLauncher.launch(Manifest.permission.CAMERA);
    }

    private JSONObject success(JSONObject data) throws JSONException {
        return new JSONObject()
                .put("code", "SUCCESS")
                .put("data", data);
    }
    private JSONObject error(String code, String message) {
        try {
            return new JSONObject()
                    .put("code", code)
                    .put("message", message);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static final class Companion {
        public Companion(ConstructorMarker marker) {
            this();
        }

        private Companion() {}
    }
}
