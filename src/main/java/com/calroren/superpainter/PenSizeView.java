/*
 * A preview swatch that shows the pen as a horizontal line in penColor, strokeWidth pixels thick,
 * on light grey; both public fields are read on each draw.
 */
package com.calroren.superpainter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PenSizeView extends View {
    public int strokeWidth = 8;
    public int penColor = Color.BLUE;

    public PenSizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        canvas.drawColor( Color.LTGRAY);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(penColor);
        paint.setStrokeWidth(strokeWidth);
        // Inset by a tenth of the width on each side: a 200-pixel-wide view draws from x 20 to
        // 180.
        canvas.drawLine(getWidth()/10,getHeight()/2,getWidth()-getWidth()/10,getHeight()/2,paint);
    }
}
