/*
 * Lets web script pick images from the gallery or the camera and returns them as base64 JPEG data
 * URLs. pick runs on the UI thread, stores the caller's handler in pendingHandler, and starts
 * either the camera path (permission check, temp file, capture) or the gallery path. The result
 * callbacks registered in init pass the chosen URIs to encodeAndComplete. A worker thread then
 * downsamples, scales, applies EXIF rotation and compresses each image, and posts the JSON back to
 * the UI thread. Only one pick can be in flight, because every completion path takes and clears
 * the single pendingHandler slot.
 */
package com.lorroza.app.bridge.modules

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import unnamed.BaseActivity
import unnamed.ContractType
import unnamed.ImageOnly
import unnamed.MultipleVisualContract
import unnamed.ResultLauncher
import unnamed.VisualMediaRequest
import wendu.dsbridge.CompletionHandler

/**
 * 图片桥接模块：从相册或相机选择图片。
 *
 * 相册用 PickVisualMedia（系统 Photo Picker）；相机需要 CAMERA 权限。
 *
 * - 结果直接通过 CompletionHandler 返回
 * - 图片在子线程编码
 * - 相机临时文件在编码完成后清理
 * - pendingHandler == null 表示当前没有进行中的选择
 *
 * 响应格式：
 * 成功：{ code: "SUCCESS", data: { images: [{ dataUrl: "data:image/jpeg;base64,..." }] } }
 * 错误：{ code: "E_XXX", message: "..." }
 */
class ImageApi(private val activity: BaseActivity) {

    companion object {
        private const val TAG = "ImageApi"
        /**
         * Longest side, in pixels, of the encoded image; twice this value bounds the power-of-two
         * subsampling done before exact scaling.
         */
        private const val MAX_DIMENSION = 1280
        private const val JPEG_QUALITY = 70
        /**
         * Limit given to the multi-select contract; the caller's maxCount only decides between
         * single and multiple picking.
         */
        private const val MAX_PICK_COUNT = 3
    }

    /**
     * Handler of the pick in progress; whichever path completes takes it and sets it to null, so
     * each stored handler completes at most once.
     */
    private var pendingHandler: CompletionHandler<JSONObject>? = null
    /**
     * URI and file of the pending capture, set by launchCamera and cleared once the capture result
     * is handled or launching fails.
     */
    private var cameraOutputUri: Uri? = null
    private var cameraOutputFile: File? = null
    private lateinit var cameraPermissionLauncher: ResultLauncher
    private lateinit var takePictureLauncher: ResultLauncher
    private lateinit var pickSingleLauncher: ResultLauncher
    private lateinit var pickMultipleLauncher: ResultLauncher

    /**
     * Each launcher's callback routes back into the shared pendingHandler; all four lateinit
     * launchers are assigned here, before any pick can use them.
     */
    init {
        // 在构造时注册所有 Activity Result 回调
        cameraPermissionLauncher = activity.registerForResult({ granted ->
            if (granted as Boolean) {
                launchCamera()
            } else {
                completeError("E_PERMISSION_DENIED", "相机权限被拒绝")
            }
        }, ContractType(4))
        takePictureLauncher = activity.registerForResult({ success ->
            val uri = cameraOutputUri
            val file = cameraOutputFile
            // A capture counts only if the contract reports true and a target URI is still
            // recorded; otherwise the temp file is removed and the caller is told it was
            // cancelled.
            if (success as Boolean && uri != null) {
                // The temp file is deleted only after encoding, because encoding reads it through
                // the URI. It is detached first, so a capture started meanwhile keeps its own.
                cameraOutputUri = null
                cameraOutputFile = null
                encodeAndComplete(listOf(uri)) {
                    file?.delete()
                }
            } else {
                cleanupCameraTemp()
                completeError("E_USER_CANCEL", "用户取消拍照")
            }
        }, ContractType(3))
        pickSingleLauncher = activity.registerForResult({ uri ->
            if (uri == null) {
                completeError("E_USER_CANCEL", "用户取消选择")
            } else {
                encodeAndComplete(listOf(uri as Uri))
            }
        }, ContractType(2))
        // A null or empty multi-picker result is treated as a cancel; otherwise all URIs are
        // encoded together into one response.
        pickMultipleLauncher = activity.registerForResult({ result ->
            val uris = result as List<Uri>?
            if (uris == null || uris.isEmpty()) {
                completeError("E_USER_CANCEL", "用户取消选择")
            } else {
                encodeAndComplete(uris)
            }
        }, MultipleVisualContract(MAX_PICK_COUNT))
    }

