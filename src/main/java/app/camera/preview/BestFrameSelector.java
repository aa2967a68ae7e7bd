/*
 * Chooses the sharpest of a list of captured frame files and saves that file to the gallery. The
 * constructor does all the work at once. pickSharpestIndex decodes each file, cuts a 480 by 480
 * center crop and scores it with computeSharpness. That score compares two RenderScript blurs of
 * the same crop. The frame with the highest score is saved, and its gallery Uri is kept in
 * outputUri.
 */
package app.camera.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import app.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class BestFrameSelector
{
  public Uri outputUri = null;


  public BestFrameSelector(Context context, ArrayList<File> zsl , String file_name , String appName)
  {
    File outFile  = zsl.get(pickSharpestIndex(context, zsl));
    outputUri = FileUtils.saveToGallery(context, outFile, file_name );
  }


  public final int pickSharpestIndex(Context context, ArrayList<File> zsl)
  {
    int n = zsl.size();
    // Integer division, so both 5 and 4 frames give index 2. This index is returned if no frame
    // scores above zero, or if an exception ends the scan before any frame scores.
    int sharpest = n/2 ; // pick middle on fail
    try
    {
      //start measuring complexity
      // Get a renderscript context
      BlurFilter ctx = new BlurFilter();
      ctx.renderScript = RenderScript.create(context);
      // Create an Intrinsic Blur Script using the Renderscript
      ctx.blurScript = ScriptIntrinsicBlur.create(ctx.renderScript, Element.U8_4(ctx.renderScript));
      float complexity = 0;
      int i;
      try
      {
        for(i=0; i<n; i++)
        {
          Bitmap b = BitmapFactory.decodeFile(zsl.get(i).getPath());
          int w = b.getWidth();
          int h = b.getHeight();
          int w2 = 480, h2 = 480;
          // Centers a 480 by 480 window, so a 1920x1080 frame is cropped from (720, 300). A frame
          // smaller than 480 in either dimension makes createBitmap throw, which ends the scan
          // with the best index found so far.
          Bitmap crop = Bitmap.createBitmap(b, (w-w2)/2, (h-h2)/2, w2, h2);
          float c = computeSharpness(ctx, crop);
          // Strict greater-than keeps the earliest frame when scores tie.
          if(c>complexity)
          {
            sharpest = i;
            complexity = c;
          }
        }
      }
      finally
      {
        // Runs whether the loop finishes or throws, so the RenderScript objects are destroyed
        // before the index is returned.
        ctx.blurScript.destroy();
        ctx.renderScript.destroy();
        if(ctx.outputAllocation != null)ctx.outputAllocation.destroy();
      }
    }catch (Throwable t)
    {
    }
    return sharpest;
  }


  /**
   * Blurs the crop at radius 5 and radius 3, reads both results one row at a time into reused
   * buffers, and sums the squared RGB distance per pixel. Detail that survives the lighter blur
   * but not the heavier one raises the score.
   */
  public final float computeSharpness(BlurFilter ctx, Bitmap crop)
  {
    Bitmap blurred = ctx.blur(crop, 5.0f);
    Bitmap blurredLessA = ctx.blur(crop, 3.0f);

    float complexity = 0;
    int h = blurred.getHeight();
    int w = blurredLessA.getWidth();
    int [] pxA = new int[w]; //row buffer
    int [] pxB = new int[w]; //row buffer

    int y, x;
    for(y=0; y<h; y++)
    {
      blurredLessA.getPixels(pxA, 0, w, 0, y, w, 1);
      blurred.getPixels(pxB, 0, w, 0, y, w, 1);

      for(x=0; x<w; x++)
      {
        int a = pxA[x];
        int b = pxB[x];

        int r = Color.red(a);
        int g = Color.green(a);
        int b1 = Color.blue(a);

        int r2 = Color.red(b);
        int g2 = Color.green(b);
        int b2 = Color.blue(b);
        complexity += ((r-r2)*(r-r2) + (g-g2)*(g-g2) + (b1-b2)*(b1-b2));// distance
      }
    }

    // Averages over the pixel count, so a 480x480 crop divides the sum by 230400.
    complexity = complexity / w /h;           // Mean
    return complexity;
  }


}
