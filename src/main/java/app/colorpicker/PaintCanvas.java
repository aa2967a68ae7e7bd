package app.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * The view that shows the picture with its items and takes the touches that draw on it. It also
 * holds the current tool settings. As in the editor's TouchImageView, zoom is in view pixels per
 * picture pixel and scroll is the picture point at the view's centre. With a cache, the picture
 * and every item but the selected one are drawn into itemCache, which mode 2 has rebuilt on the
 * next draw; the selected item and the stroke being drawn are drawn over it.
 */
public class PaintCanvas extends FrameLayout implements PaintSettings, ScaleDetector.ScaleListener {
	public Bitmap bitmap;
	public Bitmap itemCache;
	public ArrayList<PaintItem> items = new ArrayList<PaintItem>();
	public UndoRedoHistory history;
	public CanvasSetupCallback setupCallback;
	public PaintGestureDetector detector;
	public ScaleDetector scaleDetector;
	/**
	 * Set while more than one finger is down, or a double tap scales: the touches zoom and scroll
	 * instead of drawing.
	 */
	public boolean twoFingers;
	/**
	 * Set on the first size, so the setup callback runs only once.
	 */
	public boolean ready;
	/**
	 * 2, so the first draw builds the cache.
	 */
	public int mode = 2;

	public PointF scroll = new PointF();
	public float zoom = 1;
	/**
	 * Set where zoom and scroll were handed over; onSizeChanged then keeps them.
	 */
	public boolean transformed;
	/**
	 * The zoom at which the whole picture fits the view, and the zoom's lower bound.
	 */
	public float fitScale = 1;

	public boolean editMode;
	public boolean magnifierEnabled;
	public boolean cursorHidden = true;
	public PopupWindow popup;
	public int dragX;
	public int dragY;
	public final Paint framePaint = new Paint();

	public PenMode pen = PenType.NO;
	public StrokeShape shape = StrokeShape.HAND_WRITE;
	public float size;
	public String type;
	public ColorValue color = new ColorValue(Color.BLACK);
	public int strength;
	public float zoomerScale;
	public String fontFamily;
	public int fontStyle;
	public boolean underlined;
	public Paint.Align align = Paint.Align.LEFT;

	/**
	 * The setup callback runs once the view has its size. Without optimizeDrawing every draw paints
	 * all items.
	 */
	public PaintCanvas(Context context, Bitmap bitmap, boolean optimizeDrawing, CanvasSetupCallback setupCallback,
			PaintGestureDetector detector, UndoRedoHistory.UndoStateListener listener) {
		super(context);
		this.bitmap = bitmap;
		// The cache matches the picture's size, since items are drawn in picture coordinates.
		if (optimizeDrawing)
			itemCache = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		this.setupCallback = setupCallback;
		this.detector = detector;
		history = new UndoRedoHistory(listener);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setColor(Color.WHITE);
		setWillNotDraw(false);
		scaleDetector = new ScaleDetector(context, this);
	}

	public void setDefaultTouchDetector(PaintGestureDetector detector) {
		this.detector = detector;
	}

