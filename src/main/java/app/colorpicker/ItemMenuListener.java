/*
 * Handles clicks in a canvas item's popup menu. Edit and style entries open editors chosen by item
 * type. Up and down move the item one place in canvas.items after recording history, and delete
 * removes it. Every click returns true.
 */
package app.colorpicker;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.calroren.mycamera3.R;

public class ItemMenuListener implements PopupMenu.OnMenuItemClickListener {
	public final PaintToolController owner;
	public final SelectableItem item;

	public ItemMenuListener(PaintToolController owner, SelectableItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// item here is the menu entry, and this.item is the canvas item.
		switch (item.getItemId()) {
			case R.id.menu_edit:
				owner.showTextEditor(this.item);
				break;
			case R.id.menu_style_color:
				if (this.item instanceof TextItem) {
					owner.showTextSettings();
				} else if (this.item instanceof StrokeItem) {
					owner.showPenSettings();
				}
				break;
			case R.id.menu_up: {
				moveItemUp(owner, this.item);
				break;
			}
			case R.id.menu_down: {
				moveItemDown(owner, this.item);
				break;
			}
			case R.id.menu_delete:
				((PaintCanvas) owner.settings).removeItem(this.item, false);
				break;
		}
		return true;
	}

	private void moveItemUp(PaintToolController owner, SelectableItem item) {
		PaintCanvas canvas = ((PaintCanvas) owner.settings);

		// throw null raises a NullPointerException.
		if (canvas == null) throw null;

		if (item == null) {
			throw new RuntimeException("item is null");
		}

		// The selection is cleared before reordering.
		canvas.selectItem(null);
		int index = canvas.items.indexOf(item);

		// Up means a higher index, so the last item and items not found stay put. For [A,B,C],
		// moving A gives [B,A,C].
		if (index < 0 || index >= canvas.items.size() - 1) {
			return;
		}

		// The history entry is recorded before the list is reordered, so undo brings the old order
		// back.
		canvas.addHistory(2);
		canvas.items.remove(item);
		canvas.items.add(index + 1, item);
		canvas.redraw();
	}

	private void moveItemDown(PaintToolController owner, SelectableItem item) {
		PaintCanvas canvas = ((PaintCanvas) owner.settings);

		if (canvas == null) throw null;

		if (item == null) {
			throw new RuntimeException("item is null");
		}

		canvas.selectItem(null);
		int index = canvas.items.indexOf(item);

		// The first item stays put, and so does an item not found, whose index is -1.
		if (index <= 0 || index >= canvas.items.size()) {
			return;
		}

		canvas.addHistory(2);
		canvas.items.remove(item);
		canvas.items.add(index - 1, item);
		canvas.redraw();
	}
}
