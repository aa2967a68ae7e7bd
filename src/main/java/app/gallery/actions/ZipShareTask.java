/*
 * Zips a set of content URIs into a new app file on a background thread, then offers the file to
 * other apps through the share chooser. The progress indicator is shown before the work and hidden
 * after it. doInBackground returns a shareable URI for the finished archive, or null after any
 * failure. onPostExecute then either toasts the stored error or starts the chooser.
 */
package app.gallery.actions;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calroren.mycamera3.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.core.ui.ProgressHelper;
import app.util.FileUtils;

public class ZipShareTask extends AsyncTask<Void, Void, Uri> {

    public String errorMessage = null;
    public ArrayList<Uri> uris;
    public Context context;
    public Fragment fragment;

    public ZipShareTask(Fragment fragment, ArrayList<Uri> uris) {
        this.uris = uris;
        this.context = fragment.getContext();
        this.fragment = fragment;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        ProgressHelper.showProgress(fragment, true);
    }

    @Override
    public Uri doInBackground(Void... voids) {
        String zipFilePath;
        Uri outputUri = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            // FileUtils supplies the archive's path, and FileOutputStream creates the file or
            // overwrites an existing one.
            zipFilePath = FileUtils.createFilePath(context, "Images", ".zip");
            File zipFile = new File(zipFilePath);
            try (OutputStream output = new FileOutputStream(zipFile);
                 ZipOutputStream zipOutput = new ZipOutputStream(output)) {
                byte data[] = new byte[2048];
                int count;

                for (Uri uri : uris) {
                    try (InputStream input = resolver.openInputStream(uri)) {
                        String filename = FileUtils.getFileName(context, uri);
                        // Sources that share a file name make putNextEntry throw a ZipException,
                        // which aborts the whole archive.
                        ZipEntry entry = new ZipEntry(filename);
                        zipOutput.putNextEntry(entry);
                        while ((count = input.read(data, 0, 2048)) != -1) {
                            zipOutput.write(data, 0, count);
                        }
                    }
                }
                zipOutput.close();
                output.close();
            }
            // Reached only after every entry is written and both streams are closed, so a failure
            // anywhere leaves outputUri null.
            outputUri = FileUtils.getUriForFile(context, zipFile);
        } catch (Throwable ex) {
            errorMessage = ex.getLocalizedMessage();
        }
        return outputUri;
    }

    @Override
    public void onPostExecute(Uri uri) {
        super.onPostExecute(uri);
        ProgressHelper.showProgress(fragment, false);

        if (uri == null) {
            // A null URI with a null message ends with no feedback.
            if (errorMessage != null) {
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            // The screen may have been left while the archive was made: then there is none to share from.
            if (!fragment.isAdded()) return;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/zip");
            // Lets the app chosen in the chooser read the archive's URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            this.fragment.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
        }
    }
}
