package app.colorpicker;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcelable;

/**
 * What a pen does to the items it makes: PenType is the one kind.
 */
public interface PenMode extends Parcelable {
	PenMode asItem();

	void applyPaint(PaintItem item, Paint paint);

	/**
	 * Draws the pen's cursor for the given settings.
	 */
	void drawCursor(Canvas canvas, PaintSettings settings);
}
