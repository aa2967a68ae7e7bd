/*
 * Dispatches the edit menu. Adjustable effects open a slider tool, and one-shot effects run at
 * once in a background FilterTask on the current bitmap.
 */
package app.editor;

import android.graphics.Bitmap;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.calroren.mycamera3.R;

public class EditMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final EditorFragment editor;

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        editor.getActivity();
        switch (item.getItemId()) {
            case R.id.brightness:
            case R.id.gamma:
            case R.id.color:
                // Brightness, gamma and color get their sliders through setupTool.
                EditorFragment.setupTool(editor, item.getItemId());
                break;
            case R.id.negative:
            case R.id.auto:
                new EditorFragment.FilterTask(editor, item.getItemId()).execute(new Bitmap[]{editor.bitmap});
                break;
            // Other ids are ignored, but the click is still reported as handled.
            default:
                break;
        }
        return true;
    }

    public EditMenuListener(EditorFragment editor) {
        this.editor = editor;
    }
}
