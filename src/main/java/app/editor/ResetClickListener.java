/*
 * Sets both sliders to the positions the active tool reports. The slider listeners then receive
 * fromUser false, so the tool updates without an undo/redo refresh.
 */
package app.editor;

import android.view.View;
import android.widget.SeekBar;

public class ResetClickListener implements View.OnClickListener {
    public final EditorFragment editor;
    public final SeekBar brightnessBar;
    public final SeekBar contrastBar;

    @Override
    public void onClick(View v) {
        int[] data = editor.tool.getProgress();
        brightnessBar.setProgress(data[0]);
        contrastBar.setProgress(data[1]);
    }

    public ResetClickListener(EditorFragment editor, SeekBar brightnessBar, SeekBar contrastBar) {
        this.editor = editor;
        this.brightnessBar = brightnessBar;
        this.contrastBar = contrastBar;
    }
}
