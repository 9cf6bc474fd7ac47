/*
 * Displays an image through three matrices. fitMatrix fits the drawable into the view, zoomMatrix
 * collects the user's pinches and drags in view coordinates, and shownMatrix, their product, is
 * what the view draws with. Touch events go to a ScaleGestureDetector for pinches and to a
 * one-finger pan. Both change zoomMatrix and then call showMatrix(), which pulls the image back
 * into place. A new drawable or a new view size resets the zoom.
 */
package gmin.app.lib.modcsappcommon;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its image fitted and centred, zooms it with two fingers (from 1x up to
 * the maximum zoom) and moves a zoomed image with one finger.
 */
public class ZoomImageViewCL extends ImageView {

    /**
     * Image-to-view fit, rebuilt only by resetZoom(). zoomMatrix is applied after it, and
     * shownMatrix is a scratch result reused on each update.
     */
    private final Matrix fitMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix shownMatrix = new Matrix();
    private float maxZoom = 3f;
    private float zoom = 1f;
    private float lastX;
    private float lastY;
    private ScaleGestureDetector scaleDetector;

    public ZoomImageViewCL(Context context) {
        super(context);
        init(context);
    }

    public ZoomImageViewCL(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newZoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                // The factor comes from the clamped zoom, so zoomMatrix's scale always matches
                // zoom. Example: at zoom 2.5 with a gesture factor of 1.6, the result 4 is clamped
                // to 3 and the matrix is scaled by 1.2. Scaling about the focus point keeps the
                // spot between the fingers still.
                float factor = newZoom / zoom;
                zoom = newZoom;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                showMatrix();
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress() below reflects a pinch that is
        // under way.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning happens only with one finger, outside a pinch and above 1x. At 1x the
                // image already fits, and showMatrix() would centre it anyway.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && zoom > 1f) {
                    zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    showMatrix();
                }
                // The last position is updated on every move, even when not panning, so each drag
                // step uses only the movement since the previous event.
                lastX = event.getX();
                lastY = event.getY();
                break;
            default:
                break;
        }
        // Returning true keeps the view receiving the rest of the gesture.
        return true;
    }

    /** Fits the image into the view, centred, at zoom 1. */
    private void resetZoom() {
        zoom = 1f;
        zoomMatrix.reset();
        Drawable d = getDrawable();
        // Without a drawable, a laid-out size or an intrinsic size, the fit cannot be computed, so
        // only the zoom is cleared.
        if (d == null || getWidth() == 0 || getHeight() == 0
                || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        fitMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        showMatrix();
    }

    /** Keeps the zoomed image over the view (or centred where it is smaller) and shows it. */
    private void showMatrix() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        // The fit is applied first and the zoom after it, so zoom and pan work in view pixels.
        shownMatrix.set(fitMatrix);
        shownMatrix.postConcat(zoomMatrix);
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        shownMatrix.mapRect(r);
        // Example on a view 1000 pixels wide: an image 800 wide at left 50 gets dx 50 and is
        // centred at left 100. One 1500 wide at left 100 gets dx -100, so its left edge meets the
        // view's. One already covering both edges gets 0. dy works the same way vertically.
        float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left
                : r.left > 0 ? -r.left : r.right < getWidth() ? getWidth() - r.right : 0;
        float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top
                : r.top > 0 ? -r.top : r.bottom < getHeight() ? getHeight() - r.bottom : 0;
        // The correction also goes into zoomMatrix, so the next gesture starts from the corrected
        // position. It goes into shownMatrix too, so that matrix need not be rebuilt.
        zoomMatrix.postTranslate(dx, dy);
        shownMatrix.postTranslate(dx, dy);
        setImageMatrix(shownMatrix);
    }
}
