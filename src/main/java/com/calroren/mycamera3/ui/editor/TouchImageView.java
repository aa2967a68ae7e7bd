package com.calroren.mycamera3.ui.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view with pinch zoom and pan. The zoom is in view pixels per image pixel, and the
 * scroll is the image point shown at the centre of the view.
 */
public class TouchImageView extends AppCompatImageView {
    /**
     * Zoom and scroll handed over before layout; they are applied once the view has its size.
     */
    public boolean applyPendingZoom = false;
    public PointF pendingScroll;
    public float pendingZoom;

    private float zoom = 0;
    private PointF scroll;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector panDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // the image point under the fingers stays in place
                float fx = detector.getFocusX() - getWidth() / 2f;
                float fy = detector.getFocusY() - getHeight() / 2f;
                float oldZoom = zoom;
                // Zoom is clamped by the first update, so the offset below uses the zoom actually
                // applied.
                zoom *= detector.getScaleFactor();
                update();
                // Going from zoom 1 to 2 with the focus 100 px right of centre moves scroll 50
                // image pixels toward the focus.
                scroll.offset(fx / oldZoom - fx / zoom, fy / oldZoom - fy / zoom);
                update();
                return true;
            }
        });
        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The distances are in view pixels; dividing by zoom turns them into image pixels.
                scroll.offset(distanceX / zoom, distanceY / zoom);
                update();
                return true;
            }
        });
    }

    /**
     * A new image starts fitted to the view.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        zoom = 0;
        scroll = null;
        update();
    }

    public void setAbsZoom(float zoom, PointF scroll) {
        this.zoom = zoom;
        // The given PointF is kept and clamped in place by update.
        this.scroll = scroll;
        update();
    }

    public float getAbsZoom() {
        return zoom;
    }

    public PointF getAbsScroll() {
        // A copy, so callers cannot move the view through it.
        return scroll == null ? null : new PointF(scroll.x, scroll.y);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Applied once; later size changes only refit through update.
        if (applyPendingZoom) {
            applyPendingZoom = false;
            setAbsZoom(pendingZoom, pendingScroll);
        }
        update();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // nothing to move until an image is placed
        if (scroll == null) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        panDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Keeps the zoom between fitting the view and 8 times that, keeps the view covered where the
     * image is larger than it, and sets the image matrix.
     */
    private void update() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int w = d.getIntrinsicWidth();
        int h = d.getIntrinsicHeight();
        float fit = Math.min((float) getWidth() / w, (float) getHeight() / h);
        // A 4000×3000 image in a 1000×1000 view gives a fit of 0.25, so zoom stays within 0.25..2.
        // The starting zoom of 0 becomes the fit.
        zoom = Math.max(fit, Math.min(zoom, fit * 8));
        if (scroll == null) {
            // Set only once the view has a size, which is what onTouchEvent waits for.
            scroll = new PointF(w / 2f, h / 2f);
        }
        scroll.x = clampScroll(scroll.x, w, getWidth() / zoom);
        scroll.y = clampScroll(scroll.y, h, getHeight() / zoom);
        matrix.setScale(zoom, zoom);
        matrix.postTranslate(getWidth() / 2f - scroll.x * zoom, getHeight() / 2f - scroll.y * zoom);
        setImageMatrix(matrix);
    }

    private static float clampScroll(float pos, int size, float visible) {
        if (size <= visible) {
            // An image narrower than the view stays centred on that axis.
            return size / 2f;
        }
        // With an image 1000 wide and 400 visible, scroll stays within 200..800, so no edge of the
        // view is left empty.
        return Math.max(visible / 2f, Math.min(pos, size - visible / 2f));
    }
}
