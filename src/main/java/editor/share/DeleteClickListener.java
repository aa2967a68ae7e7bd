/*
 * Deletes the image at the share screen's output Uri when the dialog's confirm button is pressed,
 * then returns to the gallery through closeEditor. The content resolver delete is tried first, and
 * only if it throws is the Uri path treated as a file path and deleted directly.
 */
package editor.share;

import android.content.DialogInterface;

import java.io.File;

public class DeleteClickListener implements DialogInterface.OnClickListener {
    public final ShareFragment fragment;

    public DeleteClickListener(final ShareFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onClick(DialogInterface dialog, int id) {
        // delete media
        try {
            fragment.getContext().getContentResolver().delete(fragment.viewModel.outputUri, null, null);
        } catch (Throwable ignored) {
            // no check for exception, we will just delete physical file
            final String filePath = fragment.viewModel.outputUri.getPath();
            // getPath can be null for a Uri without a path, and then no file is deleted.
            if (filePath != null) {
                final File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        // return to gallery
        fragment.closeEditor();
    }
}
