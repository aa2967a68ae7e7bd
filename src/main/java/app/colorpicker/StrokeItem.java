package app.colorpicker;

import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Parcel;

import java.util.ArrayList;

/**
 * A stroke along the finger's points. pathData keeps the points on the picture; path is built from
 * them with its origin at the top-left of the points, where location starts.
 */
public class StrokeItem extends SelectableItem {
	public PathData pathData = new PathData();
	public Path path = new Path();
	public float strokeWidth;
	public Paint paint = new Paint();
	public String toolType;
	public PorterDuffXfermode xferMode;
	public PaintStyle paintStyle;

	/**
	 * Takes pen, shape, size, color and brush type from the settings. A marker darkens what lies
	 * below it.
	 */
	public StrokeItem(PaintSettings settings) {
		// Location starts at (0, 0) until setPathData moves it to the points.
		super(settings, (int) settings.getSize(), 0, 0);
		strokeWidth = settings.getSize();
		toolType = settings.getType();
		if ("marker".equals(toolType))
			xferMode = new PorterDuffXfermode(PorterDuff.Mode.DARKEN);
	}

	protected StrokeItem(Parcel in) {
		super(in);
		pathData = in.readParcelable(PathData.class.getClassLoader());
		strokeWidth = in.readFloat();
		toolType = in.readString();
		// Only whether there was a blend mode is stored; the only mode ever set is DARKEN.
		if (in.readInt() != 0)
			xferMode = new PorterDuffXfermode(PorterDuff.Mode.DARKEN);
		// The path is not stored; it is rebuilt from the points before refresh measures it.
		buildPath();
		refresh();
	}

	public static final Creator<StrokeItem> CREATOR = new Creator<StrokeItem>() {
		public StrokeItem createFromParcel(Parcel in) {
			return new StrokeItem(in);
		}

		public StrokeItem[] newArray(int size) {
			return new StrokeItem[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(pathData, flags);
		dest.writeFloat(strokeWidth);
		dest.writeString(toolType);
		dest.writeInt(xferMode != null ? 1 : 0);
	}

	/**
	 * The half-transparent red that retouch strokes show while they are drawn.
	 */
	public static ColorValue defaultColor(PaintSettings settings) {
		return new ColorValue(0x7fff0000);
	}

	public void setStrokeWidth(float width) {
		strokeWidth = width;
		// The width is also kept as the item's size.
		size = width;
	}

	/**
	 * Drops the built path, which setPathData builds again.
	 */
	public void clear() {
		path.reset();
		bounds.setEmpty();
	}

	/**
	 * Takes the points and moves the stroke to where they lie.
	 */
	public void setPathData(PathData pathData) {
		this.pathData = pathData;
		location.set(buildPath());
		refresh();
	}

	/**
	 * Builds path from the points, relative to their top-left corner, which it returns as a point
	 * of the picture. A single point gives a dot.
	 */
	public PointF buildPath() {
		path.reset();
		ArrayList<Float> points = pathData.points;
		// Points are stored flat as x, y pairs; an odd trailing value is ignored.
		int count = points.size() / 2;
		// No points give an empty path at (0, 0).
		if (count == 0)
			return new PointF();
		float left = points.get(0), top = points.get(1);
		for (int i = 1; i < count; i++) {
			left = Math.min(left, points.get(i * 2));
			top = Math.min(top, points.get(i * 2 + 1));
		}
		// Flooring puts location on whole pixels, so bounds start exactly there. Points (10.6,
		// 4.2) and (20, 8) give location (10, 4) and a path starting at (0.6, 0.2).
		left = (float) Math.floor(left);
		top = (float) Math.floor(top);
		path.moveTo(points.get(0) - left, points.get(1) - top);
		for (int i = 1; i < count; i++)
			path.lineTo(points.get(i * 2) - left, points.get(i * 2 + 1) - top);
		if (count == 1)
			path.lineTo(points.get(0) - left, points.get(1) - top);
		return new PointF(left, top);
	}

	@Override
	public void refresh() {
		RectF r = new RectF();
		path.computeBounds(r, true);
		r.offset(location.x, location.y);
		// Bounds cover the path only, without the stroke width; contains adds that. Location (10,
		// 4) and a path reaching (10, 3.8) give bounds (10, 4, 20, 8).
		bounds.set((int) Math.floor(location.x), (int) Math.floor(location.y), (int) Math.ceil(r.right),
				(int) Math.ceil(r.bottom));
	}

	/**
	 * A thin stroke is hit within half its width.
	 */
	@Override
	public boolean contains(float x, float y) {
		RectF r = new RectF(bounds);
		// Widens every side by half the width; a width of 8 adds 4 pixels all round.
		r.inset(-strokeWidth / 2, -strokeWidth / 2);
		return r.contains(x, y);
	}

	@Override
	public void draw(Canvas canvas) {
		pen.applyPaint(this, paint);
		paint.reset();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(strokeWidth);
		paint.setXfermode(xferMode);
		if (color.bitmap != null) {
			// The canvas origin is at location, so the picture is shifted back under the stroke.
			BitmapShader shader = new BitmapShader(color.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			Matrix matrix = new Matrix();
			matrix.setTranslate(-location.x, -location.y);
			shader.setLocalMatrix(matrix);
			paint.setShader(shader);
		} else {
			paint.setColor(color.color);
		}
		if ("airbrush".equals(toolType))
			paint.setMaskFilter(new BlurMaskFilter(strokeWidth / 2, BlurMaskFilter.Blur.NORMAL));
		canvas.drawPath(path, paint);
	}

	/**
	 * Called when the finger lifts; a plain stroke has nothing more to do.
	 */
	public void endRawDraw() {
	}
}
