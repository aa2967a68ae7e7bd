package app.colorpicker;

import android.view.View;

/**
 * Holds the controller and the anchor view, and declares no methods.
 */
public class MenuDismissListener implements b.b.q.p0.a_2 {
	public final PaintToolController owner;
	public final View anchor;

	public MenuDismissListener(PaintToolController owner, View anchor) {
		this.owner = owner;
		this.anchor = anchor;
	}
}
