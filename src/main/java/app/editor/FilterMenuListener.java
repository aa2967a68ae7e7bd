/*
 * Starts a background FilterTask for the picked filter id on the editor's current bitmap. Every
 * click counts as handled.
 */
package app.editor;

import android.graphics.Bitmap;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

public class FilterMenuListener implements PopupMenu.OnMenuItemClickListener {

    public final EditorFragment editor;

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        new EditorFragment.FilterTask(editor, item.getItemId()).execute(new Bitmap[]{editor.bitmap});
        return true;
    }

    public FilterMenuListener(EditorFragment editor) {
        this.editor = editor;
    }
}
