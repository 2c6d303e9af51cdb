/*
 * Applies each pinch step to a ZoomableRecyclerView's scale and offsets, then asks the view to
 * redraw.
 */
package unnamed;

import android.view.ScaleGestureDetector;

import com.lorroza.app.ui.widget.ZoomableRecyclerView;

/**
 * Pinch zoom of a ZoomableRecyclerView: scale kept within [minScale, maxScale] (1..4), the focus point
 * stays in place, then the offsets are clamped.
 */
public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final ZoomableRecyclerView view;

    public ScaleListener(ZoomableRecyclerView zoomableRecyclerView) {
        this.view = zoomableRecyclerView;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        ZoomableRecyclerView v = this.view;
        float newScale = CollectionUtils.clamp(v.scale * detector.getScaleFactor(), v.minScale, v.maxScale);
        // factor is the step actually applied after clamping, so at a zoom limit it is 1 and the
        // offsets stay put.
        float factor = newScale / v.scale;
        // Keeps the content under the focus fixed: focus 100, offset 0 and factor 2 give 100 -
        // (100 - 0) * 2 = -100.
        v.offsetX = detector.getFocusX() - (detector.getFocusX() - v.offsetX) * factor;
        v.offsetY = detector.getFocusY() - (detector.getFocusY() - v.offsetY) * factor;
        v.scale = newScale;
        // Runs only after scale is updated, so the offsets are checked against the new zoom.
        v.clampOffsets();
        v.invalidate();
        return true;
    }
}
