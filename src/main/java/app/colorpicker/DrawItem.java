/*
 * Abstract base for drawn canvas items, adding a selected flag to BaseItem.
 */
package app.colorpicker;

import android.os.Parcel;

public abstract class DrawItem extends BaseItem {
	public boolean selected = false;

	public DrawItem(Parcel in) {
		super(in);
	}

	public DrawItem(PaintSettings settings, int size, float x, float y) {
		super(settings, size, x, y);
	}
}
