package app.colorpicker;

/**
 * Called by the canvas once it has its size, to load the tool settings into it.
 */
public interface CanvasSetupCallback {
	/**
	 * Runs once, on the canvas's first size; the canvas passes itself.
	 */
	void configure(PaintSettings settings);
}
