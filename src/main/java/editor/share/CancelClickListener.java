/*
 * Dialog button listener whose click does nothing beyond the dialog closing itself; the fragment
 * argument is not stored.
 */
package editor.share;

import android.content.DialogInterface;

public class CancelClickListener implements DialogInterface.OnClickListener {

    public CancelClickListener(final ShareFragment fragment) {

    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // just close the dialog
    }
}
