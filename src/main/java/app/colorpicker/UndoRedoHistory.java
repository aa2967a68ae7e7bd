/*
 * Keeps undo and redo stacks of PaintItem list snapshots, each matched by index with an integer in
 * a parallel selections list, and rebuilds all four lists from a Bundle before telling the
 * listener whether undo and redo are available.
 */
package app.colorpicker;

import android.os.Bundle;

import java.util.ArrayList;

public class UndoRedoHistory {

	public ArrayList<ArrayList<PaintItem>> undoStack = new ArrayList<ArrayList<PaintItem>>();
	public ArrayList<ArrayList<PaintItem>> redoStack = new ArrayList<ArrayList<PaintItem>>();
	public ArrayList<Integer> undoSelections = new ArrayList<Integer>();
	public ArrayList<Integer> redoSelections = new ArrayList<Integer>();

	public interface UndoStateListener {
		void onUndoRedoChanged(boolean canUndo, boolean canRedo);
	}

	public UndoRedoHistory(UndoStateListener listener) {
		this.listener = listener;
	}

	public UndoStateListener listener = null;

	public void restoreState(Bundle inState) {

		undoStack = new ArrayList<ArrayList<PaintItem>>();
		redoStack = new ArrayList<ArrayList<PaintItem>>();
		undoSelections = new ArrayList<Integer>();
		redoSelections = new ArrayList<Integer>();
		// The lists are replaced, not cleared; entries are read as UNDO_0 and UNDO_SELECTED_0 up
		// to the size minus one, and a missing size key reads as 0, leaving that stack empty.
		int count = inState.getInt("UNDO_SIZE");
		for (int i = 0; i < count; i++) {
			undoStack.add(inState.<PaintItem>getParcelableArrayList("UNDO_" + i));
			undoSelections.add(inState.getInt("UNDO_SELECTED_" + i));
		}
		count = inState.getInt("REDO_SIZE");
		for (int i = 0; i < count; i++) {
			redoStack.add(inState.<PaintItem>getParcelableArrayList("REDO_" + i));
			redoSelections.add(inState.getInt("REDO_SELECTED_" + i));
		}
		if (listener != null) {
			listener.onUndoRedoChanged(undoStack.size() > 0,
					redoStack.size() > 0);
		}
	}

}
