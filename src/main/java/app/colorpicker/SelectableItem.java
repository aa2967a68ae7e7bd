package app.colorpicker;

import android.graphics.Rect;
import android.os.Parcel;

/**
 * An item that can be selected, moved and copied. bounds is its area on the picture, kept by
 * refresh whenever its content or location changes.
 */
public abstract class SelectableItem extends DrawItem {
	public Rect bounds = new Rect();

	public SelectableItem(Parcel in) {
		super(in);
	}

	public SelectableItem(PaintSettings settings, int size, float x, float y) {
		super(settings, size, x, y);
	}

	public abstract void refresh();

	public boolean contains(float x, float y) {
		// Casting truncates toward zero, so a point just left of or above zero counts as column or
		// row 0.
		return bounds.contains((int) x, (int) y);
	}

	public void move(float dx, float dy) {
		location.offset(dx, dy);
		// Keeps bounds in step with the new location.
		refresh();
	}

	/**
	 * Items whose look depends on where they lie return false and are not moved.
	 */
	public boolean isInteractive() {
		return true;
	}

	/**
	 * A copy of the same class made through a parcel, so the copy shares nothing with this item.
	 */
	public SelectableItem copy() {
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(this, 0);
		// Rewinds so the read starts at the item just written.
		parcel.setDataPosition(0);
		SelectableItem item = parcel.readParcelable(getClass().getClassLoader());
		parcel.recycle();
		// The copy takes this item's settings and has its bounds rebuilt before it is used.
		item.setOwner(settings);
		item.refresh();
		return item;
	}
}
