package app.colorpicker;

import app.util.FileUtils;

/**
 * Places the entered text as a new text item at the tapped point. Empty text places nothing.
 */
public class TextPlaceCallback implements FileUtils.TextInputListener {
	public final PaintToolController controller;
	public final float x;
	public final float y;

	public TextPlaceCallback(PaintToolController controller, float x, float y) {
		this.controller = controller;
		this.x = x;
		this.y = y;
	}

	@Override
	public void onTextEntered(String text) {
		if (text.length() == 0)
			return;
		// The new item takes the controller's current settings; the tap point becomes its first
		// line's baseline start.
		controller.canvas.addItem(new TextItem(controller.settings, text, x, y));
	}
}
