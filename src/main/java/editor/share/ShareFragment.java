package editor.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.InputStream;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import app.camera.BaseCameraFragment;
import app.camera.CameraModel;
import app.gallery.actions.GalleryFragment;

import app.photo.main.ActionHandle;
import app.photo.main.CropCallback;

import app.util.FileUtils;

import com.calroren.mycamera3.MainActivity;
import com.calroren.mycamera3.R;
import com.calroren.mycamera3.ui.editor.TouchImageView;

/**
 * Screen that shows the saved output image, with delete, edit, share, save-as, info and done
 * actions.
 */
public class ShareFragment extends BaseCameraFragment implements View.OnClickListener, CropCallback {
    public CameraModel viewModel;
    public TouchImageView imageView;
    public Bitmap bitmap;

    public ShareFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        viewModel = new ViewModelProvider(requireActivity()).get(CameraModel.class);
        // Takes ownership of the preview. Clearing it in the model leaves the bitmap held only by
        // this fragment until Edit hands it back.
        bitmap = viewModel.previewBitmap;
        viewModel.previewBitmap = null;

        imageView = getActivity().findViewById(R.id.view);

        if (bitmap == null) {
            final Uri uri = viewModel.outputUri;
            try (InputStream inputStream = this.getActivity().getContentResolver().openInputStream(uri)) {
                // When no preview was handed over, the image is decoded from the output URI. Any
                // failure closes the editor.
                bitmap = BitmapFactory.decodeStream(inputStream);
            } catch (Exception e) {
                e.printStackTrace();
                closeEditor();
            }
        }
        // check if we have retouch uri
        Uri editUri = null;
        String retouchUri = FileUtils.getEditUris(this.getContext(), viewModel.outputUri);
        if (retouchUri != null) {
            // The stored edit URIs are a semicolon-separated list. Only the first entry is used
            // here. Opening and closing a stream checks that the document is still readable.
            editUri = Uri.parse(retouchUri.split(";")[0]);
            if (editUri != null) {
                try {
                    InputStream in = getContext().getContentResolver().openInputStream(editUri);
                    in.close();
                } catch (Throwable ignored) {
                    editUri = null;
                }
            }
            // The Edit button is hidden only when an edit URI was stored but can no longer be
            // opened.
            if (editUri == null) {
                getActivity().findViewById(R.id.edit).setVisibility(View.GONE);
            }
        }

        imageView.setImageBitmap(bitmap);

        // previous zoom to apply
        if (viewModel.curZoom > 0) {
            // hand the zoom and scroll over to the view
            imageView.applyPendingZoom = true;
            // The view cannot zoom before layout, so the values are stored as pending for the view
            // to apply.
            imageView.pendingScroll = viewModel.curScroll;
            imageView.pendingZoom = viewModel.curZoom;

            // clear so it is one-time only
            viewModel.curZoom = -1;
        }

