package app.colorpicker;

/**
 * The shape a stroke takes; every stroke follows the finger.
 */
public enum StrokeShape {
	HAND_WRITE;

	/**
	 * Returns itself, since there is only one shape.
	 */
	public StrokeShape asItem() {
		return this;
	}
}
