/*
 * Fits the target's layout height to the part of the window left visible whenever a large band at
 * the bottom gets covered, and restores the full root height when it is uncovered, checking on
 * each global layout pass.
 */
package app.colorpicker;

import android.graphics.Rect;
import android.view.ViewTreeObserver;

public class KeyboardHeightListener implements ViewTreeObserver.OnGlobalLayoutListener {


	public final PopupAnchor target;

	public KeyboardHeightListener(PopupAnchor target) {
		this.target = target;
	}

	@Override
	public void onGlobalLayout() {
		Rect rect = new Rect();
		target.anchorView.getWindowVisibleDisplayFrame(rect);
		int visibleBottom = rect.bottom;
		// anchorHeight holds the last visible bottom, so passes that leave it unchanged do
		// nothing; e.g. root 2000 and bottom 1200 cover 800, which is above 500, so the height
		// becomes 1200.
		if (visibleBottom != target.anchorHeight) {
			int rootHeight = target.anchorView.getRootView().getHeight();
			int coveredHeight = rootHeight - visibleBottom;
			// more than a quarter of the screen covered means the keyboard is shown
			if (coveredHeight > rootHeight / 4) {
				target.layoutParams.height = rootHeight - coveredHeight;
			} else {
				target.layoutParams.height = rootHeight;
			}
			target.anchorView.requestLayout();
			target.anchorHeight = visibleBottom;
		}
	}

}
