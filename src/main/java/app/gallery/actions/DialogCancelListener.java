/*
 * Handles a dialog button click by doing nothing; the fragment passed to the constructor is not
 * kept.
 */
package app.gallery.actions;

import android.content.DialogInterface;

public class DialogCancelListener implements DialogInterface.OnClickListener {

    public DialogCancelListener(GalleryFragment galleryFragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
