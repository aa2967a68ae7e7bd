package app.editor;

import android.view.MenuItem;

import b.b.q.p0;
import b.m.d.r;
import b.m.d.z;

import app.draw.DrawFragment;
import app.inpaint.InpaintFragment;
import editor.retouch.RetouchFragment;
import com.calroren.mycamera3.MainActivity;
import com.calroren.mycamera3.R;

public class ToolMenuListener implements p0.b_2 {
    public final EditorFragment editor;

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The same three steps repeat in each case: save the preview, then open the tool fragment.
        b.m.d.e activity = editor.p();
        switch (item.getItemId()) {
            case R.id.retouch:
                // The bitmap, zoom and scroll are stored before the fragment changes so the new
                // tool can open at the same view.
                editor.editState.previewBitmap = editor.bitmap;
                editor.editState.focusDistance = editor.imageView.getAbsZoom();
                editor.editState.focusPoint = editor.imageView.getAbsScroll();
                // When the host is not a MainActivity, the state is still saved but no fragment is
                // shown.
                if (activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    r fragmentManager = mainActivity.o();
                    z transaction = new b.m.d.a_2(fragmentManager);
                    // The new fragment is stored as current in the same expression that adds it to
                    // the container.
                    transaction.f(R.id.container, mainActivity.currentFragment = new RetouchFragment());
                    // Added to the back stack so that Back returns to the editor.
                    transaction.c(null);
                    // The same value is used for all three tools, so their transitions match.
                    transaction.f = 4099;
                    transaction.d();
                    // Runs after the transaction is committed, when the current fragment has
                    // already been changed.
                    mainActivity.onFragmentChanged();
                }
                break;
            case R.id.draw_draw:
                editor.editState.previewBitmap = editor.bitmap;
                editor.editState.focusDistance = editor.imageView.getAbsZoom();
                editor.editState.focusPoint = editor.imageView.getAbsScroll();
                if (activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    r fragmentManager = mainActivity.o();
                    z transaction = new b.m.d.a_2(fragmentManager);
                    transaction.f(R.id.container, mainActivity.currentFragment = new DrawFragment());
                    transaction.c(null);
                    transaction.f = 4099;
                    transaction.d();
                    mainActivity.onFragmentChanged();
                }
                break;
            case R.id.inpaint:
                editor.editState.previewBitmap = editor.bitmap;
                editor.editState.focusDistance = editor.imageView.getAbsZoom();
                editor.editState.focusPoint = editor.imageView.getAbsScroll();
                if (activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    r fragmentManager = mainActivity.o();
                    z transaction = new b.m.d.a_2(fragmentManager);
                    transaction.f(R.id.container, mainActivity.currentFragment = new InpaintFragment());
                    transaction.c(null);
                    transaction.f = 4099;
                    transaction.d();
                    mainActivity.onFragmentChanged();
                }
                break;
            default:
                break;
        }
        return true;
    }

    public ToolMenuListener(EditorFragment editor) {
        this.editor = editor;
    }
}
