package app.colorpicker;

import app.util.FileUtils;

/**
 * Puts the entered text into the edited text item; emptied text removes the item.
 */
public class TextEditCallback implements FileUtils.TextInputListener {
	public final PaintToolController controller;
	public final TextItem item;

	public TextEditCallback(PaintToolController controller, TextItem item) {
		this.controller = controller;
		this.item = item;
	}

	@Override
	public void onTextEntered(String text) {
		if (text.length() == 0) {
			// An emptied text removes the item, and no history entry is taken here.
			controller.canvas.removeItem(item, false);
			return;
		}
		// The entry is taken before the text changes, so undo brings back the old text.
		controller.canvas.addHistory(2);
		item.text = text;
		item.refresh();
	}
}