        // Get the bottom toolbar views.
        getActivity().findViewById(R.id.delete).setOnClickListener(this);
        getActivity().findViewById(R.id.edit).setOnClickListener(this);
        getActivity().findViewById(R.id.share).setOnClickListener(this);
        getActivity().findViewById(R.id.save).setOnClickListener(this);
        getActivity().findViewById(R.id.info).setOnClickListener(this);
        getActivity().findViewById(R.id.done).setOnClickListener(this);
    }

    private final static int REQ_SAVE_DOCUMENT = 30960;

    /**
     * Receive the result from a previous call to {@link #startActivityForResult(Intent, int)}.
     *
     * @param requestCode The integer request code originally supplied to startActivityForResult(),
     *                    allowing you to identify who this result came from.
     * @param resultCode  The integer result code returned by the child activity through its setResult().
     * @param data        An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // here is the saved document Uri we need to remember
        if (requestCode == REQ_SAVE_DOCUMENT && resultCode == Activity.RESULT_OK) {
            // Remembers the document the user picked, so that a later edit session can reopen it.
            Uri editUri = data.getData();

            // as document saved we can remember this edited uri to restore it later if edit session started
            FileUtils.setEditUri(this.getContext(), viewModel.outputUri, editUri);
        }
    }


    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        final int id = view.getId();

        switch (id) {
            case R.id.delete: {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.ask_delete_one);
                builder.setPositiveButton(android.R.string.yes, new DeleteClickListener(this));
                builder.setNegativeButton(android.R.string.no, new CancelClickListener(this));
                builder.show();
                break;
            }
            case R.id.edit: {
                // check if we have retouch uri
                Uri editUri = null;
                String retouchUri = FileUtils.getEditUris(this.getContext(), viewModel.outputUri);
                if (retouchUri != null) {
                    String[] uris = retouchUri.split(";");
                    editUri = Uri.parse(uris[0]);
                    if (editUri != null) {
                        try {
                            InputStream in = getContext().getContentResolver().openInputStream(editUri);
                            in.close();
                        } catch (Throwable ignored) {
                            editUri = null;
                        }
                    }
                    if (editUri != null) {
                        viewModel.setImageUri(editUri);
                        if (uris.length > 1) {
                            // The optional second field is the crop-pending flag. Only the exact
                            // value "1" sets it to true.
                            viewModel.pending = uris[1].compareTo("1") == 0; // crop pending flag changed
                        }
                    }
                }

                // hand the current bitmap and view state over to the editor
                viewModel.previewBitmap = bitmap;
                viewModel.curZoom = imageView.getAbsZoom();
                viewModel.curScroll = imageView.getAbsScroll();

                final Activity activity = getActivity();

                // An image URI, whether newly set or left from earlier, sends the user to the crop
                // editor. Otherwise the result editor is shown.
                if (viewModel.imageUri != null) {
                    // go to crop editor
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).showCropFragment();
                    }
                } else {
                    // go to result editor
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).showResultFragment();
                    }
                }
                break;
            }
            case R.id.info: {
                FileUtils.showInfo(getContext(), viewModel.outputUri);
                break;
            }
            case R.id.save: {
                // ask user where to create the document
                final String fileName = FileUtils.getFileName(getContext(), viewModel.outputUri);

                final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_TITLE, fileName);

                //only for Android 26+
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                startActivityForResult(intent, REQ_SAVE_DOCUMENT);
                break;
            }
            case R.id.share: {
                final Uri uri;
                try {
                    uri = FileUtils.createShareUri(getContext(), viewModel.outputUri, "Image");
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }

                final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("image/jpeg");
                // The read grant and the ClipData are both set so the receiving app can open the
                // content URI.
                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sharingIntent.putExtra(
                        Intent.EXTRA_STREAM,
                        uri);
                sharingIntent.setClipData(ClipData.newUri(getContext().getContentResolver(), getContext().getString(R.string.share), uri));

                String title = getContext().getString(R.string.share);
                // Create intent to show chooser
                Intent chooser = Intent.createChooser(sharingIntent, title);

                startActivity(chooser);
                break;
            }
            case R.id.done:
                closeEditor();
                break;
        }
    }

    /**
     * Resets every editing field in the shared model, then replaces this screen with a new gallery
     * fragment; the screens before it leave the back stack, so that Back then leaves the app.
     */
    public final void closeEditor() {

        viewModel.imageUri = null;
        viewModel.outputUri = null;
        // clear points and crop parameters
        viewModel.points = null;
        viewModel.angle = 0; // default
        viewModel.canCalculate = false;
        viewModel.aspectNom = -1;
        viewModel.aspectDenom = 1;
        viewModel.previewBitmap = null;
        viewModel.pending = true;
        viewModel.undoBitmap = null;
        viewModel.redoBitmap = null;
        // delete saved view level
        viewModel.curScroll = null;
        viewModel.curZoom = -1;
        // clear changes count
        viewModel.changeCount = 0;

        // exit editing and show gallery fragment
        final Activity activity = getActivity();

        if (activity instanceof MainActivity) {
            final MainActivity main = (MainActivity) activity;
            final FragmentManager fm = main.getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            ft.replace(com.calroren.mycamera3.R.id.container, main.currentFragment = new GalleryFragment());
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE); // fade transition
            ft.commit();
            main.updateActionBar();
        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.share_fragment, container, false);
    }

    @Override
    public boolean handleHomeUp(ActionHandle handle) {
        // Back is not allowed on this screen. Done or Delete is the way out.
        return false;
    }

    @Override
    public boolean hasUpButton() {
        return false;
    }

    @Override
    public boolean handleBack(ActionHandle handle) {
        return false;
    }
}
