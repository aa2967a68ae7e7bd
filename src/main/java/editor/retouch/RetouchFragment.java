/*
 * Runs the retouch screen: it takes the preview bitmap from the activity-wide CameraModel, hands a
 * mutable copy to a PaintToolController, and routes toolbar clicks and menu items through the
 * controller's onToolSelected before its own handling. The controller reports undo and redo
 * availability through historyListener, which updates the menu saved in the menu field; that field
 * is set in onCreateOptionsMenu and cleared in onDestroyOptionsMenu. On done, the edited result
 * replaces the model's preview, and the old preview is kept as the undo bitmap. Leaving by done,
 * back or up stores the current zoom and scroll in the model so the previous screen can reuse
 * them. The controller is created in onActivityCreated, so the click, menu, save and destroy
 * handlers depend on that call having run first.
 */
package editor.retouch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.lifecycle.ViewModelProvider;

import app.camera.BaseCameraFragment;
import app.camera.CameraModel;
import app.colorpicker.MagnifierSettings;
import app.colorpicker.PaintToolController;
import app.colorpicker.UndoRedoHistory;

import app.photo.main.ActionHandle;
import app.photo.main.CropCallback;

import app.util.FileUtils;

import com.calroren.mycamera3.R;

public class RetouchFragment extends BaseCameraFragment implements View.OnClickListener, CropCallback {
    public CameraModel viewModel;
    public PaintToolController controller;
    public Menu menu = null;

    public UndoRedoHistory.UndoStateListener historyListener = new UndoRedoHistory.UndoStateListener() {
        @Override
        public void onUndoRedoChanged(boolean canUndo, boolean canRedo) {
            // The field is read once into a local. It is null before the options menu is created
            // and after it is destroyed, so history changes reported then are ignored.
            final Menu menu = RetouchFragment.this.menu;

            if (menu == null) return; // fast return

            MenuItem undo = menu.findItem(R.id.undo);
            MenuItem redo = menu.findItem(R.id.redo);

            if (undo != null) {
                undo.setEnabled(canUndo);
                if (canUndo) {
                    undo.setIcon(R.drawable.undo);
                } else {
                    // A disabled item gets a transparent icon instead of its drawable, so it shows
                    // no image while it stays in the menu.
                    undo.setIcon(new ColorDrawable(Color.TRANSPARENT));
                }
            }
            if (redo != null) {
                redo.setEnabled(canRedo);
                if (canRedo) {
                    redo.setIcon(R.drawable.redo);
                } else {
                    redo.setIcon(new ColorDrawable(Color.TRANSPARENT));
                }
            }
        }
    };

    public RetouchFragment() {

    }

