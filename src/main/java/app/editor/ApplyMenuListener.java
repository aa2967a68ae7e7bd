/*
 * Runs the filter picked in a popup menu by passing the clicked item's id and the editor's current
 * bitmap to a background FilterTask.
 */
package app.editor;

import android.graphics.Bitmap;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

public class ApplyMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final EditorFragment editor;
    @Override
    public boolean onMenuItemClick (MenuItem item) {
        new EditorFragment.FilterTask(editor, item.getItemId()).execute(new Bitmap[]{editor.bitmap});
        // Returning true marks the click as handled.
        return true;
    }

    public ApplyMenuListener(EditorFragment editor) {
        this.editor = editor;
    }
}
