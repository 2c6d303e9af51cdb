/*
 * Lets a RecyclerView's drawn content be pinch-zoomed and panned. onTouchEvent feeds every event
 * to scaleDetector and turns one-finger moves into offsetX and offsetY while zoomed. clampOffsets
 * keeps those offsets inside the enlarged content, and dispatchDraw applies the offsets and scale
 * to the canvas. onInterceptTouchEvent keeps zoom and multi-pointer gestures away from the
 * children.
 */
package com.lorroza.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.recyclerview.widget.RecyclerView;

import unnamed.CollectionUtils;
import unnamed.ConstructorMarker;
import unnamed.ScaleListener;

public final class ZoomableRecyclerView extends RecyclerView {

    public final float minScale = 1.0f;
    public final float maxScale = 4.0f;
    /**
     * Nothing in this class writes it after this, and each zoom check below treats values up to
     * 1.001 as unzoomed.
     */
    public float scale = minScale;
    public float offsetX;
    public float offsetY;
    public float lastTouchX;
    public float lastTouchY;
    public final ScaleGestureDetector scaleDetector;

    public ZoomableRecyclerView(Context context) {
        this(context, null, 0, 6, null);
    }

    public ZoomableRecyclerView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0, 4, null);
    }

    public ZoomableRecyclerView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this));
    }

    // Bits in defaultsMask select which arguments fall back to their defaults.
    public ZoomableRecyclerView(Context context, AttributeSet attributeSet, int defStyleAttr, int defaultsMask,
            ConstructorMarker marker) {
        // Mask 6 sets both bits, giving a null AttributeSet and defStyleAttr 0. Mask 4 zeroes only
        // defStyleAttr.
        this(context, (defaultsMask & 2) != 0 ? null : attributeSet, (defaultsMask & 4) != 0 ? 0 : defStyleAttr);
    }

    public final void clampOffsets() {
        // At scale 2 on a 1080-pixel-wide view, offsetX is bounded to -1080..0, so the right edge
        // of the content stays at -1080 + 2 * 1080 = 1080.
        float width = (this.scale - 1.0f) * getWidth();
        float height = (this.scale - 1.0f) * getHeight();
        this.offsetX = CollectionUtils.clamp(this.offsetX, -width, 0.0f);
        this.offsetY = CollectionUtils.clamp(this.offsetY, -height, 0.0f);
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        canvas.save();
        // Translating before scaling keeps the offsets in screen pixels: a child x lands at
        // offsetX + scale * x.
        canvas.translate(this.offsetX, this.offsetY);
        float currentScale = this.scale;
        canvas.scale(currentScale, currentScale);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        if (motionEvent.getPointerCount() > 1 || this.scale > 1.001f || this.scaleDetector.isInProgress()) {
            return true;
        }
        return super.onInterceptTouchEvent(motionEvent);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        this.scaleDetector.onTouchEvent(motionEvent);
        int actionMasked = motionEvent.getActionMasked();
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            this.lastTouchX = motionEvent.getX();
            this.lastTouchY = motionEvent.getY();
        } else if (actionMasked != MotionEvent.ACTION_MOVE) {
            // Tracking switches to index 1 when index 0 lifts, and to index 0 otherwise, so the
            // next move delta does not jump.
            if (actionMasked == MotionEvent.ACTION_POINTER_UP) {
                // When a pointer goes up, continue tracking from the remaining one.
                int remainingIndex = motionEvent.getActionIndex() == 0 ? 1 : 0;
                if (remainingIndex < motionEvent.getPointerCount()) {
                    this.lastTouchX = motionEvent.getX(remainingIndex);
                    this.lastTouchY = motionEvent.getY(remainingIndex);
                }
            }
        } else {
            if (!this.scaleDetector.isInProgress() && this.scale > 1.001f) {
                this.offsetX += motionEvent.getX() - this.lastTouchX;
                this.offsetY += motionEvent.getY() - this.lastTouchY;
                clampOffsets();
                invalidate();
            }
            // This is updated even when not panning, so the first pan after a pinch starts from
            // here.
            this.lastTouchX = motionEvent.getX();
            this.lastTouchY = motionEvent.getY();
        }
        if (this.scaleDetector.isInProgress()) {
            return true;
        }
        // While zoomed, events are consumed so RecyclerView does not also scroll.
        if (this.scale > 1.001f) {
            return true;
        }
        return super.onTouchEvent(motionEvent);
    }
}
