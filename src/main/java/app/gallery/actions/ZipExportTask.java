/*
 * Writes a set of content URIs into one zip archive at a destination URI, on a background thread.
 * onPreExecute shows the fragment's progress indicator, and doInBackground copies each source into
 * its own entry. onPostExecute hides the indicator and toasts any error message. The context is
 * taken from the fragment when the task is built and is used for all stream and toast work.
 */
package app.gallery.actions;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.core.ui.ProgressHelper;
import app.util.FileUtils;

public class ZipExportTask extends AsyncTask<Void, Void, Void> {

    public String errorMessage = null;
    public ArrayList<Uri> uris;
    public Uri outputUri;
    public Context context;
    public Fragment fragment;

    public ZipExportTask(Fragment fragment, ArrayList<Uri> uris, Uri outputUri) {
        this.uris = uris;
        this.context = fragment.getContext();
        this.outputUri = outputUri;
        this.fragment = fragment;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        ProgressHelper.showProgress(fragment, true);
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            ContentResolver resolver = context.getContentResolver();
            try (OutputStream output = resolver.openOutputStream(outputUri);
                 ZipOutputStream zipOutput = new ZipOutputStream(output)) {
                byte data[] = new byte[2048];
                int count;

                for (Uri uri : uris) {
                    try (InputStream input = resolver.openInputStream(uri)) {
                        String filename = FileUtils.getFileName(context, uri);
                        // Each entry is named after its source's file name, and two sources with
                        // the same name make putNextEntry throw a ZipException that ends the
                        // export.
                        ZipEntry entry = new ZipEntry(filename);
                        zipOutput.putNextEntry(entry);
                        // Copies in 2048-byte chunks until read returns -1 at end of stream.
                        while ((count = input.read(data, 0, 2048)) != -1) {
                            zipOutput.write(data, 0, count);
                        }
                    }
                }
                zipOutput.close();
                output.close();
            }
        } catch (Throwable ex) {
            // Any failure is kept only as its message, and a null message means no toast.
            errorMessage = ex.getLocalizedMessage();
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        ProgressHelper.showProgress(fragment, false);

        if (errorMessage != null) {
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        }
    }
}
