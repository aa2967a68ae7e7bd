package app.colorpicker;

import android.graphics.Bitmap;

/**
 * An item's color: a plain ARGB color, or a bitmap painted through the stroke when bitmap is set.
 */
public class ColorValue {
	public int color;
	public Bitmap bitmap;

	public ColorValue(int color) {
		this.color = color;
	}

	public ColorValue(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * A copy, so an item does not share its color with the settings it came from.
	 */
	public ColorValue copy() {
		ColorValue copy = new ColorValue(color);
		// The bitmap is shared, not copied; only the color field is the copy's own.
		copy.bitmap = bitmap;
		return copy;
	}
}
