package app.colorpicker;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Selects the item under a tap and, in edit mode, moves the selected item with the finger. Touches
 * arrive in picture coordinates.
 */
public class SelectionController extends GestureDetector.SimpleOnGestureListener {
	public interface SelectionListener {
		/**
		 * touched is true when the tap fell on the item that was already selected.
		 */
		void onSelectionChanged(PaintSettings settings, SelectableItem item, boolean selected, boolean touched);

		void onCanvasTap(PaintSettings settings, float x, float y);
	}

	public final PaintCanvas canvas;
	public final SelectionListener listener;
	public SelectableItem selected;
	public boolean dragging;

	public SelectionController(PaintCanvas canvas, SelectionListener listener) {
		this.canvas = canvas;
		this.listener = listener;
	}

	/**
	 * Makes item the selected one, or clears the selection for null. With notify the listener
	 * hears of it.
	 */
	public void select(SelectableItem item, boolean notify) {
		if (selected != null)
			selected.selected = false;
		selected = item;
		if (item != null)
			item.selected = true;
		canvas.setMode(2);
		canvas.redraw();
		if (notify)
			listener.onSelectionChanged(canvas, item, item != null, false);
	}

	/**
	 * The topmost item under the point, or null.
	 */
	public SelectableItem findItem(float x, float y) {
		// Searches from the end of the list, so where items overlap the one added last wins.
		for (int i = canvas.items.size() - 1; i >= 0; i--) {
			PaintItem item = canvas.items.get(i);
			if (item instanceof SelectableItem && ((SelectableItem) item).contains(x, y))
				return (SelectableItem) item;
		}
		return null;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Each touch starts as no drag, so a new drag takes its own history entry.
		dragging = false;
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		SelectableItem item = findItem(e.getX(), e.getY());
		if (item != null) {
			// A tap on the item already selected only reports touched; the selection stays as it
			// is.
			if (item == selected)
				listener.onSelectionChanged(canvas, item, true, true);
			else
				select(item, true);
		} else {
			if (selected != null)
				select(null, true);
			// The point is reported even when the tap only cleared the selection.
			listener.onCanvasTap(canvas, e.getX(), e.getY());
		}
		return true;
	}

	/**
	 * The second tap of a quick pair counts as a tap of its own.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return onSingleTapUp(e);
	}

	/**
	 * A drag that starts on the selected item moves it; the history entry is taken before the
	 * first move.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (!canvas.editMode || selected == null || !selected.isInteractive())
			return false;
		if (!dragging) {
			// e1 may be null. A drag that did not begin on the selected item neither moves it nor
			// adds history.
			if (e1 == null || !selected.contains(e1.getX(), e1.getY()))
				return false;
			// One entry per drag, taken before the item moves, so undo restores its position from
			// before the drag.
			canvas.addHistory(0);
			dragging = true;
		}
		// The distances are previous point minus current, hence the negation.
		selected.move(-distanceX, -distanceY);
		canvas.redraw();
		return true;
	}
}
