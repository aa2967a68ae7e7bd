package app.gallery.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.camera.BaseCameraFragment;
import app.camera.CameraModel;
import app.camera.preview.CameraFragment;
import app.util.FileUtils;

import com.bumptech.glide.Glide;
import com.calroren.mycamera3.MainActivity;
import com.calroren.mycamera3.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The first screen: a grid of the media store's images, either the scans or the originals. A tap
 * opens an image; a long press starts selecting images to share, export or delete.
 */
public class GalleryFragment extends BaseCameraFragment
        implements ImageSelection.SelectionListener, LoaderManager.LoaderCallbacks<List<MediaStoreData>> {

    /**
     * Scans are the images the editor saves, named Scan_ and the time in milliseconds by
     * FileUtils.newImageUri; originals are all images. GLOB is case-sensitive and takes _ as itself.
     */
    public static final String SCAN_SELECTION = MediaStore.Images.Media.DISPLAY_NAME + " GLOB ? AND NOT "
            + MediaStore.Images.Media.DISPLAY_NAME + " GLOB ?";
    /**
     * Together the two patterns keep Scan_, one or more digits and .jpg. Scan_123.jpg matches the
     * first and not the second. Scan_12a.jpg matches both and is dropped. Scan_.jpg fails the
     * first, which needs at least one digit.
     */
    public static final String SCAN_NAME_PATTERN = "Scan_[0-9]*.jpg";
    public static final String SCAN_NAME_NOT_DIGITS = "Scan_*[^0-9]*.jpg";

    public CameraModel cameraModel;
    public ImageSelection selection;
    public ImageRequestManager glide;
    public RecyclerView recyclerView;
    public Menu menu;
    /**
     * A snapshot of the selection, taken when a menu item is picked. Exports read it later in
     * onActivityResult, after the selection may have changed.
     */
    public ArrayList<Uri> selectedUris = new ArrayList<>();
    /**
     * Read only in onCreateLoader, so a change takes effect through refreshGrid.
     */
    public boolean showingOriginals = false;
    public boolean pickMode = false;
    public boolean selectMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gallery_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cameraModel = new ViewModelProvider(requireActivity()).get(CameraModel.class);
        // The app's Glide module has Glide hand out ImageRequestManagers.
        glide = (ImageRequestManager) Glide.with(this);
        recyclerView = view.findViewById(R.id.recycler);
        // Three columns.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        // With id 0 already present, initLoader reuses the existing loader and delivers its last
        // data again after the view is recreated.
        LoaderManager.getInstance(this).initLoader(0, null, this);
        // MainActivity's current screen; after the share screen's Done, its back stack listener
        // names the gallery that this new one replaces.
        ((MainActivity) requireActivity()).onFragmentChanged(this);
    }

    @NonNull
    @Override
    public Loader<List<MediaStoreData>> onCreateLoader(int id, Bundle args) {
        // An original is picked to make a new scan from; a scan opens as it is.
        pickMode = showingOriginals;
        if (showingOriginals) {
            return new MediaStoreLoader(requireContext(), null);
        }
        return new MediaStoreLoader(requireContext(), SCAN_SELECTION, SCAN_NAME_PATTERN, SCAN_NAME_NOT_DIGITS);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<MediaStoreData>> loader, List<MediaStoreData> data) {
        // Each load builds a new adapter, so any earlier selection is dropped.
        selection = new ImageSelection(requireContext(), data, glide, recyclerView);
        selection.listener = this;
        // A tap that selects or clears an image changes which actions the menu offers.
        selection.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // The observer can fire after the fragment has left its activity.
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
            }
        });
        recyclerView.setAdapter(selection);
        // Every load, including refreshGrid's, ends select mode.
        setSelectMode(false);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<MediaStoreData>> loader) {
        // The old list is no longer valid, so the grid is emptied until the next load.
        selection = null;
        recyclerView.setAdapter(null);
    }

    /**
     * Reloads the grid for the current view mode.
     */
    public void refreshGrid() {
        // restartLoader discards the old loader and calls onCreateLoader again, which picks scans
        // or originals from showingOriginals.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    /**
     * Selecting images swaps the camera and view items for the actions on the selection.
     */
    public void setSelectMode(boolean on) {
        selectMode = on;
        requireActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.gallery, menu);
        this.menu = menu;
        // Only the checked state is set here; visibility is decided in onPrepareOptionsMenu.
        menu.findItem(showingOriginals ? R.id.view_originals : R.id.view_scans).setChecked(true);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        menu.setGroupVisible(R.id.browse_group, !selectMode);
        // The actions on the selection are offered once at least one image is selected.
        menu.setGroupVisible(R.id.select_group, selectMode && selection != null && selection.hasSelection());
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (selection != null) {
            // Taken before the dispatch below, so the listeners and a later onActivityResult see
            // the same list.
            selectedUris = selection.getSelectedUris();
        }
        switch (item.getItemId()) {
            case R.id.camera: {
                CameraFragment fragment = new CameraFragment();
                // On the back stack, so Back returns to this gallery.
                requireFragmentManager().beginTransaction().replace(R.id.container, fragment)
                        .addToBackStack(null).commit();
                ((MainActivity) requireActivity()).onFragmentChanged(fragment);
                return true;
            }
            case R.id.view_originals:
            case R.id.view_scans:
                return new ViewModeListener(this).onMenuItemClick(item);
            case R.id.share_jpg:
            case R.id.share_zip:
            case R.id.share_pdf:
                return new ShareMenuListener(this).onMenuItemClick(item);
            case R.id.save_jpg:
            case R.id.save_jpg_mult:
            case R.id.move_jpg:
            case R.id.save_zip:
            case R.id.save_pdf:
                return new ExportMenuListener(this).onMenuItemClick(item);
            case R.id.gallery_export:
                // One image is saved as a new document, several go into a folder.
                menu.findItem(R.id.save_jpg).setVisible(selectedUris.size() == 1);
                menu.findItem(R.id.save_jpg_mult).setVisible(selectedUris.size() > 1);
                // Returning false lets the framework go on and open the export submenu, with the
                // visibility just set.
                return false;
            case R.id.gallery_delete:
                new AlertDialog.Builder(requireContext())
                        .setMessage(R.string.gallery_delete_question)
                        .setPositiveButton(R.string.yes, new DeleteSelectedListener(this))
                        .setNegativeButton(R.string.no, new CancelDialogListener(this))
                        .show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes the document or folder chosen for an export of ExportMenuListener, under its request
     * code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or one that returns no data leaves everything unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        Uri target = data.getData();
        switch (requestCode) {
            // 1241 writes one document, 1242 copies into a folder, 1243 moves into a folder; zip
            // and pdf run as tasks.
            case 1241:
                saveImages(target, false, false);
                break;
            case 1242:
                saveImages(target, true, false);
                break;
            case 1243:
                saveImages(target, true, true);
                break;
            case 1244:
                // The task is handed the list itself, not a copy.
                new ZipExportTask(this, selectedUris, target).execute();
                break;
            case 1245:
                new PdfSaveTask(this, selectedUris, target).execute();
                break;
        }
    }

    /**
     * Copies the first selected image into the target document, or every selected image into the
     * target folder under its own name. A move deletes each source once it is copied.
     */
    public void saveImages(Uri target, boolean intoFolder, boolean move) {
        ContentResolver resolver = requireContext().getContentResolver();
        try {
            // An empty selection writes nothing.
            for (Uri uri : selectedUris) {
                Uri output = target;
                if (intoFolder) {
                    // The picker returns a tree Uri; documents are created under the document Uri
                    // of its root.
                    Uri folder = DocumentsContract.buildDocumentUriUsingTree(target,
                            DocumentsContract.getTreeDocumentId(target));
                    output = DocumentsContract.createDocument(resolver, folder, "image/jpeg",
                            FileUtils.getFileName(requireContext(), uri));
                }
                try (InputStream in = resolver.openInputStream(uri);
                     OutputStream out = resolver.openOutputStream(output)) {
                    FileUtils.copy(in, out);
                }
                if (move) {
                    // Reached only after this image's copy completed without an exception.
                    resolver.delete(uri, null, null);
                }
                if (!intoFolder) {
                    // A single target document takes only the first selected image.
                    break;
                }
            }
        } catch (Exception e) {
            // A failure stops the loop; images already copied, or moved and deleted, stay that
            // way.
            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
        if (move) {
            // Runs even after a failure, since some sources may already be gone.
            refreshGrid();
        }
    }
}
