/*
 * Connects a WebViewActivity's WebView to page events: it logs console output and reports
 * error-level messages, opens popup windows in a new WebView, and serves file chooser requests,
 * with an optional camera entry. File chooser handling shares the activity's filePathCallback,
 * pendingFileIntent, tempFile and tempUri fields. Any earlier callback is answered with null
 * before the new one is stored. The intent is then either handed to launchFileChooser or, when
 * camera permission is missing, parked in pendingFileIntent while permissionLauncher asks for it.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.lorroza.app.ui.WebViewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public final class ActivityWebChromeClient extends WebChromeClient {
    public final WebViewActivity activity;

    public ActivityWebChromeClient(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        // Any Throwable, including a JSONException from put, is rethrown unchanged through
        // sneakyThrow, so none has to be declared.
        try {
            String sid = message.sourceId();
            int line = message.lineNumber();
            String msg = message.message();
            Log.e("WebViewActivity", "H5Console[" + message.messageLevel() + "] " + sid + ":" + line + " -> " + msg);
            // 仅在 ERROR 上报
            if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                // A null message becomes an empty string; the source id and line number travel as
                // a small JSON string in the last argument.
                ClientErrorReporter.reportWebViewError("CONSOLE", msg != null ? msg : "", this.activity.webView.getUrl(), new JSONObject().put("sourceId", message.sourceId()).put("lineNumber", message.lineNumber()).toString());
            }
            return super.onConsoleMessage(message);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // getClass() here only forces a NullPointerException when view is null.
        view.getClass();
        Object webViewTransport = resultMsg.obj;
        // When resultMsg.obj is not a WebViewTransport, false tells the WebView that no popup
        // window was created.
        WebView.WebViewTransport transport = webViewTransport instanceof WebView.WebViewTransport ? (WebView.WebViewTransport) webViewTransport : null;
        if (transport == null) {
            return false;
        }
        WebViewActivity webviewActivity = this.activity;
        // The popup gets its own ActivityWebViewClient for the same activity, and sendToTarget
        // hands the new WebView back through the transport.
        WebView popupView = new WebView(webviewActivity);
        popupView.setWebViewClient(new ActivityWebViewClient(webviewActivity));
        transport.setWebView(popupView);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        String acceptType;
        webView.getClass();
        filePathCallback.getClass();
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        if (acceptTypes == null) {
            acceptTypes = new String[0];
        }
        ArrayList acceptTypeList = new ArrayList(acceptTypes.length);
        for (String type : acceptTypes) {
            if (type == null) {
                type = "";
            }
            acceptTypeList.add(type);
        }
        Log.i("WebViewActivity", "onShowFileChooser accept=[" + ListUtils.joinToString(acceptTypeList, ",", null, 62) + "] mode=" + fileChooserParams.getMode() + " capture=" + fileChooserParams.isCaptureEnabled());
        WebViewActivity webviewActivity = this.activity;
        ValueCallback<Uri[]> valueCallback = webviewActivity.filePathCallback;
        // The earlier request is finished with null, as a cancel, before its callback is replaced,
        // so the page is never left waiting on a lost callback.
        if (valueCallback != null) {
            valueCallback.onReceiveValue(null);
        }
        webviewActivity.pendingFileIntent = null;
        webviewActivity.filePathCallback = filePathCallback;
        Intent intent = fileChooserParams.createIntent();
        // 多选开关
        if (fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
        }
        // 相机捕获：需要 CAMERA 权限，先构造独立 Intent 再申请
        if (fileChooserParams.isCaptureEnabled()) {
            intent.getClass();
            // Any temp file left from an earlier capture is removed before a new one is made.
            webviewActivity.deleteTempFile();
            boolean isVideo = false;
            if (!acceptTypeList.isEmpty()) {
                Iterator it = acceptTypeList.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        isVideo = false;
                        break;
                    }
                    acceptType = (String) it.next();
                    if (StringUtils.contains(acceptType, "video", true)) {
                        isVideo = true;
                        break;
                    }
                }
            }
            try {
                File tempFile = File.createTempFile(isVideo ? "capture_video_" : "capture_", isVideo ? ".mp4" : ".jpg", webviewActivity.getCacheDir());
                // The FileProvider authority is the package name plus ".fileprovider", giving the
                // camera app a content Uri instead of a file path.
                Uri tempUri = FileProvider.getUriForFile(webviewActivity, webviewActivity.getPackageName() + ".fileprovider", tempFile);
                webviewActivity.tempFile = tempFile;
                webviewActivity.tempUri = tempUri;
                String action = isVideo ? "android.media.action.VIDEO_CAPTURE" : "android.media.action.IMAGE_CAPTURE";
                Intent captureIntent = new Intent(action);
                captureIntent.putExtra("output", tempUri);
                // The read and write URI grant lets the camera app write to tempUri.
                captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The capture intent is attached under the initial-intents extra of the chooser
                // intent.
                intent.putExtra("android.intent.extra.INITIAL_INTENTS", new Intent[]{captureIntent});
            } catch (Exception e) {
                // On failure the temp file is deleted and the chooser goes ahead without the
                // camera entry.
                Log.w("WebViewActivity", "prepare capture intent failed", e);
                webviewActivity.deleteTempFile();
            }
            // The permission check runs even when capture setup failed. Without CAMERA, the intent
            // waits in pendingFileIntent while permission is requested.
            if (ContextCompat.checkSelfPermission(webviewActivity, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                webviewActivity.pendingFileIntent = intent;
                webviewActivity.permissionLauncher.launch("android.permission.CAMERA");
                // Returning true means the WebView keeps waiting on filePathCallback until the
                // pending intent is launched later.
                return true;
            }
        }
        intent.getClass();
        // Returning true promises the WebView that filePathCallback will be invoked.
        webviewActivity.launchFileChooser(intent);
        return true;
    }

    /**
     * The cast to T is erased at run time, so the original throwable is thrown as is; the
     * RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
