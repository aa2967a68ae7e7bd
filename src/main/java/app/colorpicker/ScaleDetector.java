package app.colorpicker;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Tracks pinch and double-tap scaling. touchState 0 means no double-tap scale is in progress.
 */
public class ScaleDetector {
	public float prevFocusX;
	public float prevFocusY;

	public float getScaleFactor() {
		if (isDoubleTapScaling()) {
			// Double-tap zoom
			boolean invert = shrinking && currentSpan < prevSpan || !shrinking && currentSpan > prevSpan;
			// Example: prevSpan 200 and currentSpan 300 give a ratio of 0.5 * 0.5 = 0.25. That
			// yields 1.25 when the change matches the shrinking flag as coded, and 0.75 otherwise.
			float ratio = Math.abs(1 - (currentSpan / prevSpan)) * SCALE_DAMPING;
			// A span of zero or less returns 1 and discards the float division result.
			return prevSpan <= 0 ? 1 : invert ? ratio + 1 : 1 - ratio;
		} else {
			// Pinch zoom
			return prevSpan > 0 ? currentSpan / prevSpan : 1;
		}
	}

	private static final float SCALE_DAMPING = 0.5f;
	public int touchState = 0;
	public boolean inProgress;
	public float currentSpan;
	public float prevSpan;
	public float initialSpan;
	public float focusX;
	public float focusY;
	public float doubleTapX;
	public float doubleTapY;
	public boolean doubleTapEnabled;
	public GestureDetector gestureDetector;
	public boolean shrinking;
	public boolean multiTouch;
	public int minSpan;
	public int touchSlop;
	public long downTime;
	public final ScaleListener listener;
	public final Handler handler;
	public final Context context;

	public ScaleDetector(Context context, ScaleListener listener) {
		this.context = context;
		this.listener = listener;

		// Twice the system touch slop.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 2;
		context.getResources();
		// 27 mm converted to pixels and rounded to the nearest pixel.
		minSpan = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 27f, context.getResources().getDisplayMetrics()) + 0.5f);
		// A null handler makes GestureDetector use the looper of the thread that creates it.
		handler = null;
		int version = context.getApplicationInfo().targetSdkVersion;
		if (version > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			setDoubleTapEnabled(true);
		}
		if (version > Build.VERSION_CODES.LOLLIPOP_MR1) {
			multiTouch = true;
		}
	}

	/**
	 * Follows the fingers as ScaleGestureDetector does: focusX/focusY is their centre and
	 * currentSpan their spread. With two or more fingers down the gesture begins at once when
	 * multiTouch is set, else once the span is minSpan and has changed by touchSlop. Each move is
	 * reported to onScale, with prevSpan and prevFocusX/prevFocusY as they were at the report before.
	 * A finger going down or up ends the gesture, and the fingers then down begin a new one. After a
	 * double tap the one finger scales about the tapped point, with twice its height from it as the
	 * span, once that has changed by touchSlop, until it lifts.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (doubleTapEnabled)
			gestureDetector.onTouchEvent(event);
		boolean pointerUp = action == MotionEvent.ACTION_POINTER_UP;
		boolean changed = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || pointerUp
				|| action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
		int skip = pointerUp ? event.getActionIndex() : -1;
		int count = 0;
		float sumX = 0, sumY = 0, dev = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i != skip) {
				sumX += event.getX(i);
				sumY += event.getY(i);
				count++;
			}
		}
		focusX = sumX / count;
		focusY = sumY / count;
		for (int i = 0; i < event.getPointerCount(); i++)
			if (i != skip)
				dev += (float) Math.hypot(event.getX(i) - focusX, event.getY(i) - focusY);
		currentSpan = dev / count * 2;
		if (isDoubleTapScaling()) {
			focusX = doubleTapX;
			focusY = doubleTapY;
			shrinking = event.getY() < doubleTapY;
			currentSpan = Math.abs(event.getY() - doubleTapY) * 2;
		}
		if (changed) {
			if (inProgress) {
				listener.onScaleEnd(this);
				inProgress = false;
			}
			prevSpan = initialSpan = currentSpan;
			downTime = event.getDownTime();
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			touchState = 0;
			return true;
		}
		if (!inProgress && (isDoubleTapScaling() ? Math.abs(currentSpan - initialSpan) > touchSlop
				: count >= 2 && (multiTouch
				|| currentSpan >= minSpan && Math.abs(currentSpan - initialSpan) > touchSlop))) {
			prevSpan = currentSpan;
			prevFocusX = focusX;
			prevFocusY = focusY;
			inProgress = true;
			listener.onScaleBegin(this);
		}
		if (action == MotionEvent.ACTION_MOVE && inProgress && listener.onScale(this)) {
			prevSpan = currentSpan;
			prevFocusX = focusX;
			prevFocusY = focusY;
		}
		return true;
	}

	public final boolean isDoubleTapScaling() {
		return touchState != 0;
	}

	public void setDoubleTapEnabled(boolean value) {
		doubleTapEnabled = value;
		// The detector is created only once, and disabling double tap keeps it.
		if (value && gestureDetector == null) {
			GestureDetector.OnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					doubleTapX = e.getX();
					doubleTapY = e.getY();
					// Sets touchState to 1, which makes isDoubleTapScaling true.
					touchState = 1;
					return true;
				}
			};
			gestureDetector = new GestureDetector(this.context, listener, handler);
		}
	}

	public  interface ScaleListener {
		boolean onScale(ScaleDetector detector);
		void onScaleBegin(ScaleDetector detector);
		boolean onScaleEnd(ScaleDetector detector);
	}
}
