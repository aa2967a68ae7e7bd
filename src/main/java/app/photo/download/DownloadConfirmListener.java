/*
 * Clicking yes hands the fragment, folder and callback this listener was built with straight to
 * ModelDownloader.download, which reads the model address setting and runs the fetch in the
 * background.
 */
package app.photo.download;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import java.io.File;

/**
 * The yes button of the download question: starts the download into dir.
 */
public class DownloadConfirmListener implements DialogInterface.OnClickListener {
    public final ModelDownloader downloader;
    public final Fragment fragment;
    public final File dir;
    public final ModelDownloader.DownloadCallback callback;

    public DownloadConfirmListener(ModelDownloader downloader, Fragment fragment, File dir, ModelDownloader.DownloadCallback callback) {
        this.downloader = downloader;
        this.fragment = fragment;
        this.dir = dir;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The callback runs on the download's worker thread once both files are in place, so it
        // must not touch views directly.
        downloader.download(fragment, dir, callback);
    }
}
