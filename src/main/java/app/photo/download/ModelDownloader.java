package app.photo.download;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.core.ui.ProgressHelper;
import app.util.FileUtils;

import com.calroren.mycamera3.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the colorize model files into a folder and tells the callback once they are there.
 * The files are read from the address in the "model_url" setting (default R.string.model_url).
 */
public class ModelDownloader {

    /**
     * Fetched in this order, each from the base address plus its name. A failure on the second
     * file leaves the first in place.
     */
    public static final String[] FILES = {"colorization_deploy_v2.prototxt", "colorization_release_v2.caffemodel"};

    public interface DownloadCallback {
        /** Called on the download's worker thread once both files are in place. */
        void onDownloaded();
    }

    public void download(Fragment fragment, File dir, DownloadCallback callback) {
        Context context = fragment.getContext();
        // A value in the setting takes precedence over the resource default.
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString("model_url", context.getString(R.string.model_url));
        new DownloadTask(fragment, dir, url, callback).execute();
    }

    /**
     * Each file is written beside its place as name.part and then renamed over it, so a partial
     * file from an earlier try is replaced and a failed one leaves nothing behind.
     */
    public static class DownloadTask extends AsyncTask<Void, Void, Boolean> {
        public final Fragment fragment;
        public final File dir;
        public final String url;
        public final DownloadCallback callback;

        public DownloadTask(Fragment fragment, File dir, String url, DownloadCallback callback) {
            this.fragment = fragment;
            this.dir = dir;
            // Adds a trailing slash, so "base" and "base/" both give base/name.
            this.url = url.endsWith("/") ? url : url + "/";
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            ProgressHelper.showProgress(fragment, true);
        }

        @Override
        protected Boolean doInBackground(Void... nothing) {
            // The mkdirs result is not checked; a folder that cannot be made shows up as an
            // IOException when the part file is opened.
            dir.mkdirs();
            for (String name : FILES) {
                File part = new File(dir, name + ".part");
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url + name).openConnection();
                    try {
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            // Any status but 200, redirects included, ends the whole download as
                            // failed; the finally block still disconnects.
                            return false;
                        }
                        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                            FileUtils.copy(in, out);
                        }
                    } finally {
                        connection.disconnect();
                    }
                    File file = new File(dir, name);
                    // The old file is deleted first, since renameTo can fail where the target
                    // already exists.
                    file.delete();
                    if (!part.renameTo(file)) {
                        throw new IOException("cannot rename " + part);
                    }
                } catch (IOException e) {
                    part.delete();
                    return false;
                }
            }
            // Runs on the worker thread, before onPostExecute hides the progress.
            callback.onDownloaded();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean done) {
            ProgressHelper.showProgress(fragment, false);
            // By now the fragment may have left its activity, so the message is skipped then.
            if (!done && fragment.getContext() != null) {
                Toast.makeText(fragment.getContext(), R.string.download_failed, Toast.LENGTH_LONG).show();
            }
        }
    }
}
