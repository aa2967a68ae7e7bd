/*
 * Shows a floating, draggable popup for picking a color from a hue ring and a shade bar. The popup
 * inflates a layout, adds a ColorWheelView to it, wires the close button and a drag handler, then
 * shows itself over the anchor. The wheel turns each touch into a color, repaints, and passes the
 * color to the same ColorListener the popup was given. The bar runs from black through the last
 * ring pick to white. Drawing, measuring and hit-testing share static size fields that each new
 * wheel rescales by screen density.
 */
package app.colorpicker;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.calroren.mycamera3.R;

public class ColorPickerPopup extends PopupWindow {

    public ColorListener colorListener;

    public ColorPickerPopup(View anchor, ColorListener listener, int initColor) {
        super(anchor.getContext());
        Context context = anchor.getContext();
        colorListener = listener;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout container = (LinearLayout) inflater.inflate(R.layout.sp_color_picker, null);
        ColorWheelView colorPickerView = new ColorWheelView(context, listener, initColor);

        setContentView(container);
        container.addView(colorPickerView);
        setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(1);
        setWidth(1);

        container.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        int anchorHeight = anchor.getHeight();
        int XOFF = 100;
        // Dragging the container moves the window. downX/downY hold the touch point inside the
        // popup at the press, and each raw screen position minus that point is where the window's
        // top-left goes, so the point stays under the finger.
        container.setOnTouchListener(new View.OnTouchListener() {
            private int offsetX, offsetY, downX, downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = (int) event.getX();
                        downY = (int) event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        offsetX = (int) event.getRawX() - downX;
                        offsetY = (int) event.getRawY() - downY;
                        // A width and height of -1 keep the window's size, so only its position
                        // changes.
                        update(offsetX, offsetY, -1, -1, true);
                        break;
                }
                return true;
            }
        });

        // A drop-down starts at the anchor's bottom edge, and subtracting the anchor's height
        // moves it back to the top edge. For an anchor 300 px tall the y offset is -200, so the
        // popup's corner sits 100 px right of and 100 px below the anchor's top-left.
        showAsDropDown(anchor, XOFF, -anchorHeight + XOFF);
    }

    public interface ColorListener {
        void onColorChanged(int color);
    }

    public static class ColorWheelView extends View {

        /**
         * These are static, so all wheel views share them, and each constructor overwrites them
         * for every existing view too.
         */
        public static int halfSize = 100;
        public static int centerX = 110;
        public static int strokeWidth = 32;
        public static int wheelRadius = 100;
        public static int pickerHeight = 70;
        public static int selectorRadius = 50;

        /**
         * The first and last stops are equal, so angle 1.0 matches angle 0 and the ring has no
         * seam.
         */
        public final int[] mWheelColors;
        public int[] mLineColors;

        public Paint wheelPaint;
        public Paint linePaint;
        public Paint centerPaint;
        public Paint colorPaint;
        public Paint arcPaint;

        public boolean centerPressed;
        public boolean touchingCenter;
        public boolean touchingBar;

        public ColorListener listener;

        public ColorWheelView(Context context, ColorListener colorListener, int initColor) {
            super(context);
            // The cast requires a ContextWrapper. Each factor turns dp into pixels: at density 2,
            // centerX becomes 220, halfSize 200 and strokeWidth 64.
            float density = ((ContextWrapper) context).getBaseContext().getResources().getDisplayMetrics().density;
            centerX = (int) (110 * density);
            halfSize = (int) (100 * density);
            strokeWidth = (int) (32 * density);
            wheelRadius = halfSize;
            pickerHeight = (int) (70 * density);
            selectorRadius = (int) (50 * density);

            listener = colorListener;
            mWheelColors = new int[]{
                    0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF,
                    0xFF00FF00, 0xFFFFFF00, 0xFFFF0000
            };
            Shader colors = new SweepGradient(0, 0, mWheelColors, null);

            wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            wheelPaint.setShader(colors);
            wheelPaint.setStyle(Paint.Style.STROKE);
            wheelPaint.setStrokeWidth(strokeWidth);

            mLineColors = buildGradientColors(initColor);
            Shader lineGradient = new LinearGradient(
                    0, 0, centerX * 2, 0, mLineColors, null, Shader.TileMode.CLAMP);

            linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setShader(lineGradient);
            linePaint.setStrokeWidth(strokeWidth);

            centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            centerPaint.setColor(initColor);
            centerPaint.setStrokeWidth(6);

            arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // arcPaint never changes after this, so the left half of the centre disc keeps the
            // starting color while the rest follows each pick.
            arcPaint.setColor(initColor);
            arcPaint.setStrokeWidth(6);

            // colorPaint holds the last ring pick and becomes the bar's middle stop. Bar picks
            // leave it alone, so the bar's stops stay put while dragging along it.
            colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            colorPaint.setColor(initColor);
            colorPaint.setStrokeWidth(6);
        }

        /**
         * Rounds the scaled difference, then adds start: from 0 to 255 at t = 0.5 gives
         * round(127.5) = 128.
         */
        public final int lerpChannel(int start, int end, float t) {
            return Math.round(t * (end - start)) + start;
        }

        public final int[] buildGradientColors(int selectedColor) {
            // When the selected color is pure black or white, use a plain black-to-white gradient
            if (selectedColor == Color.BLACK || selectedColor == Color.WHITE) {
                return new int[]{Color.BLACK, Color.WHITE};
            } else {
                return new int[]{Color.BLACK, selectedColor, Color.WHITE};
            }
        }

        /**
         * Blends evenly spaced stops channel by channel, alpha included. The early returns for t ≤
         * 0 and t ≥ 1 also keep index + 1 in range.
         */
        public final int interpolateColor(int[] colors, float t) {
            if (t <= 0) {
                return colors[0];
            }
            if (t >= 1) {
                return colors[colors.length - 1];
            }

            // With seven ring stops and t = 0.25, position is 1.5, so index 1 and partial 0.5 give
            // the color halfway between the second and third stops.
            float position = t * (colors.length - 1);
            int index = (int) position;
            float partial = position - index;

            int startColor = colors[index];
            int endColor = colors[index + 1];

            int alpha = lerpChannel(Color.alpha(startColor), Color.alpha(endColor), partial);
            int red = lerpChannel(Color.red(startColor), Color.red(endColor), partial);
            int green = lerpChannel(Color.green(startColor), Color.green(endColor), partial);
            int blue = lerpChannel(Color.blue(startColor), Color.blue(endColor), partial);

            return Color.argb(alpha, red, green, blue);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Insets the stroke so the ring's outer edge lies at wheelRadius: 200 - 64 / 2 = 168.
            float radius = wheelRadius - wheelPaint.getStrokeWidth() * 0.5f;

            canvas.translate(centerX, wheelRadius);

            canvas.drawOval(new RectF(-radius, -radius, radius, radius), wheelPaint);
            canvas.drawCircle(0, 0, strokeWidth, centerPaint);
            canvas.drawArc(new RectF(-strokeWidth, -strokeWidth, strokeWidth, strokeWidth),
                    90f, 180f, true, arcPaint);

            // Rebuilt from colorPaint on every draw, so a new ring pick shows up in the bar at the
            // next repaint.
            mLineColors = buildGradientColors(colorPaint.getColor());
            Shader lineGradient = new LinearGradient(
                    0, 0, centerX * 2, 0, mLineColors, null, Shader.TileMode.CLAMP);
            linePaint.setShader(lineGradient);
            // Only the horizontal shift is undone, so the bar spans x 0 to 2 × centerX while y is
            // still measured from the ring's centre, below the ring.
            canvas.translate(-centerX, 0);
            canvas.drawLine(0, radius + selectorRadius, centerX * 2, radius + selectorRadius, linePaint);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the parent's specs and always asks for the ring's size plus the bar strip.
            setMeasuredDimension(centerX * 2, halfSize * 2 + pickerHeight);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float normalizedX = event.getX() - centerX;
            float normalizedY = event.getY() - wheelRadius;
            double centerRadius = Math.sqrt(normalizedX * normalizedX + normalizedY * normalizedY);
            boolean inCenter = centerRadius <= strokeWidth;
            // The bar zone is every point more than wheelRadius below the centre. Any other point
            // outside the disc picks from the ring.
            boolean inPicker = normalizedY > wheelRadius;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchingCenter = inCenter;
                    touchingBar = inPicker;
                    // Other presses fall through to the move case with no break, so the first
                    // touch already picks a color.
                    if (inCenter) {
                        centerPressed = true;
                        invalidate();
                        return true;
                    }
                case MotionEvent.ACTION_MOVE:
                    // For a touch that began in the disc, the view redraws only when the finger
                    // crosses the disc's edge.
                    if (touchingCenter) {
                        // Track whether the touch is still inside the center
                        if (centerPressed != inCenter) {
                            centerPressed = inCenter;
                        } else {
                            return true;
                        }
                    } else {
                        int selectedColor;

                        if (touchingBar) {
                            // Limited position in the picker bounds
                            float position = Math.max(0, Math.min(centerX * 2, normalizedX + centerX));
                            // Bar position in the range from 0.0 to 1.0
                            float normalHorizontal = position / (centerX * 2);
                            // With centerX 220, a touch at x 110 gives 0.25. Over three stops that
                            // lands halfway between black and the color.
                            selectedColor = interpolateColor(mLineColors, normalHorizontal);
                            centerPaint.setColor(selectedColor);

                        } else {
                            // Angle as a fraction of a full turn, in the range from 0.0 to 1.0
                            float angle = (float) Math.atan2(normalizedY, normalizedX) / 6.283185f;
                            // atan2 returns -π..π, and adding 1 maps the upper half to 0.5..1.
                            // Because y grows downward, a touch straight below the centre gives
                            // 0.25, matching the sweep's clockwise order.
                            if (angle < 0) {
                                angle += 1;
                            }

                            selectedColor = interpolateColor(mWheelColors, angle);
                            centerPaint.setColor(selectedColor);
                            colorPaint.setColor(selectedColor);
                        }
                        // The listener gets the disc's color, whichever control set it, and it
                        // must not be null.
                        listener.onColorChanged(centerPaint.getColor());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (touchingCenter) {
                        touchingCenter = false;
                        invalidate();
                    }
                    return true;
                default:
                    return true;
            }
            invalidate();
            return true;
        }
    }
}
