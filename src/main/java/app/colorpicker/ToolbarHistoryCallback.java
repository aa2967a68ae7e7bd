package app.colorpicker;

/**
 * Passes the undo and redo state on to the screen's listener. An undo level means the picture has
 * been edited, which the controller keeps in modified.
 */
public class ToolbarHistoryCallback implements UndoRedoHistory.UndoStateListener {
	public final PaintToolController controller;
	public final UndoRedoHistory.UndoStateListener listener;

	public ToolbarHistoryCallback(PaintToolController controller, UndoRedoHistory.UndoStateListener listener) {
		this.controller = controller;
		this.listener = listener;
	}

	@Override
	public void onUndoRedoChanged(boolean canUndo, boolean canRedo) {
		// Stays set once an edit was made: the undo stack is capped, so it may empty while the
		// picture is still changed.
		if (canUndo)
			controller.modified = true;
		// The listener hears every change, including undo and redo both turning off.
		listener.onUndoRedoChanged(canUndo, canRedo);
	}
}