	public void setPopup(PopupWindow popup) {
		this.popup = popup;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	/**
	 * Asks the next draw for at least this much work on the cache: 2 rebuilds it.
	 */
	public void setMode(int mode) {
		// Only raised here: after setMode(2), setMode(1) leaves 2 until restoreItems resets it to
		// 0.
		this.mode = Math.max(this.mode, mode);
	}

	public void redraw() {
		invalidate();
	}

	public PointF getAbsScroll() {
		return new PointF(scroll.x, scroll.y);
	}

	public float getAbsZoom() {
		return zoom;
	}

	public float getScale() {
		return zoom;
	}

	public float getTransX() {
		// e.g. view 1000 wide, scroll.x 200, zoom 2: 500 - 400 = 100, which puts picture x 200 at
		// the view's centre.
		return getWidth() / 2f - scroll.x * zoom;
	}

	public float getTransY() {
		return getHeight() / 2f - scroll.y * zoom;
	}

	/**
	 * Keeps the zoom between fitting the view and 8 times that, and the view covered where the
	 * picture is larger than it, as TouchImageView does.
	 */
	public void fitView() {
		// e.g. fitScale 0.5 keeps zoom within 0.5..4.
		zoom = Math.max(fitScale, Math.min(zoom, fitScale * 8));
		// No scroll yet: start at the picture's centre.
		if (scroll == null)
			scroll = new PointF(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
		scroll.set(clampScroll(scroll.x, bitmap.getWidth(), getWidth() / zoom),
				clampScroll(scroll.y, bitmap.getHeight(), getHeight() / zoom));
	}

	private static float clampScroll(float pos, int size, float visible) {
		// A picture no larger than the visible span is centred; otherwise e.g. size 1000 with 400
		// visible keeps pos within 200..800.
		if (size <= visible)
			return size / 2f;
		return Math.max(visible / 2f, Math.min(pos, size - visible / 2f));
	}

	/**
	 * Two fingers: the picture point under their previous centre follows the centre, scaled by
	 * the change of their span.
	 */
	@Override
	public boolean onScale(ScaleDetector d) {
		// Picture point under the previous focus, taken with the old zoom before it changes.
		float x = (d.prevFocusX - getTransX()) / zoom;
		float y = (d.prevFocusY - getTransY()) / zoom;
		zoom *= d.getScaleFactor();
		scroll.set(x + (getWidth() / 2f - d.focusX) / zoom, y + (getHeight() / 2f - d.focusY) / zoom);
		// At the zoom or scroll limits the point may drift from the fingers.
		fitView();
		redraw();
		return true;
	}

	@Override
	public void onScaleBegin(ScaleDetector d) {
	}

	@Override
	public boolean onScaleEnd(ScaleDetector d) {
		return true;
	}

	public void selectItem(SelectableItem item) {
		detector.selection.select(item, false);
	}

	/**
	 * Drops the selection after the item list was replaced, since it may point into the old list.
	 */
	public void refreshItems() {
		selectItem(null);
	}

	/**
	 * Records the items as they are now as an undo level, before a change is made, and clears the
	 * redo levels. The selected item is kept as a copy, so moving or restyling it later does not
	 * change the level. mode is then asked of the next draw.
	 */
	public void addHistory(int mode) {
		// A shallow copy: the level shares the item objects with the canvas, except the selected
		// one copied below.
		ArrayList<PaintItem> saved = new ArrayList<PaintItem>(items);
		SelectableItem selItem = detector.selection.selected;
		// -1 where nothing is selected or the selection is not in the list.
		int pos = selItem == null ? -1 : saved.indexOf(selItem);
		if (pos >= 0)
			saved.set(pos, selItem.copy());
		history.undoStack.add(saved);
		history.undoSelections.add(pos);
		// At most 5 undo levels; the oldest goes from both lists, so they stay aligned.
		if (history.undoStack.size() > 5) {
			history.undoStack.remove(0);
			history.undoSelections.remove(0);
		}
		history.redoStack.clear();
		history.redoSelections.clear();
		if (history.listener != null)
			history.listener.onUndoRedoChanged(true, false);
		setMode(mode);
	}

	public void addItem(PaintItem item) {
		// History first, so undo returns to the list without this item.
		addHistory(2);
		item.setOwner(this);
		items.add(item);
		redraw();
	}

	/**
	 * Takes the item off the canvas; unless noHistory, undo brings it back.
	 */
	public void removeItem(SelectableItem item, boolean noHistory) {
		// Deselect first, so the removed item is not drawn or framed on top afterwards.
		if (item == detector.selection.selected)
			selectItem(null);
		if (!noHistory)
			addHistory(2);
		items.remove(item);
		// The cache is rebuilt even when no history is kept.
		setMode(2);
		redraw();
	}

	/**
	 * Draws the picture and the given items, but not the selected one, into the cache.
	 */
	public void restoreItems(List<PaintItem> list) {
		// Needs itemCache; drawContent calls this only where there is one.
		itemCache.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(itemCache);
		canvas.drawBitmap(bitmap, 0, 0, null);
		for (PaintItem item : list)
			if (!isSelected(item))
				drawItem(canvas, item);
		mode = 0;
	}

	public boolean isSelected(PaintItem item) {
		// Selected items stay out of the cache and are drawn over it each frame.
		return item instanceof DrawItem && ((DrawItem) item).selected;
	}

	/**
	 * Strokes of the mask pen only mark an area; they make the mask, not the picture.
	 */
	public boolean isOverlay(PaintItem item) {
		return item instanceof StrokeItem && ((StrokeItem) item).pen == PenType.MASK;
	}

	public void drawItem(Canvas canvas, PaintItem item) {
		canvas.save();
		canvas.translate(item.getLocation().x, item.getLocation().y);
		item.draw(canvas);
		canvas.restore();
	}

	/**
	 * A new bitmap of the picture with the items drawn on it, without the marking strokes when
	 * skipOverlays is set.
	 */
	public Bitmap renderBitmap(boolean skipOverlays) {
		// A mutable copy, so the picture under the items is left unchanged.
		Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(result);
		for (PaintItem item : items)
			if (!skipOverlays || !isOverlay(item))
				drawItem(canvas, item);
		return result;
	}

	/**
	 * The edited picture, handed back to the screen.
	 */
	public Bitmap getResultBitmap(boolean skipOverlays) {
		return renderBitmap(skipOverlays);
	}

	/**
	 * A bitmap of the picture's size, opaque white where the marking strokes lie and transparent
	 * elsewhere.
	 */
	public Bitmap getMask() {
		Bitmap mask = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mask);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		// Only the stroke paths count, each at its width in solid white; the pen's own look plays
		// no part.
		for (PaintItem item : items) {
			if (isOverlay(item)) {
				StrokeItem stroke = (StrokeItem) item;
				paint.setStrokeWidth(stroke.strokeWidth);
				canvas.save();
				canvas.translate(stroke.location.x, stroke.location.y);
				canvas.drawPath(stroke.path, paint);
				canvas.restore();
			}
		}
		return mask;
	}

	/**
	 * Replaces the picture under the items.
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		// The cache is remade at the new picture size, and only where one was in use.
		if (itemCache != null)
			itemCache = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		setMode(2);
		redraw();
	}

	/**
	 * Fits the picture into the new size. The zoom and scroll are kept when they were handed over
	 * (transformed). The first size runs the setup callback.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// e.g. a 2000x1000 picture in a 1000x800 view: min(0.5, 0.8) = 0.5.
		fitScale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
		if (!transformed) {
			zoom = fitScale;
			// null makes fitView centre the picture.
			scroll = null;
		}
		fitView();
		if (!ready) {
			// Set before the callback, so a size change it causes does not run it again;
			// setupCallback must not be null.
			ready = true;
			setupCallback.configure(this);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		canvas.translate(getTransX(), getTransY());
		canvas.scale(getScale(), getScale());
		drawContent(canvas);
		canvas.restore();
		if (magnifierEnabled && !cursorHidden)
			drawMagnifier(canvas);
	}

	/**
	 * While a finger is down, a round lens in a top corner, away from the finger, shows the spot
	 * under it zoomerScale times larger, with a cross on the spot, as CroperView's magnifier does.
	 */
	public void drawMagnifier(Canvas canvas) {
		float radius = Math.min(getWidth(), getHeight()) / 8f;
		// The lens sits on the side away from the finger, e.g. a finger on the right half puts it
		// top left.
		float cx = dragX > getWidth() / 2 ? radius : getWidth() - radius;
		float cy = radius;
		float scale = getScale() * zoomerScale;
		float x = (dragX - getTransX()) / getScale();
		float y = (dragY - getTransY()) / getScale();
		Path lens = new Path();
		lens.addCircle(cx, cy, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(lens);
		canvas.drawColor(Color.GRAY);
		// Puts the finger's picture point at the lens centre, enlarged zoomerScale times over the
		// canvas zoom.
		canvas.translate(cx - x * scale, cy - y * scale);
		canvas.scale(scale, scale);
		drawContent(canvas);
		canvas.restore();
		framePaint.setStrokeWidth(2);
		canvas.drawCircle(cx, cy, radius, framePaint);
		canvas.drawLine(cx - radius / 4, cy, cx + radius / 4, cy, framePaint);
		canvas.drawLine(cx, cy - radius / 4, cx, cy + radius / 4, framePaint);
	}

	/**
	 * The picture with its items, the selected one framed, and the stroke being drawn, in picture
	 * coordinates.
	 */
	public void drawContent(Canvas canvas) {
		if (itemCache != null) {
			// Only mode 2 rebuilds; other values draw the cache as it is.
			if (mode == 2)
				restoreItems(items);
			canvas.drawBitmap(itemCache, 0, 0, null);
		} else {
			canvas.drawBitmap(bitmap, 0, 0, null);
			for (PaintItem item : items)
				if (!isSelected(item))
					drawItem(canvas, item);
		}
		SelectableItem selItem = detector == null ? null : detector.selection.selected;
		if (selItem != null) {
			drawItem(canvas, selItem);
			// Divided by the scale, so the frame stays 2 view pixels wide at any zoom.
			framePaint.setStrokeWidth(2 / getScale());
			canvas.drawRect(selItem.bounds, framePaint);
		}
		// The stroke in progress is drawn last, over everything.
		if (detector != null && detector.stroke != null)
			drawItem(canvas, detector.stroke);
	}

	/**
	 * Hands the touch to the detector in picture coordinates. A second finger or a double-tap scale
	 * cancels what the first began, and until all fingers lift the touches go to the scale detector
	 * only. The magnifier follows a single finger.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (detector == null)
			return false;
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN)
			twoFingers = false;
		// The scale detector sees every event, also those the drawing detector gets.
		scaleDetector.onTouchEvent(event);
		if ((event.getPointerCount() > 1 || scaleDetector.isDoubleTapScaling()) && !twoFingers) {
			twoFingers = true;
			// Sent once per gesture, so the detector drops what the first finger began.
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			detector.onTouchEvent(cancel);
			cancel.recycle();
		}
		dragX = (int) event.getX();
		dragY = (int) event.getY();
		// The magnifier hides while scaling and once the finger lifts.
		cursorHidden = twoFingers || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
		if (twoFingers) {
			redraw();
			return true;
		}
		// A copy, so the original keeps view coordinates; e.g. x 600, transX 100, scale 2 gives
		// picture x 250.
		MotionEvent e = MotionEvent.obtain(event);
		e.setLocation((event.getX() - getTransX()) / getScale(), (event.getY() - getTransY()) / getScale());
		boolean handled = detector.onTouchEvent(e);
		e.recycle();
		return handled;
	}

	@Override
	public void setPen(PenMode pen) {
		this.pen = pen;
	}

	@Override
	public PenMode getPen() {
		return pen;
	}

	@Override
	public void setShape(StrokeShape shape) {
		this.shape = shape;
	}

	@Override
	public StrokeShape getShape() {
		return shape;
	}

	@Override
	public void setSize(float size) {
		this.size = size;
	}

	@Override
	public float getSize() {
		return size;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setColor(ColorValue color) {
		this.color = color;
	}

	@Override
	public ColorValue getColor() {
		return color;
	}

	@Override
	public void setStrength(int strength) {
		this.strength = strength;
	}

	@Override
	public int getStrength() {
		return strength;
	}

	@Override
	public void setZoomerScale(float scale) {
		zoomerScale = scale;
	}

	@Override
	public void setFontFamily(String family) {
		fontFamily = family;
	}

	@Override
	public String getFontFamily() {
		return fontFamily;
	}

	@Override
	public void setFontStyle(int style) {
		fontStyle = style;
	}

	@Override
	public int getFontStyle() {
		return fontStyle;
	}

	@Override
	public void setUnderlined(boolean underlined) {
		this.underlined = underlined;
	}

	@Override
	public boolean isUnderlined() {
		return underlined;
	}

	@Override
	public void setAlign(Paint.Align align) {
		this.align = align;
	}

	@Override
	public Paint.Align getAlign() {
		return align;
	}

	@Override
	public List<PaintItem> getAllItem() {
		// The live list, not a copy: changes go straight to the canvas.
		return items;
	}

	@Override
	public Bitmap getBitmap() {
		return bitmap;
	}
}
