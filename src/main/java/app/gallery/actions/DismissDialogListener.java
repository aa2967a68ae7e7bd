/*
 * Button handler with an empty body; the fragment passed in is ignored and the dialog simply
 * closes.
 */
package app.gallery.actions;

import android.content.DialogInterface;

public class DismissDialogListener implements DialogInterface.OnClickListener {
    public DismissDialogListener(GalleryFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //nothing - dismiss only
    }
}
