package app.photo.download;

import android.content.DialogInterface;

/**
 * The no button of the download question: nothing is fetched and the dialog closes.
 */
public class DownloadCancelListener implements DialogInterface.OnClickListener {
    public final ModelDownloader downloader;

    public DownloadCancelListener(ModelDownloader downloader) {
        this.downloader = downloader;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the dialog closes; the downloader is never called.
        dialog.dismiss();
    }
}
