/*
 * Switches from the editor to the retouch, drawing or inpaint screen. Before switching, each
 * branch saves the current bitmap, zoom and scroll in the editor's shared editState, so the next
 * screen starts from the same image and view. The new fragment replaces the container and is added
 * to the back stack.
 */
package app.editor;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.draw.DrawFragment;
import app.inpaint.InpaintFragment;
import editor.retouch.RetouchFragment;
import com.calroren.mycamera3.MainActivity;
import com.calroren.mycamera3.R;

public class ToolMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final EditorFragment editor;

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        FragmentActivity activity = editor.getActivity();
        switch (item.getItemId()) {
            case R.id.retouch:
                // State is saved before the activity check, so it is updated even when no switch
                // happens.
                editor.editState.previewBitmap = editor.bitmap;
                editor.editState.curZoom = editor.imageView.getAbsZoom();
                editor.editState.curScroll = editor.imageView.getAbsScroll();
                // Only a MainActivity host can switch screens. A null activity fails instanceof,
                // and nothing changes on screen.
                if (activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
                    // The new fragment is recorded as currentFragment in the same expression that
                    // passes it to the transaction.
                    transaction.replace(R.id.container, mainActivity.currentFragment = new RetouchFragment());
                    // With this back stack entry, Back pops the transaction and shows the editor
                    // again.
                    transaction.addToBackStack(null);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.commit();
                    // The activity is notified right after commit, which only schedules the
                    // transaction.
                    mainActivity.onFragmentChanged(mainActivity.currentFragment);
                }
                break;
            case R.id.draw_draw:
                // Same save-and-replace steps as for retouch, with a DrawFragment.
                editor.editState.previewBitmap = editor.bitmap;
                editor.editState.curZoom = editor.imageView.getAbsZoom();
                editor.editState.curScroll = editor.imageView.getAbsScroll();
                if (activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, mainActivity.currentFragment = new DrawFragment());
                    transaction.addToBackStack(null);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.commit();
                    mainActivity.onFragmentChanged(mainActivity.currentFragment);
                }
                break;
            case R.id.inpaint:
                // Same steps again, with an InpaintFragment.
                editor.editState.previewBitmap = editor.bitmap;
                editor.editState.curZoom = editor.imageView.getAbsZoom();
                editor.editState.curScroll = editor.imageView.getAbsScroll();
                if (activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, mainActivity.currentFragment = new InpaintFragment());
                    transaction.addToBackStack(null);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.commit();
                    mainActivity.onFragmentChanged(mainActivity.currentFragment);
                }
                break;
            // Other ids do nothing but still count as handled.
            default:
                break;
        }
        return true;
    }

    public ToolMenuListener(EditorFragment editor) {
        this.editor = editor;
    }
}
