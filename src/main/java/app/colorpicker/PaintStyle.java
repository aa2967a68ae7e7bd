package app.colorpicker;

import android.graphics.Paint;
import android.graphics.PointF;

/**
 * Shape style: paint plus bounds and centre.
 */
public class PaintStyle {

    public Paint paint;
    public boolean visible = true;
    public boolean enabled = false;
    public float centerX;
    public float left;
    public float top;
    public float right;
    public float bottom;
    public float centerY;

    public PaintStyle() {
        new PointF();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * The copy keeps bounds and centre; the paint, visible and enabled are reset to
     * defaults.
     */
    public PaintStyle copy()
    {
        PaintStyle paintStyle = new PaintStyle();
        paintStyle.left = left;
        paintStyle.top = top;
        paintStyle.right = right;
        paintStyle.bottom = bottom;
        paintStyle.centerX = centerX;
        paintStyle.centerY = centerY;
        return paintStyle;
    }
}
