package com.calroren.mycamera3.ui.camera.bubblelevel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceView;

import app.camera.preview.level.SensorAxis;

/**
 * A bubble level over the camera preview: a ring, and a bubble that moves to the high side, by
 * pitch and roll while the device lies flat, sideways by balance while it stands on an edge.
 */
public class LevelView extends SurfaceView {
    public Activity activity;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Where the last reading puts the bubble, in pixels from the centre. */
    public float bubbleX;
    public float bubbleY;

    public LevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void onOrientationChanged(SensorAxis axis, float pitch, float roll, float balance) {
        if (getVisibility() != VISIBLE || activity == null) {
            // Hidden or not yet attached: the reading is dropped and the bubble position keeps its
            // last value.
            return;
        }
        float density = activity.getResources().getDisplayMetrics().density;
        float radius = 40 * density;
        float dx = axis == SensorAxis.FLAT ? roll : balance;
        float dy = axis == SensorAxis.FLAT ? -pitch : 0;
        // 45 degrees or more puts the bubble on the ring
        bubbleX = Math.max(-45, Math.min(45, dx)) * radius / 45;
        // With radius 40 dp at density 2 (80 px), a roll of 22.5 puts the bubble 40 px right. A
        // positive pitch moves it up.
        bubbleY = Math.max(-45, Math.min(45, dy)) * radius / 45;
        Canvas canvas = getHolder().lockCanvas();
        // lockCanvas gives null while the surface is not ready; that frame is skipped.
        if (canvas == null) {
            return;
        }
        // Clears the previous frame before drawing.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GREEN);
        canvas.drawCircle(cx + bubbleX, cy + bubbleY, 8 * density, paint);
        getHolder().unlockCanvasAndPost(canvas);
    }
}
