/*
 * Runs one of several small UI and I/O tasks chosen by kind, reading target and argument as the
 * types that kind needs. Kind 0 runs a runnable, then releases a holder. Kind 1 turns a decoded
 * barcode frame into a scan result intent and finishes the camera. Kind 2 opens a PDF, publishes
 * the renderer to a FilePreviewActivity under its pdfLock and posts the outcome to its handler.
 * Kinds 3 to 5 hand off to LongchenApi, FontHolder and ScanApi. Kind 6 and any other kind update a
 * WebViewActivity's loading screen, and the latter also loads its H5 page.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.ResultMetadataType;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.lorroza.app.bridge.modules.LongchenApi;
import com.lorroza.app.bridge.modules.ScanApi;
import com.lorroza.app.ui.FilePreviewActivity;
import com.lorroza.app.ui.WebViewActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import wendu.dsbridge.CompletionHandler;
import wendu.dsbridge.DWebView;

public final class ActionRunnable implements Runnable {
    /**
     * The meaning and type of target and argument depend on kind, and a mismatched pair fails with
     * ClassCastException in run.
     */
    public final Object argument;
    public final int kind;
    public final Object target;

    public ActionRunnable(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // This stays null unless kind 1 saves the preview image.
        String imagePath = null;
        switch (this.kind) {
            case 0:
                ResourceHolder resourceHolder = (ResourceHolder) this.target;
                Runnable runnable = (Runnable) this.argument;
                // The finally block releases the holder whether the runnable returns or throws.
                try {
                    runnable.run();
                    return;
                } finally {
                    resourceHolder.release();
                }
            case 1:
                ScanContext scanContext = (ScanContext) this.target;
                ScanFrameResult scanFrameResult = (ScanFrameResult) this.argument;
                ScanResult scanResult = scanFrameResult.result;
                CaptureActivity captureActivity = scanContext.camera.activity;
                PreviewFrame previewFrame = scanFrameResult.preview;
                if (scanContext.camera.saveImage) {
                    LuminanceData luminanceData = previewFrame.data;
                    int rotation = previewFrame.rotation;
                    int width = luminanceData.width;
                    int height = luminanceData.height;
                    Rect rect = new Rect(0, 0, width, height);
                    YuvImage yuvImage = new YuvImage(luminanceData.data, previewFrame.format, width, height, null);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // The whole frame is encoded to JPEG at quality 90, then decoded back at half
                    // width and height, so a 1920x1080 frame becomes a 960x540 bitmap.
                    yuvImage.compressToJpeg(rect, 90, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
                    // A nonzero rotation, such as 90, is applied as a rotated copy. At 0 the
                    // decoded bitmap is saved as is.
                    if (rotation != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                    }
                    try {
                        // The temp file goes in the activity's cache directory with a generated
                        // name starting with barcodeimage and ending in .jpg. The second compress
                        // writes JPEG at quality 100.
                        File tempFile = File.createTempFile("barcodeimage", ".jpg", captureActivity.getCacheDir());
                        FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                        fileOutputStream.close();
                        imagePath = tempFile.getAbsolutePath();
                    } catch (IOException e) {
                        // On failure only a warning is logged and imagePath stays null, so the
                        // result is still returned, just without SCAN_RESULT_IMAGE_PATH.
                        Log.w("CameraDelegate", "Unable to create temporary file and store bitmap! " + e);
                    }
                }
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                intent.putExtra("SCAN_RESULT", scanResult.text);
                intent.putExtra("SCAN_RESULT_FORMAT", scanResult.format.toString());
                byte[] rawBytes = scanResult.rawBytes;
                if (rawBytes != null && rawBytes.length > 0) {
                    intent.putExtra("SCAN_RESULT_BYTES", rawBytes);
                }
                Map<ResultMetadataType, ?> mapMetadata = scanResult.metadata;
                // Each metadata extra is added only when its key is present.
                if (mapMetadata != null) {
                    ResultMetadataType resultMetadataType = ResultMetadataType.UPC_EAN_EXTENSION;
                    if (mapMetadata.containsKey(resultMetadataType)) {
                        intent.putExtra("SCAN_RESULT_UPC_EAN_EXTENSION", mapMetadata.get(resultMetadataType).toString());
                    }
                    // ORIENTATION is read as any Number and stored as an int, so a value such as
                    // 90.0 arrives as 90.
                    Number number = (Number) mapMetadata.get(ResultMetadataType.ORIENTATION);
                    if (number != null) {
                        intent.putExtra("SCAN_RESULT_ORIENTATION", number.intValue());
                    }
                    String errorCorrectionLevel = (String) mapMetadata.get(ResultMetadataType.ERROR_CORRECTION_LEVEL);
                    if (errorCorrectionLevel != null) {
                        intent.putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", errorCorrectionLevel);
                    }
                    Iterable iterable = (Iterable) mapMetadata.get(ResultMetadataType.BYTE_SEGMENTS);
                    if (iterable != null) {
                        // Segments are numbered in iteration order from 0, so two segments become
                        // SCAN_RESULT_BYTE_SEGMENTS_0 and SCAN_RESULT_BYTE_SEGMENTS_1.
                        int segmentIndex = 0;
                        for (byte[] segment : (Iterable<byte[]>) iterable) {
                            intent.putExtra("SCAN_RESULT_BYTE_SEGMENTS_" + segmentIndex, segment);
                            segmentIndex++;
                        }
                    }
                }
                if (imagePath != null) {
                    intent.putExtra("SCAN_RESULT_IMAGE_PATH", imagePath);
                }
                captureActivity.setResult(Activity.RESULT_OK, intent);
                scanContext.camera.finish();
                return;
            case 2:
                File file = (File) this.target;
                FilePreviewActivity filePreviewActivity = (FilePreviewActivity) this.argument;
                try {
                    // A missing or zero-length file is rejected before opening. The exception
                    // lands in the catch below, which posts the failure action.
                    if (!file.exists() || file.length() == 0) {
                        throw new IllegalStateException("文件不存在或为空: " + file.getAbsolutePath());
                    }
                    // The file is opened read-only, and an IOException from open also reaches the
                    // catch below.
                    ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                    PdfRenderer pdfRenderer;
                    try {
                        pdfRenderer = new PdfRenderer(fileDescriptor);
                    } catch (Throwable e) {
                        // The renderer owns the descriptor only once it is built.
                        fileDescriptor.close();
                        throw e;
                    }
                    int pageCount;
                    // Descriptor, renderer and page count are published together under pdfLock, so
                    // code that locks the same object sees all three set at once.
                    synchronized (filePreviewActivity.pdfLock) {
                        filePreviewActivity.descriptor = fileDescriptor;
                        filePreviewActivity.renderer = pdfRenderer;
                        // pageCount is also kept in a local, so the check below does not need the
                        // lock.
                        pageCount = filePreviewActivity.pageCount = pdfRenderer.getPageCount();
                    }
                    // A document with zero pages counts as a failure and posts kind 3 instead of
                    // kind 2.
                    if (pageCount <= 0) {
                        throw new IllegalStateException("PDF 无可渲染页面");
                    }
                    // Success posts PdfPostAction kind 2 to the activity's handler, and each
                    // caught exception posts kind 3.
                    filePreviewActivity.handler.post(new PdfPostAction(filePreviewActivity, 2));
                    return;
                } catch (Exception e) {
                    Log.e("FilePreviewActivity", "open pdf error", e);
                    filePreviewActivity.handler.post(new PdfPostAction(filePreviewActivity, 3));
                    return;
                }
            case 3:
                // Kinds 3 to 5 only forward target and argument to methods on those types.
                LongchenApi.dispatchOfflineUpload((LongchenApi) this.target, (CompletionHandler) this.argument);
                return;
            case 4:
                ((FontHolder) this.target).apply((Typeface) this.argument);
                return;
            case 5:
                ScanApi.startScan((ScanApi) this.target, (CompletionHandler) this.argument);
                return;
            case 6:
                WebViewActivity webViewActivity = (WebViewActivity) this.target;
                String stage = (String) this.argument;
                // Stages matching "download" or "activate" under CheckUtil.areEqual get their own
                // text. Any other stage shows the update-check text.
                String statusText = CheckUtil.areEqual(stage, "download") ? "正在下载新版本…" : CheckUtil.areEqual(stage, "activate") ? "正在切换版本…" : "正在检查更新…";
                ActivityWebviewBinding activityWebviewBinding = webViewActivity.binding;
                // If binding is unset, CheckUtil.throwUninitialized gets the field name, and the
                // throw null after it stops run from going on should that call return.
                if (activityWebviewBinding == null) {
                    CheckUtil.throwUninitialized("binding");
                    throw null;
                }
                ((TextView) activityWebviewBinding.loadingText).setText(statusText);
                return;
            // Any kind other than 0 to 6 lands here and treats target as a WebViewActivity and
            // argument as an UpdateResult.
            default:
                WebViewActivity webViewActivity2 = (WebViewActivity) this.target;
                UpdateResult updateResult = (UpdateResult) this.argument;
                // Only H5Updated, OfflineDisabled and UpdateFailed are logged. Any other result,
                // or null, skips straight to loading.
                if (updateResult instanceof H5Updated) {
                    Log.i("WebViewActivity", "H5 updated to " + ((H5Updated) updateResult).version + " before first load");
                } else if (updateResult instanceof OfflineDisabled) {
                    Log.w("WebViewActivity", "disableOffline: " + ((OfflineDisabled) updateResult).reason + ", load remote H5");
                } else if (updateResult instanceof UpdateFailed) {
                    Log.w("WebViewActivity", "H5 update check failed, load current package: ".concat(((UpdateFailed) updateResult).message));
                }
                ActivityWebviewBinding activityWebviewBinding2 = webViewActivity2.binding;
                if (activityWebviewBinding2 == null) {
                    CheckUtil.throwUninitialized("binding");
                    throw null;
                }
                ((LinearLayout) activityWebviewBinding2.loadingOverlay).setVisibility(View.GONE);
                // isLocalMode picks LOCAL_URL; otherwise remoteUrl is used.
                String remoteUrl = AppFlags.isLocalMode(webViewActivity2) ? AppFlags.LOCAL_URL : AppFlags.remoteUrl;
                // lastUrl is what gets loaded below, so after this case it and h5EntryUrl hold the
                // same URL.
                webViewActivity2.lastUrl = remoteUrl;
                ClientErrorReporter.h5EntryUrl = remoteUrl;
                Log.i("WebViewActivity", "Loading H5 url: " + webViewActivity2.lastUrl + ", local=" + AppFlags.isLocalMode(webViewActivity2) + ", active=" + H5PackageManager.getActiveVersion(webViewActivity2) + ", updateBase=" + AppFlags.H5_UPDATE_BASE);
                DWebView dWebView = webViewActivity2.webView;
                // The same uninitialized check as for binding is applied to webView before
                // loadUrl.
                if (dWebView == null) {
                    CheckUtil.throwUninitialized("webView");
                    throw null;
                }
                dWebView.loadUrl(webViewActivity2.lastUrl);
                return;
        }
    }
}
