/*
 * Turns a list of image URIs into a multi-page PDF and offers it through the system share chooser.
 * onPreExecute shows progress on the UI thread. doInBackground draws each image on its own page,
 * scaled to fit and centered, writes the PDF to a file and returns a content URI for it, or null
 * on failure. onPostExecute hides the progress and then either shows the error or starts the
 * chooser.
 */
package app.gallery.actions;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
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

import com.calroren.mycamera3.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.core.ui.ProgressHelper;
import app.util.FileUtils;

public class ImagesToPdfTask extends AsyncTask<Void,Void,Uri> {

    public Context context;
    public ArrayList<Uri> uris;
    public Fragment fragment;
    /**
     * Set only by doInBackground on failure and read by onPostExecute. It stays null when the
     * exception has no message, and then no toast appears.
     */
    public String errorMessage = null;

    public ImagesToPdfTask(Fragment fragment, ArrayList<Uri> uris) {
        this.uris = uris;
        // The context is captured once, so the fragment must be attached when the task is built;
        // otherwise it is null and doInBackground fails.
        this.context = fragment.getContext();
        this.fragment = fragment;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        ProgressHelper.showProgress(fragment, true);
    }

    @Override
    public Uri doInBackground(Void...voids) {
        Uri uri;
        try{

            // create a new document
            PdfDocument document = new PdfDocument();

            ContentResolver cr = context.getContentResolver();
            // Page numbers start at 1 and follow the order of uris.
            int i = 1;
            for(Uri imageUri: uris){
                Bitmap image;
                try (InputStream inputStream = cr.openInputStream(imageUri)) {
                    // If a stream cannot be opened or decoded, the exception, or the null bitmap's
                    // getWidth call, reaches the outer catch and no PDF is produced.
                    image = BitmapFactory.decodeStream(inputStream);
                }
                // 595 by 842 points is an A4 page at 72 points per inch; every page has this size,
                // whatever the image.
                PdfDocument.PageInfo pageInfo =  new PdfDocument.PageInfo.Builder(595, 842, i).create();
                PdfDocument.Page page = document.startPage(pageInfo);

                Canvas canvas = page.getCanvas();
                // The white fill shows as margins around any image whose aspect ratio differs from
                // the page's.
                canvas.drawColor(Color.WHITE);

                int canvasWidth = canvas.getWidth();
                int canvasHeight = canvas.getHeight();

                int bitmapWidth = image.getWidth();
                int bitmapHeight = image.getHeight();

                int bitmapFinalHeight;
                int bitmapFinalWidth;
                // Compares aspect ratios by cross-multiplying, avoiding floats. A 4000x3000 image:
                // 4000*842 > 3000*595, so it fills the width. Its height is 3000*595/4000 = 446
                // (truncated), and top = (842-446)/2 = 198.
                if(bitmapWidth * canvasHeight > bitmapHeight * canvasWidth){
                    bitmapFinalHeight = bitmapHeight * canvasWidth / bitmapWidth;
                    bitmapFinalWidth = canvasWidth;
                }else{
                    bitmapFinalWidth = bitmapWidth * canvasHeight / bitmapHeight;
                    bitmapFinalHeight = canvasHeight;
                }

                int left = (canvasWidth - bitmapFinalWidth)/2;
                int top = (canvasHeight-bitmapFinalHeight)/2;

                // The source rect is the whole bitmap and the destination is the centered box, so
                // drawBitmap scales and places the image in one step.
                canvas.drawBitmap(image,new Rect(0, 0,  bitmapWidth, bitmapHeight),new Rect(left, top, left + bitmapFinalWidth, top+bitmapFinalHeight), null);

                // finish the page
                document.finishPage(page);
                i++;
            }

            // write the document content
            File sharedFile = new File(FileUtils.createFilePath(context,"Images",".pdf"));
            try (OutputStream os = new FileOutputStream(sharedFile)) {
                document.writeTo(os);
            } finally {
                // Closes the document even when opening or writing the stream fails, before the
                // outer catch runs.
                document.close();
            }
            uri = FileUtils.getUriForFile(context,sharedFile);
        }catch (Throwable e){
            errorMessage = e.getLocalizedMessage();
            uri = null;
        }
        return uri;
    }

    @Override
    public void onPostExecute(Uri uri) {
        super.onPostExecute(uri);
        ProgressHelper.showProgress(fragment, false);
        if(uri==null){
            if(errorMessage!=null)
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        }else{
            // The screen may have been left while the PDF was made: then there is none to share from.
            if(!fragment.isAdded()) return;
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("application/pdf");
            // Lets the receiving app read the content URI without holding a permission of its own.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            Intent shareIntent = Intent.createChooser(sendIntent, context.getString(R.string.share));
            fragment.startActivity(shareIntent);
        }
    }
}
