/*
 * Paints a stroke as an image effect on the canvas under it rather than as colour. While rawDraw
 * is set, draw paints an ordinary stroke. After endRawDraw, draw renders the canvas once and cuts
 * out a fragment around the stroke. It draws the path into an alpha mask and hands both to the
 * subclass's applyEffect. The result is kept in cache and cacheBounds for later draws.
 * writeToParcel saves cache to a temporary file, and the Parcel constructor reads that file back
 * and deletes it.
 */
package app.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;

import app.util.FileUtils;

public abstract class EffectStroke extends StrokeItem {
	public Bitmap cache = null;
	public RectF cacheBounds = null;
	// guards against re-entry while the canvas renders this stroke
	public boolean rendering = false;
	public boolean rawDraw = false;

	/**
	 * The path string is read after super's fields, in the order writeToParcel wrote it. If
	 * decoding fails, the exception is swallowed and cache stays null, so draw rebuilds it.
	 */
	public EffectStroke(Parcel in) {
		super(in);
		cacheBounds = null;
		Bitmap res = null;
		String path = in.readString();
		if (path != null) {
			try {
				Bitmap decoded = BitmapFactory.decodeFile(path);
				new File(path).delete();
				if (!decoded.isMutable())
					res = decoded.copy(decoded.getConfig(), true);
				else
					res = decoded;
			} catch (Throwable ex) {
			}
		}
		cache = res;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		Context context = settings.getContext();
		String path = FileUtils.createFilePath(context, "temp", ".jpg");
		try (FileOutputStream out = new FileOutputStream(new File(path))) {
			// A null cache throws here, and the catch writes a null path instead.
			cache.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.close();
			dest.writeString(path);
		} catch (Throwable ex) {
			dest.writeString(null);
		}
	}

	public EffectStroke(PaintSettings settings) {
		super(settings);
		rawDraw = true;
	}

	/**
	 * The colour is copied, so later changes to settings do not alter this stroke.
	 */
	public void copyStyleFrom(PaintSettings settings, PathData pathData) {
		pen = settings.getPen().asItem();
		clear();
		shape = settings.getShape().asItem();
		clear();
		setStrokeWidth(settings.getSize());
		setColor(settings.getColor().copy());
		setPathData(pathData);
		paintStyle = settings instanceof PaintCanvas ? PenType.COPY.getCursor().copy() : null;
	}

	@Override
	public void draw(android.graphics.Canvas canvas) {
		// renderBitmap below draws the whole canvas, this stroke included, and this return stops
		// that from recursing.
		if (rendering) return;
		if (rawDraw) {
			super.draw(canvas);
		} else {
			boolean cacheWasNull = cache == null;
			Rect bounds = this.bounds;
			Bitmap bitmap;

			synchronized (this) {
				if (cache != null) {
					bitmap = cache;
				} else {
					// render the canvas, then apply the effect to the area under the stroke
					RectF fragmentBounds = new RectF(this.bounds.left, this.bounds.top, this.bounds.right, this.bounds.bottom);
					// The bounds grow by twice the stroke width on each side. For bounds
					// (10,10,50,50) and width 8, that gives (-6,-6,66,66). Clamping sets left to 0
					// and pointf.x to 16-6=10, which is where bounds.left falls inside the
					// fragment.
					fragmentBounds.inset(-strokeWidth * 2f, -strokeWidth * 2f);

					PointF pointf = new PointF(strokeWidth * 2f, strokeWidth * 2f);

					if (fragmentBounds.left < 0f) {
						pointf.x += fragmentBounds.left;
						fragmentBounds.left = 0;
					}

					if (fragmentBounds.top < 0f) {
						pointf.y += fragmentBounds.top;
						fragmentBounds.top = 0;
					}

					rendering = true;
					Bitmap canvasBitmap = ((PaintCanvas) settings).renderBitmap(true);
					rendering = false;

					if (fragmentBounds.right > canvasBitmap.getWidth()) {
						fragmentBounds.right = canvasBitmap.getWidth();
					}

					if (fragmentBounds.bottom > canvasBitmap.getHeight()) {
						fragmentBounds.bottom = canvasBitmap.getHeight();
					}

					cacheBounds = fragmentBounds;

					// An empty fragment still caches a 1x1 bitmap, so the work is not retried on
					// every draw.
					if (fragmentBounds.height() <= 0 || fragmentBounds.width() <= 0) {
						bitmap = Bitmap.createBitmap(1, 1, canvasBitmap.getConfig());
					} else {

						Bitmap fragment = Bitmap.createBitmap(canvasBitmap, (int) fragmentBounds.left, (int) fragmentBounds.top,
								(int) fragmentBounds.width(), (int) fragmentBounds.height());
						Bitmap mask = Bitmap.createBitmap((int) fragmentBounds.width(), (int) fragmentBounds.height(), Bitmap.Config.ALPHA_8);
						android.graphics.Canvas target = new android.graphics.Canvas(mask);
						Matrix translate = new Matrix();
						translate.setTranslate(pointf.x, pointf.y);
						paint.setColor(0xFFFFFFFF);
						target.setMatrix(translate);
						paint.reset();
						// The mask takes the stroke's width, round caps and anti-aliasing, so its
						// nonzero alpha covers what the stroke would paint.
						paint.setStrokeWidth(strokeWidth);
						paint.setStyle(Paint.Style.STROKE);
						paint.setStrokeCap(Paint.Cap.ROUND);
						paint.setAntiAlias(true);
						target.drawPath(path, paint);
						bitmap = applyEffect(settings, fragment, mask);
					}
					cache = bitmap;
				}
			}

			RectF rectf;

			synchronized (this) {
				// After a Parcel restore, cache exists but cacheBounds is null. This branch
				// recomputes the padded rectangle, clamped only at zero.
				if (cacheBounds != null) {
					rectf = cacheBounds;
				} else {
					rectf = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
					rectf.inset(-strokeWidth * 2f, -strokeWidth * 2f);

					PointF pointf = new PointF(strokeWidth * 2f, strokeWidth * 2f);

					if (rectf.left < 0f) {
						pointf.x += rectf.left;
						rectf.left = 0;
					}

					if (rectf.top < 0f) {
						pointf.y += rectf.top;
						rectf.top = 0;
					}

					cacheBounds = rectf;
				}
			}

			// The offsets place the fragment relative to the stroke's own bounds.
			canvas.drawBitmap(bitmap, rectf.left - bounds.left, rectf.top - bounds.top, null);

			if (cacheWasNull) {
				((PaintCanvas) settings).renderBitmap(true);
			}
		}
	}

	@Override
	public void endRawDraw() {
		// The next draw builds the effect cache.
		rawDraw = false;
	}

	public abstract Bitmap applyEffect(PaintSettings settings, Bitmap src, Bitmap mask);

	@Override
	public boolean isInteractive() {
		return false;
	}
}
