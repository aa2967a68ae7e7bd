package app.photo.download;

import androidx.fragment.app.Fragment;

import java.io.File;

/**
 * Fetches the colorize model files into a folder and tells the callback once they are there.
 */
public class ModelDownloader {

    public interface DownloadCallback {
        void onDownloaded();
    }

    public void download(Fragment fragment, File dir, DownloadCallback callback) {
        throw new UnsupportedOperationException("model download awaits the colorize issue");
    }
}
