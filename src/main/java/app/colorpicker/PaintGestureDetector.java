package app.colorpicker;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns the canvas's touches, in picture coordinates, into work: drawing pens make a stroke along
 * the finger, while the edit, text and object eraser tools go to the selection controller.
 */
public class PaintGestureDetector {
	public final SelectionController selection;
	public final GestureDetector detector;
	/**
	 * The stroke being drawn, shown by the canvas until the finger lifts.
	 */
	public StrokeItem stroke;
	public PathData pathData;

	public PaintGestureDetector(Context context, SelectionController selection) {
		this.selection = selection;
		detector = new GestureDetector(context, selection);
	}

	public boolean onTouchEvent(MotionEvent event) {
		PaintCanvas canvas = selection.canvas;
		PenMode pen = canvas.getPen();
		// Edit mode and the non-drawing tools go to the gesture detector, so those touches select
		// and move items and never start a stroke.
		if (canvas.editMode || pen == PenType.NO || pen == PenType.TEXT || pen == PenType.OBJ_ERASER)
			return detector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				pathData = new PathData();
				pathData.addPoint(event.getX(), event.getY());
				if (pen == PenType.SMOOTH)
					stroke = new BlurStroke(canvas);
				else if (pen == PenType.SHARP)
					stroke = new SharpenStroke(canvas);
				else if (pen == PenType.PATCH)
					stroke = new PatchStroke(canvas);
				else
					stroke = new StrokeItem(canvas);
				stroke.setPathData(pathData);
				break;
			case MotionEvent.ACTION_MOVE:
				// A move or lift with no stroke from a down under a drawing pen is ignored.
				if (stroke == null)
					break;
				pathData.addPoint(event.getX(), event.getY());
				// The same points are handed over again so the stroke rebuilds its path and moves
				// to their new top-left.
				stroke.setPathData(pathData);
				break;
			case MotionEvent.ACTION_UP:
				if (stroke == null)
					break;
				stroke.endRawDraw();
				canvas.addItem(stroke);
				stroke = null;
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled stroke is dropped without being added to the canvas.
				stroke = null;
				break;
		}
		canvas.redraw();
		return true;
	}
}