    /**
     * 原生 API：选择图片。
     * @param args JSONObject，支持 { source: "camera"|"album", maxCount: number }
     */
    @JavascriptInterface
    fun pick(args: Any?, handler: CompletionHandler<JSONObject>) {
        // Accepts a JSONObject or any value whose string form is JSON; null becomes an empty
        // object so the defaults apply, while a non-JSON string throws before any handler is
        // stored.
        val jsonArgs = if (args is JSONObject) args else JSONObject(args?.toString() ?: "{}")
        val source = jsonArgs.optString("source", "album")
        // A maxCount below 1, such as 0 or -5, is raised to 1, which selects the single picker.
        val maxCount = jsonArgs.optInt("maxCount", 1).coerceAtLeast(1)
        Log.i(TAG, "image.pick called, source=$source, maxCount=$maxCount")

        // pendingHandler and the launchers are touched only on the UI thread; a second pick while
        // one is pending gets E_INTERNAL, and the first pick keeps its handler.
        activity.runOnUiThread {
            if (pendingHandler != null) {
                handler.complete(error("E_INTERNAL", "图片选择进行中"))
                return@runOnUiThread
            }
            pendingHandler = handler

            if (source == "camera") {
                startCamera()
            } else {
                startAlbum(maxCount)
            }
        }
    }

    // ── Camera flow ─────────────────────────────────────────────────

