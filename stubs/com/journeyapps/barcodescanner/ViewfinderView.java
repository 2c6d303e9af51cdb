// Stand-in for the barcode scanner library (com.journeyapps.barcodescanner): the camera is a device; written from its callers.
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import unnamed.CameraEventDispatcher;
import unnamed.CameraPreviewView;
import unnamed.FrameSize;

/**
 * Stand-in for the scanner library's ViewfinderView: dims the preview outside its framing
 * rectangle. i is the preview it follows; j (framing rectangle) and k (frame size) are set by a
 * kind 2 CameraEventDispatcher when the preview starts.
 */
public class ViewfinderView extends View {
    public CameraPreviewView i;
    public Rect j;
    public FrameSize k;
    private final Paint mask = new Paint();

    public ViewfinderView(Context context) {
        super(context);
        mask.setColor(0x60000000);
    }

    public void setCameraPreview(BarcodeView view) {
        i = view;
        view.j.add(new CameraEventDispatcher(2, this));
    }

    /**
     * Only the dimming mask is drawn. The library's ViewfinderView also draws a laser line and
     * possible result points inside the framing rectangle.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (j == null) {
            return;
        }
        canvas.drawRect(0, 0, getWidth(), j.top, mask);
        canvas.drawRect(0, j.top, j.left, j.bottom, mask);
        canvas.drawRect(j.right, j.top, getWidth(), j.bottom, mask);
        canvas.drawRect(0, j.bottom, getWidth(), getHeight(), mask);
    }
}
