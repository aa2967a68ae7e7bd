/*
 * Forwards the contrast slider to the active tool as slider 1. Undo/redo is refreshed only when
 * the user moved the slider.
 */
package app.editor;

import android.widget.SeekBar;

public class ContrastSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final EditorFragment editor;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // GammaEffect ignores slider 1, so this does nothing while gamma is active.
        editor.tool.setProgress(1, progress, fromUser);
        if (fromUser)
            editor.updateUndoRedo();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    public ContrastSeekListener(EditorFragment editor) {
        this.editor = editor;
    }
}