    private fun startCamera() {
        // Skips the prompt when CAMERA is already granted; otherwise the permission callback
        // either launches the camera or reports E_PERMISSION_DENIED.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            launchCamera()
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun launchCamera() {
        try {
            // The photo goes to a fresh temp file in the cache dir, exposed through the
            // packageName + ".fileprovider" authority so the camera app can write to it.
            val photoFile = File.createTempFile("capture_", ".jpg", activity.cacheDir)
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", photoFile)
            cameraOutputUri = uri
            cameraOutputFile = photoFile
            takePictureLauncher.launch(uri)
        } catch (e: Exception) {
            cleanupCameraTemp()
            completeError("E_INTERNAL", e.message ?: "无法打开相机")
        }
    }

    // ── Album flow ──────────────────────────────────────────────────

    private fun startAlbum(maxCount: Int) {
        try {
            val request = VisualMediaRequest().apply { mediaType = ImageOnly.INSTANCE }
            if (maxCount <= 1) {
                pickSingleLauncher.launch(request)
            } else {
                pickMultipleLauncher.launch(request)
            }
        } catch (e: Exception) {
            completeError("E_INTERNAL", e.message ?: "无法打开相册")
        }
    }

    // ── Encoding flow ───────────────────────────────────────────────

    private fun encodeAndComplete(uris: List<Uri>, onDone: (() -> Unit)? = null) {
        // The handler is taken before encoding starts, so a new pick can begin while this one
        // encodes; with no pending handler, only the cleanup runs.
        val handler = pendingHandler
        pendingHandler = null

        if (handler == null) {
            onDone?.invoke()
            return
        }

        // URIs that fail to decode are skipped, so the result can hold fewer images than URIs; it
        // is an error only when none survive.
        Thread {
            try {
                val images = JSONArray()
                for (uri in uris) {
                    val dataUrl = uriToDataUrl(uri)
                    if (dataUrl != null) {
                        images.put(JSONObject().put("dataUrl", dataUrl))
                    }
                }
                val result = if (images.length() > 0) {
                    success(JSONObject().put("images", images))
                } else {
                    error("E_INTERNAL", "图片处理失败")
                }

                activity.runOnUiThread {
                    handler.complete(result)
                }
            } catch (e: Exception) {
                // 编码异常：通知 JS 失败
                Log.e(TAG, "encode image error", e)
                activity.runOnUiThread {
                    handler.complete(error("E_INTERNAL", e.message ?: "图片处理失败"))
                }
            } finally {
                // Runs on the worker thread on both the success and exception paths, after the
                // result has been handed to runOnUiThread.
                onDone?.invoke()
            }
        }.start()
    }

    /**
     * Opens the stream three times: once for bounds, once to decode and once for EXIF. Returns
     * null when the size can't be read or decoding yields nothing.
     */
    private fun uriToDataUrl(uri: Uri): String? {
        val resolver = activity.contentResolver
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }

        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null

        // Doubles the sample size until both sides fit in 2 × MAX_DIMENSION; for 5000×3000, scale
        // 2 gives 2500×1500, which fits, so decoding uses inSampleSize 2.
        var scale = 1
        while (opts.outWidth / scale > MAX_DIMENSION * 2 ||
            opts.outHeight / scale > MAX_DIMENSION * 2
        ) {
            scale *= 2
        }

        val decodeOpts = BitmapFactory.Options().apply { inSampleSize = scale }
        val sampled = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, decodeOpts)
        } ?: return null

        // scaleDown then brings 2500×1500 to 1280×768, and rotation is applied last, to the
        // smaller bitmap.
        val scaled = scaleDown(sampled)
        val rotated = applyExifRotation(uri, scaled)

        val out = ByteArrayOutputStream()
        rotated.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        rotated.recycle()

        // NO_WRAP keeps the base64 on one line, so the data URL has no embedded newlines.
        val base64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        return "data:image/jpeg;base64,$base64"
    }

    private fun scaleDown(bitmap: Bitmap): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val maxDim = maxOf(w, h)
        // Both sides scale by the same ratio and are truncated to whole pixels; for example,
        // 2000×1001 with ratio 0.64 becomes 1280×640.
        if (maxDim <= MAX_DIMENSION) return bitmap

        val ratio = MAX_DIMENSION.toFloat() / maxDim
        val newW = (w * ratio).toInt()
        val newH = (h * ratio).toInt()
        val scaled = Bitmap.createScaledBitmap(bitmap, newW, newH, true)
        // createScaledBitmap can return its input, so the source is recycled only when a new
        // bitmap was made.
        if (scaled != bitmap) bitmap.recycle()
        return scaled
    }

    private fun applyExifRotation(uri: Uri, bitmap: Bitmap): Bitmap {
        return try {
            val rotation = activity.contentResolver.openInputStream(uri)?.use { input ->
                val exif = ExifInterface(input)
                // EXIF orientations 3, 6 and 8 are the pure rotations; a missing tag defaults to
                // 1, and mirrored orientations fall to 0, leaving the bitmap unrotated.
                when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
                    3 -> 180f
                    6 -> 90f
                    8 -> 270f
                    else -> 0f
                }
            } ?: 0f
            if (rotation == 0f) return bitmap

            val matrix = Matrix().apply { postRotate(rotation) }
            val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            if (rotated != bitmap) bitmap.recycle()
            rotated
        } catch (e: Exception) {
            // An unreadable EXIF block is not fatal; the unrotated bitmap is kept.
            Log.w(TAG, "read exif failed", e)
            bitmap
        }
    }

    // ── Cleanup ─────────────────────────────────────────────────────

    private fun cleanupCameraTemp() {
        // Both fields are cleared even when no file was recorded, so the next capture starts with
        // no leftover state.
        cameraOutputFile?.let { if (it.exists()) it.delete() }
        cameraOutputFile = null
        cameraOutputUri = null
    }

    // ── Helpers ─────────────────────────────────────────────────────

    private fun completeError(code: String, message: String) {
        // With no pending handler, as for a callback arriving after completion, the error is
        // dropped.
        val handler = pendingHandler
        pendingHandler = null
        handler?.complete(error(code, message))
    }

    /**
     * Builds the same code/data/message shape as BridgeResult, but directly as a JSONObject for
     * the handler.
     */
    private fun success(data: JSONObject): JSONObject =
        JSONObject().put("code", "SUCCESS").put("data", data)

    private fun error(code: String, message: String): JSONObject =
        JSONObject().put("code", code).put("message", message)
}
