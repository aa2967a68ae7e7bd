/*
 * Switches the fragment between showing originals and scans from a popup menu. A choice acts only
 * if it changes fragment.showingOriginals: it checks its own item, unchecks the other in
 * fragment.menu, and refreshes the grid. Choosing the current mode again does nothing.
 */
package app.gallery.actions;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.calroren.mycamera3.R;

public class ViewModeListener implements PopupMenu.OnMenuItemClickListener {
    public final GalleryFragment fragment;

    public ViewModeListener(GalleryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.view_originals:
                if (!fragment.showingOriginals) {
                    fragment.showingOriginals = true;
                    item.setChecked(true);
                    // fragment.menu must be set before a mode can be switched.
                    fragment.menu.findItem(R.id.view_scans).setChecked(false);
                    fragment.refreshGrid();
                }
                return true;
            case R.id.view_scans:
                if (fragment.showingOriginals) {
                    fragment.showingOriginals = false;
                    item.setChecked(true);
                    fragment.menu.findItem(R.id.view_originals).setChecked(false);
                    fragment.refreshGrid();
                }
                return true;
            default:
                break;
        }
        // Every click is reported as handled, unknown items included.
        return true;
    }
}
