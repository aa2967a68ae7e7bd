/*
 * Finishes the active tool. It restores the tools panel and magic button, hides the tuner, renders
 * the result and passes a non-null bitmap to applyResult.
 */
package app.editor;

import android.graphics.Bitmap;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.calroren.mycamera3.R;

public class ConfirmClickListener implements View.OnClickListener {
    public final EditorFragment editor;

    @Override
    public void onClick(View v) {
        editor.getActivity().findViewById(R.id.tools).setVisibility(View.VISIBLE);
        editor.getActivity().findViewById(R.id.tuner).setVisibility(View.INVISIBLE);
        ((FloatingActionButton) editor.getActivity().findViewById(R.id.fabMagic)).setVisibility(View.VISIBLE);
        Bitmap result = editor.tool.render();
        if (result != null) {
            EditorFragment.applyResult(editor, result);
        }
        // The tool is cleared only after rendering. Undo/redo is refreshed afterwards so it
        // reflects the applied result with no tool open.
        editor.tool = null;
        editor.updateUndoRedo();
        editor.setActionsEnabled(false);
    }

    public ConfirmClickListener(EditorFragment editor) {
        this.editor = editor;
    }
}
