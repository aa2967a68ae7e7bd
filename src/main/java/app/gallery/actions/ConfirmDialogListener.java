/*
 * Dialog button handler that does nothing and ignores its fragment argument, so a click only
 * closes the dialog.
 */
package app.gallery.actions;

import android.content.DialogInterface;

public class ConfirmDialogListener implements DialogInterface.OnClickListener {
    public ConfirmDialogListener(GalleryFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //nothing - dismiss only
    }
}
