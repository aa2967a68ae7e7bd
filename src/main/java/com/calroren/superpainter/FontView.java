/*
 * A preview swatch that paints the sample text "Ab" centred on light grey, using the public
 * colour, font family, style and underline fields, which are read afresh on every draw.
 */
package com.calroren.superpainter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class FontView extends View {

    public int fontColor = Color.BLUE;
    public String fontFamily = "sans-serif";
    public int fontStyle = Typeface.NORMAL;
    public boolean underlined = false;

    public FontView(Context context, AttributeSet attrs) {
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
        paint.setTypeface(Typeface.create(fontFamily, fontStyle));
        paint.setUnderlineText(underlined);

        paint.setColor(fontColor);
        paint.setTextAlign(Paint.Align.CENTER);

        // Text size is two thirds of the view height, with integer division done first: a
        // 100-pixel-tall view gives 200 / 3 = 66.
        paint.setTextSize((getHeight()*2/3));
        paint.setStyle(Paint.Style.FILL);

        // Baseline that centers the text vertically
        int yPos = (int) (getHeight() - paint.descent() - paint.ascent()) / 2 ;

        // With centre alignment the x coordinate marks the middle of the text, so half the width
        // centres it horizontally.
        canvas.drawText("Ab", getWidth()/2, yPos, paint);
    }
}