    /**
     * @param savedInstanceState If the fragment is being re-created from
     *                           a previous saved state, this is the state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The ViewModel is scoped to the activity, so this screen and the screens before and after
        // it share the same preview bitmap, zoom and scroll.
        viewModel = new ViewModelProvider(requireActivity()).get(CameraModel.class);

        controller = new PaintToolController();
        controller.setActivity(getActivity(), true);

        FrameLayout viewContainer = getActivity().findViewById(R.id.viewContainer);
        RelativeLayout view_Layout = getActivity().findViewById(R.id.viewLayout);

        // make a mutable copy for editing
        Bitmap bitmap = viewModel.previewBitmap.copy(viewModel.previewBitmap.getConfig(), true);

        // The controller edits only the copy, so the model's preview stays unchanged until done
        // commits the result.
        controller.startEditing(view_Layout, bitmap, historyListener);

        // State is restored after startEditing so it applies to the editing session just created.
        if (savedInstanceState != null)
            controller.restoreState(savedInstanceState);

        // handle zoom/scroll
        if (viewModel.curZoom > 0) {
            // The zoom and scroll handed over by the previous screen are applied once. Resetting
            // curZoom to -1 means a later recreation does not apply them again.
            controller.setViewTransform(viewModel.curZoom, viewModel.curScroll);
            // clear so it is one-time only
            viewModel.curZoom = -1;
        }

        // Get the bottom toolbar views.
        getActivity().findViewById(R.id.draw_edit).setOnClickListener(this);

        // The three retouch tools are routed to onClick, where controller.onToolSelected handles
        // them.
        getActivity().findViewById(R.id.retouch_smooth).setOnClickListener(this);
        getActivity().findViewById(R.id.retouch_sharp).setOnClickListener(this);
        getActivity().findViewById(R.id.retouch_patch).setOnClickListener(this);

        getActivity().findViewById(R.id.done).setOnClickListener(this);
        // the canvas follows the stored magnifier setting from the start, as on the draw screen
        controller.canvas.magnifierEnabled = MagnifierSettings.isMagnifierEnabled(getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Popups opened by the controller are dismissed so they do not outlive the fragment.
        controller.dismissPopups();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, including undo, redo and magnifier, first goes to the controller. The method
        // always returns false.
        final int id = item.getItemId();

        // call common handler
        controller.onToolSelected(id);

        // handle magnifier
        if (id == R.id.magnifier) {
            // The stored setting, the canvas flag and the checkbox flip together. For example, a
            // stored true becomes false, the canvas magnifier turns off and the item is unchecked.
            boolean enabled = MagnifierSettings.isMagnifierEnabled(getContext());
            MagnifierSettings.setMagnifierEnabled(getContext(), !enabled);
            controller.canvas.magnifierEnabled = !enabled;
            menu.findItem(R.id.magnifier).setChecked(!enabled);
        }
        return false;
    }

    /**
     * An unmodified canvas stores the view and returns false at once. A modified one shows a
     * confirmation dialog and returns true, and the yes button then pops the back stack itself.
     */
    @Override
    public boolean handleBack(ActionHandle handle) {
        // check if pixels are changed
        if (!controller.modified) {
            // remember zoom and scroll
            viewModel.curScroll = controller.getScroll();
            viewModel.curZoom = controller.getZoom();
            return false; // exit confirmed immediately
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(FileUtils.getExitMessage(getContext()));

            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // remember zoom and scroll
                    viewModel.curScroll = controller.getScroll();
                    viewModel.curZoom = controller.getZoom();

                    // The view is stored before popping so the previous screen sees the latest
                    // zoom and scroll.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });

            // No only dismisses the dialog, and editing continues with all changes kept.
            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // nothing to do
                }
            });
            builder.show();
            return true;
        }
    }

    @Override
    public void onClick(View view) {
        // If the controller consumes the id as a tool, nothing else runs.
        final int id = view.getId();

        // call common handler
        if (controller.onToolSelected(id))
            return;

        switch (id) {
            case R.id.done:
                // With no pixel changes, the preview and undo bitmap are left as they were, and
                // only the view position is passed back.
                if (controller.modified) {
                    // Stores the untouched preview as the undo bitmap before the edited
                    // result replaces the preview.
                    viewModel.setUndoBitmap(viewModel.previewBitmap);
                    viewModel.previewBitmap = controller.canvas.getResultBitmap(true);
                }
                // Zoom and scroll are stored whether or not the image changed.
                viewModel.curScroll = controller.getScroll();
                viewModel.curZoom = controller.getZoom();

                getActivity().getSupportFragmentManager().popBackStack();
                break;
            default:
                // non-tool views
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // we need options for undo/redo menu items
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        inflater.inflate(R.menu.retouch, menu);
        // The checkbox starts from the stored setting, matching the canvas flag set in
        // onActivityCreated.
        menu.findItem(R.id.magnifier).setChecked(MagnifierSettings.isMagnifierEnabled(getContext()));
    }

    @Override
    public void onDestroyOptionsMenu() {
        // Clearing the reference makes later history callbacks return early instead of touching a
        // destroyed menu.
        this.menu = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_retouch, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        controller.saveState(savedInstanceState);
    }

    @Override
    public boolean handleHomeUp(ActionHandle handle) {
        // Up goes through the same unsaved-changes check as back.
        return handleBack(handle);
    }

    @Override
    public boolean hasUpButton() {
        return true;
    }
}
