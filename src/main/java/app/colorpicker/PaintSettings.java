/*
 * Items copy these values when they are built (StrokeItem takes size and brush type, TextItem
 * takes size, font, style, underline and alignment), so a later change leaves existing items'
 * fields as they were.
 */
package app.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;

import java.util.List;

/**
 * The current tool settings of a canvas, which new items take, and the canvas's items and picture.
 */
public interface PaintSettings {
	void setPen(PenMode pen);

	PenMode getPen();

	void setShape(StrokeShape shape);

	StrokeShape getShape();

	void setSize(float size);

	float getSize();

	/**
	 * StrokeItem makes "marker" strokes darken what lies below and blurs the edges of "airbrush"
	 * strokes.
	 */
	void setType(String type);

	String getType();

	void setColor(ColorValue color);

	ColorValue getColor();

	void setStrength(int strength);

	/**
	 * PatchStroke passes this to the patch effect as its strength.
	 */
	int getStrength();

	void setZoomerScale(float scale);

	void setFontFamily(String family);

	String getFontFamily();

	void setFontStyle(int style);

	int getFontStyle();

	void setUnderlined(boolean underlined);

	boolean isUnderlined();

	void setAlign(Paint.Align align);

	Paint.Align getAlign();

	List<PaintItem> getAllItem();

	Bitmap getBitmap();

	Context getContext();
}
