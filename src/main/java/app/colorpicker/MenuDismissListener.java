package app.colorpicker;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

/**
 * Removes the throwaway anchor view from the canvas once the item menu has closed.
 */
public class MenuDismissListener implements PopupMenu.OnDismissListener {
	public final PaintToolController owner;
	public final View anchor;

	public MenuDismissListener(PaintToolController owner, View anchor) {
		this.owner = owner;
		this.anchor = anchor;
	}

	@Override
	public void onDismiss(PopupMenu menu) {
		owner.canvas.removeView(anchor);
	}
}
