package app.colorpicker;

import android.graphics.PointF;
import android.os.Parcel;

/**
 * What every item keeps: the canvas it belongs to, the pen, shape, size and color it was made
 * with, and its location on the picture.
 */
public abstract class BaseItem implements PaintItem {
	public PaintSettings settings;
	public PenMode pen;
	public StrokeShape shape;
	public float size;
	public ColorValue color;
	public PointF location = new PointF();

	/**
	 * An item read from a parcel has no owner until the canvas sets itself with setOwner. A
	 * bitmap color is not kept; the pen sets it again when it paints.
	 */
	public BaseItem(Parcel in) {
		// Reads in the order writeToParcel writes; the two must change together.
		pen = in.readParcelable(PenMode.class.getClassLoader());
		// The shape is kept by name; an unknown name makes valueOf throw.
		shape = StrokeShape.valueOf(in.readString());
		size = in.readFloat();
		color = new ColorValue(in.readInt());
		location.set(in.readFloat(), in.readFloat());
	}

	public BaseItem(PaintSettings settings, int size, float x, float y) {
		this.settings = settings;
		pen = settings.getPen().asItem();
		shape = settings.getShape().asItem();
		this.size = size;
		// A copy, so changing the canvas's color later leaves this item's color alone.
		color = settings.getColor().copy();
		location.set(x, y);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(pen, flags);
		dest.writeString(shape.name());
		dest.writeFloat(size);
		// Only the ARGB value is written; the bitmap is not kept.
		dest.writeInt(color.color);
		dest.writeFloat(location.x);
		dest.writeFloat(location.y);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void setOwner(PaintSettings owner) {
		settings = owner;
	}

	@Override
	public PaintSettings getOwner() {
		return settings;
	}

	@Override
	public ColorValue getColor() {
		return color;
	}

	@Override
	public void setColor(ColorValue color) {
		this.color = color;
	}

	@Override
	public PointF getLocation() {
		return location;
	}
}
