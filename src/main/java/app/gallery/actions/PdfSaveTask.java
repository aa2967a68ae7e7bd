/*
 * Builds the same one-image-per-A4-page PDF as ImagesToPdfTask but writes it to a caller-supplied
 * outputUri through the ContentResolver. No file of its own is created and nothing is shared
 * afterwards. The only feedback is the progress indicator and a toast on failure.
 */
package app.gallery.actions;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.core.ui.ProgressHelper;

public class PdfSaveTask extends AsyncTask<Void,Void,Void> {

    public Context context;
    /**
     * Any URI the ContentResolver can open for writing works here.
     */
    public Uri outputUri;
    public ArrayList<Uri> uris;
    public Fragment fragment;
    /**
     * A non-null value is the only sign of failure, since doInBackground returns null either way.
     */
    public String errorMessage = null;

    public PdfSaveTask(Fragment fragment, ArrayList<Uri> uris, Uri outputUri) {
        this.uris = uris;
        // Read once here, so the fragment must be attached when the task is constructed.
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
    public Void doInBackground(Void...voids) {
        try{

            // create a new document
            PdfDocument document = new PdfDocument();

            ContentResolver cr = context.getContentResolver();
            int i = 1;
            for(Uri imageUri: uris){
                Bitmap image;
                try (InputStream inputStream = cr.openInputStream(imageUri)) {
                    image = BitmapFactory.decodeStream(inputStream);
                }
                PdfDocument.PageInfo pageInfo =  new PdfDocument.PageInfo.Builder(595, 842, i).create();
                PdfDocument.Page page = document.startPage(pageInfo);

                Canvas canvas = page.getCanvas();
                canvas.drawColor(Color.WHITE);

                int canvasWidth = canvas.getWidth();
                int canvasHeight = canvas.getHeight();

                int bitmapWidth = image.getWidth();
                int bitmapHeight = image.getHeight();

                int bitmapFinalHeight;
                int bitmapFinalWidth;
                // A 1000x2000 image gives 1000*842 < 2000*595, so it fills the height. Its width
                // is 1000*842/2000 = 421, and left = (595-421)/2 = 87.
                if(bitmapWidth * canvasHeight > bitmapHeight * canvasWidth){
                    bitmapFinalHeight = bitmapHeight * canvasWidth / bitmapWidth;
                    bitmapFinalWidth = canvasWidth;
                }else{
                    bitmapFinalWidth = bitmapWidth * canvasHeight / bitmapHeight;
                    bitmapFinalHeight = canvasHeight;
                }

                int left = (canvasWidth - bitmapFinalWidth)/2;
                int top = (canvasHeight-bitmapFinalHeight)/2;

                canvas.drawBitmap(image,new Rect(0, 0,  bitmapWidth, bitmapHeight),new Rect(left, top, left + bitmapFinalWidth, top+bitmapFinalHeight), null);

                // finish the page
                document.finishPage(page);
                i++;
            }

            // write the document content
            try (OutputStream os = cr.openOutputStream(outputUri)) {
                document.writeTo(os);
            } finally {
                // Closing in finally runs even when writing fails, before the outer catch records
                // the error.
                document.close();
            }
        }catch (Throwable e){
            errorMessage = e.getLocalizedMessage();
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        ProgressHelper.showProgress(fragment, false);
        // On success nothing is shown beyond hiding the progress indicator.
        if(errorMessage!=null)
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
    }
}
