/*
 * Forwards the brightness slider to the active tool as slider 0. Undo/redo is refreshed only for
 * user drags, not for programmatic setProgress calls.
 */
package app.editor;

import android.widget.SeekBar;

public class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final EditorFragment editor;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // editor.tool must be set while this slider is shown.
        editor.tool.setProgress(0, progress, fromUser);
        if (fromUser)
            editor.updateUndoRedo();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    public BrightnessSeekListener(EditorFragment editor) {
        this.editor = editor;
    }
}
