// Stand-in for the barcode scanner library (com.journeyapps.barcodescanner): the camera is a device; written from its callers.
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import unnamed.CameraEventDispatcher;
import unnamed.CameraPreviewView;
import unnamed.FrameSize;
import unnamed.ListCallback;
import unnamed.LuminanceData;
import unnamed.PreviewFrame;
import unnamed.ScanFrameResult;
import unnamed.ScanResult;

/**
 * Stand-in for the scanner library's BarcodeView. The camera is a device and is not rebuilt:
 * opening it reads the image file named by the System property "mom.scan.image" as its preview
 * frame (NV21, as a camera delivers it), and zxing core decodes that frame.
 */
public class BarcodeView extends View implements CameraPreviewView {
    /** The state listeners (CameraEventDispatcher); events reach them through a kind 0 dispatcher. */
    public final ArrayList j = new ArrayList();
    private final CameraEventDispatcher stateListener = new CameraEventDispatcher(0, this);
    private ListCallback callback;
    private PreviewFrame frame;

    public BarcodeView(Context context) {
        super(context);
    }

    /** The next barcode found goes to callback, once. */
    public void decodeSingle(ListCallback callback) {
        this.callback = callback;
        decode();
    }

    /** Opens the camera; an unreadable frame image is a camera error. The preview starts after layout. */
    public void resume() {
        // The library's BarcodeView opens the device camera here. This stub takes its only frame
        // from the image file, and an unreadable file goes to the listeners as a camera error.
        String path = System.getProperty("mom.scan.image", "");
        Bitmap bitmap;
        try (InputStream in = new FileInputStream(path)) {
            bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("not an image: " + path);
            }
        } catch (IOException e) {
            stateListener.onCameraError(e);
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // NV21: the luminance plane, then the chroma plane at neutral grey.
        byte[] nv21 = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        for (int p = 0; p < pixels.length; p++) {
            int c = pixels[p];
            nv21[p] = (byte) ((((c >> 16) & 255) + 2 * ((c >> 8) & 255) + (c & 255)) / 4);
        }
        frame = new PreviewFrame(new LuminanceData(nv21, width, height), 0, ImageFormat.NV21);
        post(() -> {
            if (frame != null) {
                stateListener.onPreviewStarted();
                decode();
            }
        });
    }

    /** Closes the camera. */
    public void pause() {
        if (frame != null) {
            frame = null;
            stateListener.onCameraClosed();
        }
    }

    public boolean isCameraClosed() {
        return frame == null;
    }

    private void decode() {
        if (callback == null || frame == null) {
            return;
        }
        LuminanceData data = frame.data;
        try {
            // Only this one frame is tried, when decodeSingle is called or the preview starts; the
            // library's BarcodeView instead keeps decoding new camera frames on a worker thread
            // until one holds a barcode.
            ScanResult result = new ScanResult(new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data.data, data.width, data.height, 0, 0, data.width, data.height, false)))));
            ListCallback found = callback;
            callback = null;
            found.onResultReceived(new ScanFrameResult(result, frame));
        } catch (NotFoundException e) {
            // No barcode in this frame: the preview stays until the user leaves.
        }
    }

    /** A centred square of three quarters of the shorter side; null before layout. */
    @Override
    public Rect getFramingRect() {
        int side = Math.min(getWidth(), getHeight()) * 3 / 4;
        if (side == 0) {
            return null;
        }
        int left = (getWidth() - side) / 2;
        int top = (getHeight() - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    @Override
    public FrameSize getPreviewSize() {
        return frame == null ? null : new FrameSize(frame.data.width, frame.data.height);
    }
}
