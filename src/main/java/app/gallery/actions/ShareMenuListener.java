/*
 * Carries out a choice from the gallery's share popup menu on the fragment's selected URIs. The
 * JPEG choice builds a share URI for each image, numbered in selection order, and sends them all
 * in one ACTION_SEND_MULTIPLE chooser. The ZIP and PDF choices hand the same URI list to
 * ZipShareTask and ImagesToPdfTask.
 */
package app.gallery.actions;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.Toast;

import app.util.FileUtils;

import androidx.appcompat.widget.PopupMenu;

import com.calroren.mycamera3.R;

import java.util.ArrayList;

public class ShareMenuListener implements PopupMenu.OnMenuItemClickListener {

    public final GalleryFragment galleryFragment;

    public ShareMenuListener(GalleryFragment galleryFragment) {
        this.galleryFragment = galleryFragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share_jpg: {
                ArrayList<Uri> list = new ArrayList<>();
                // Numbering starts at 1, so three images become Image_1, Image_2 and Image_3 in
                // selection order.
                int i = 1;
                try {
                    for (Uri uri : galleryFragment.selectedUris) {
                        list.add(FileUtils.createShareUri(galleryFragment.getContext(), uri, "Image_" + i));
                        i++;
                    }
                } catch (Exception e) {
                    Toast.makeText(galleryFragment.getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    break;
                }
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("image/jpeg");
                // The read grant applies to URIs in the intent's ClipData, so every shared URI is
                // also added to the ClipData below.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
                // The first URI seeds the ClipData, so this path needs at least one selected
                // image; list.get(0) throws on an empty list.
                ClipData data = ClipData.newUri(galleryFragment.getContext().getContentResolver(),
                        galleryFragment.getContext().getString(R.string.share), list.get(0));
                if (list.size() > 1) {
                    for (int index = 1; index < list.size(); index++) {
                        data.addItem(new ClipData.Item(list.get(index)));
                    }
                }
                intent.setClipData(data);
                galleryFragment.startActivity(Intent.createChooser(intent, galleryFragment.getContext().getString(R.string.share)));
                break;
            }
            case R.id.share_zip:
                new ZipShareTask(galleryFragment, galleryFragment.selectedUris).execute();
                break;
            case R.id.share_pdf:
                new ImagesToPdfTask(galleryFragment, galleryFragment.selectedUris).execute();
                break;
        }
        // Returns true for every item, so the menu click always counts as handled.
        return true;
    }
}
