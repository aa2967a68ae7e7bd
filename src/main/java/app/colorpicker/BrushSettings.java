package app.colorpicker;

/**
 * The brush the controller starts with.
 */
public class BrushSettings {
	public boolean showCursor;
	public String type;
	public float size;
	public int color;
	public boolean antialias;
	/**
	 * The magnifier's enlargement over the canvas zoom; InpaintProcessor hands it to the canvas.
	 */
	public float zoomerScale;
}
