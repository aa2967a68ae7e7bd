/*
 * Lists the pen kinds, each with an int code that preferences store. A PenType goes into a Parcel
 * as Serializable. COPY and ERASER tie the item's colour to the canvas bitmap. COPY also draws a
 * ring cursor using one PaintStyle, created lazily and shared by every user of COPY.
 */
package app.colorpicker;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;

public enum PenType implements PenMode {
	NO(1),
	BRUSH(2),
	COPY(3),
	ERASER(4),
	OBJ_ERASER(5),
	TEXT(6),
	BITMAP(7),
	MOSAIC(8),
	SMOOTH(9),
	SHARP(10),
	PATCH(11),
	MASK(12);

	public static final Creator<PenType> CREATOR = new Creator<PenType>() {
		@SuppressWarnings("unchecked")
		public PenType createFromParcel(Parcel in) {
			return (PenType) in.readSerializable();
		}

		public PenType[] newArray(int size) {
			return new PenType[size];
		}
	};
	public PaintStyle cursor;
	/**
	 * Codes are saved in preferences, so renumbering would change users' stored pens.
	 */
	public int code;

	PenType(int mode) {
		code = mode;
	}

	/**
	 * Scans the values in order. An unknown code falls back to NO.
	 */
	public static PenType fromCode(int code) {
		for (PenType pen : PenType.values()) {
			if (pen.code == code) {
				return pen;
			}
		}
		return PenType.NO;
	}

	@Override
	public PenMode asItem() {
		return this;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(this);
	}

	@Override
	public void applyPaint(PaintItem item, Paint paint) {
		// The colour is replaced only when it is not already a ColorValue over the same bitmap,
		// compared by reference, so repeated calls keep one instance.
		if (this == PenType.COPY || this == PenType.ERASER) {
			PaintSettings settings = item.getOwner();
			if (!(item.getColor() instanceof ColorValue)
					|| item.getColor().bitmap != settings.getBitmap()) {
				item.setColor(new ColorValue(settings.getBitmap()));
			}
		}
	}

	@Override
	public void drawCursor(Canvas canvas, PaintSettings settings) {
		// Needs the PaintStyle that getCursor creates. Before that, cursor is null.
		if (this == PenType.COPY && settings instanceof PaintCanvas && !((PaintCanvas) settings).cursorHidden) {
			PaintStyle elem = this.cursor;
			float size = settings.getSize();
			elem.paint.setStrokeWidth(size / 4);
			elem.paint.setStyle(Paint.Style.STROKE);
			elem.paint.setColor(0xAA666666);
			// The rings are centred at (elem.centerX, elem.centerY). For size 32 their radii
			// are 20, 17 and 16.
			canvas.drawCircle(elem.centerX, elem.centerY, size / 2 + size / 8, elem.paint);
			elem.paint.setStrokeWidth(size / 16);
			elem.paint.setStyle(Paint.Style.STROKE);
			elem.paint.setColor(0xAAFFFFFF);
			canvas.drawCircle(elem.centerX, elem.centerY, size / 2 + size / 32, elem.paint);
			elem.paint.setStyle(Paint.Style.FILL);
			elem.paint.setColor(elem.enabled ? 0x44000088 : 0x44FF0000);
			canvas.drawCircle(elem.centerX, elem.centerY, size / 2, elem.paint);
		}
	}

	/**
	 * Only COPY has a cursor, and every other pen returns null. The lock makes concurrent first
	 * calls create just one PaintStyle.
	 */
	public PaintStyle getCursor() {
		if (this == PenType.COPY) {
			if (this.cursor == null) {
				synchronized (this) {
					if (this.cursor == null) {
						this.cursor = new PaintStyle();
					}
				}
			}

			return this.cursor;
		}
		return null;
	}
}
