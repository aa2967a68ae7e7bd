package app.colorpicker;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Parcel;

/**
 * Text placed on the picture, one line per line break. location is the start of the first line's
 * baseline, where the alignment is taken from; size is the text size.
 */
public class TextItem extends SelectableItem {
	public String text;
	public String fontFamily;
	public int fontStyle;
	public boolean underlined;
	public Paint.Align align;
	public Paint paint = new Paint();

	/**
	 * Takes size, color, font, style, underline and alignment from the settings.
	 */
	public TextItem(PaintSettings settings, String text, float x, float y) {
		super(settings, (int) settings.getSize(), x, y);
		this.text = text;
		fontFamily = settings.getFontFamily();
		fontStyle = settings.getFontStyle();
		underlined = settings.isUnderlined();
		align = settings.getAlign();
		// The paint must carry the size and font before refresh measures the text.
		applyPaint(paint);
		refresh();
	}

	protected TextItem(Parcel in) {
		super(in);
		text = in.readString();
		fontFamily = in.readString();
		fontStyle = in.readInt();
		underlined = in.readInt() != 0;
		// Alignment is stored by name; a name that is no Paint.Align value makes valueOf throw.
		align = Paint.Align.valueOf(in.readString());
		applyPaint(paint);
		refresh();
	}

	public static final Creator<TextItem> CREATOR = new Creator<TextItem>() {
		public TextItem createFromParcel(Parcel in) {
			return new TextItem(in);
		}

		public TextItem[] newArray(int size) {
			return new TextItem[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(text);
		dest.writeString(fontFamily);
		dest.writeInt(fontStyle);
		dest.writeInt(underlined ? 1 : 0);
		dest.writeString(align.name());
	}

	public void setFont(String family, int style) {
		fontFamily = family;
		fontStyle = style;
		applyPaint(paint);
		refresh();
	}

	public void setAlign(Paint.Align align) {
		this.align = align;
		applyPaint(paint);
		refresh();
	}

	public void setTextSize(float textSize) {
		size = textSize;
		applyPaint(paint);
		refresh();
	}

	@Override
	public void setColor(ColorValue color) {
		super.setColor(color);
		applyPaint(paint);
		refresh();
	}

	/**
	 * Sets every text attribute of the item on the given paint.
	 */
	public void applyPaint(Paint p) {
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.FILL);
		p.setTypeface(Typeface.create(fontFamily, fontStyle));
		p.setTextSize(size);
		p.setUnderlineText(underlined);
		p.setTextAlign(align);
		p.setColor(color.color);
	}

	/**
	 * Measures the text again for bounds and redraws the canvas.
	 */
	@Override
	public void refresh() {
		// A limit of -1 keeps trailing empty lines, so "ab\n" counts as 2 lines and adds height.
		String[] lines = text.split("\n", -1);
		float width = 0;
		for (String line : lines)
			width = Math.max(width, paint.measureText(line));
		// The left edge relative to location follows the alignment: width 100 centered spans -50
		// to 50.
		float left = align == Paint.Align.LEFT ? 0 : align == Paint.Align.CENTER ? -width / 2 : -width;
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// Height runs from the first line's ascent, above the baseline, to the last line's
		// descent. Each extra line adds one font spacing.
		RectF r = new RectF(left, metrics.ascent, left + width,
				metrics.descent + (lines.length - 1) * paint.getFontSpacing());
		r.offset(location.x, location.y);
		r.roundOut(bounds);
		// Only an owner that is a PaintCanvas is redrawn.
		if (settings instanceof PaintCanvas)
			((PaintCanvas) settings).redraw();
	}

	@Override
	public void draw(Canvas canvas) {
		String[] lines = text.split("\n", -1);
		for (int i = 0; i < lines.length; i++)
			canvas.drawText(lines[i], 0, i * paint.getFontSpacing(), paint);
	}
}
