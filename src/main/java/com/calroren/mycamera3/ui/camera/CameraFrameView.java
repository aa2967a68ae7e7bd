/*
 * Draws a translucent white border, a twelfth of the view's shorter side wide, along every edge,
 * and while mShowGrid is set a grid of two horizontal and two vertical lines at thirds of the
 * height and width.
 */
package com.calroren.mycamera3.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

public class CameraFrameView extends View {
    public boolean mShowGrid = true;
    public CameraFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        // E.g. a 1080 by 1920 view gives 1080/12 = 90 px; the side bars span only between the top
        // and bottom bars, so no corner is painted twice.
        int cropHeight = Math.min(w,h)/12;
        Paint paint = new Paint();
        paint.setStrokeWidth(2);
        paint.setColor(android.graphics.Color.argb(64,255,255,255));
        paint.setStyle(android.graphics.Paint.Style.FILL);
        // translucent frame along all four edges of the view
        canvas.drawRect(0, 0, w, cropHeight,paint);
        canvas.drawRect(0, cropHeight, cropHeight, h-cropHeight, paint);
        canvas.drawRect(w-cropHeight, cropHeight, w, h-cropHeight, paint);
        canvas.drawRect(0, h-cropHeight, w, h, paint);

        if(mShowGrid) {
            paint.setStrokeWidth(4);
            paint.setColor(android.graphics.Color.argb(255,128,128,128));

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
            canvas.drawLine(0, h / 3, w, h / 3, paint);
            canvas.drawLine(0, h * 2 / 3, w, h * 2 / 3, paint);
            canvas.drawLine(w / 3, 0, w / 3, h, paint);
            canvas.drawLine(w * 2 / 3, 0, w * 2 / 3, h, paint);
        }
    }

    /**
     * invalidate schedules onDraw, so the grid appears or disappears on the next frame.
     */
    public void setShowGrid(boolean show) {
        mShowGrid = show;
        invalidate();
    }
}
