package app.colorpicker;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Parcelable;

/**
 * One thing drawn on the canvas. draw paints it with the canvas origin at its location.
 */
public interface PaintItem extends Parcelable {
	void setOwner(PaintSettings owner);

	PaintSettings getOwner();

	ColorValue getColor();

	void setColor(ColorValue color);

	/**
	 * Where draw's origin lies on the picture.
	 */
	PointF getLocation();

	void draw(Canvas canvas);
}
