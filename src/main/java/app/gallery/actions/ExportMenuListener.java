/*
 * Turns a choice in the gallery's export popup menu into a storage access framework request,
 * started from the gallery fragment with startActivityForResult. Single-file exports (JPEG, PDF,
 * ZIP) ask the user to create one document of a fixed MIME type. Multi-image save and move instead
 * ask for a folder tree with write access. Each choice uses its own request code, 1241 to 1245, so
 * the fragment can tell which action a returned location belongs to.
 */
package app.gallery.actions;

import android.content.Intent;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.MenuItem;

import app.util.FileUtils;

import androidx.appcompat.widget.PopupMenu;

import com.calroren.mycamera3.R;

public class ExportMenuListener implements PopupMenu.OnMenuItemClickListener {

    public final GalleryFragment galleryFragment;

    public ExportMenuListener(GalleryFragment galleryFragment) {
        this.galleryFragment = galleryFragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save_jpg_mult: {
                // A folder picker rather than a file creator, because several images are written;
                // the persistable grant lets the folder URI be used beyond this one result.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                // Only a starting-location hint for the picker; the user can still browse
                // elsewhere.
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                galleryFragment.startActivityForResult(intent, 1242);
                break;
            }
            case R.id.save_jpg: {
                // The first selected image's file name becomes the suggested title, so this choice
                // needs at least one selected URI; get(0) throws on an empty selection.
                String title = FileUtils.getFileName(galleryFragment.getContext(), galleryFragment.selectedUris.get(0));
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_TITLE, title);
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                galleryFragment.startActivityForResult(intent, 1241);
                break;
            }
            case R.id.save_pdf: {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/pdf");
                // PDF and ZIP exports always suggest the fixed title "Images", whatever is
                // selected.
                intent.putExtra(Intent.EXTRA_TITLE, "Images");
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                galleryFragment.startActivityForResult(intent, 1245);
                break;
            }
            case R.id.save_zip: {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/zip");
                intent.putExtra(Intent.EXTRA_TITLE, "Images");
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                galleryFragment.startActivityForResult(intent, 1244);
                break;
            }
            // Same folder request as the multi-image save; only request code 1243 tells the result
            // apart as a move.
            case R.id.move_jpg: {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                galleryFragment.startActivityForResult(intent, 1243);
                break;
            }
        }
        // Returns true for every item, including ids that match no case, so the menu click always
        // counts as handled.
        return true;
    }
}
