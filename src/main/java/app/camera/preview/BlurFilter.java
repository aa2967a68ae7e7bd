/*
 * Blurs a bitmap with RenderScript's intrinsic blur and returns a blurred mutable ARGB_8888 copy,
 * so the input bitmap stays as it was. renderScript and blurScript must be set before the first
 * call. The output allocation is cached across calls and rebuilt only when the size changes.
 */
package app.camera.preview;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BlurFilter {
    public ScriptIntrinsicBlur blurScript;
    public RenderScript renderScript;
    public Allocation outputAllocation;
    public int cachedWidth = -1;
    public int cachedHeight = -1;

    public final Bitmap blur(Bitmap bitmap, float radius) {
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Allocation in = Allocation.createFromBitmap(renderScript, bitmap);
        // the output allocation is reused while the bitmap size stays the same
        boolean need_alloc = bitmap.getHeight() != cachedHeight || bitmap.getWidth() != cachedWidth;
        // Example: two 640x480 blurs share one allocation, and a following 1280x720 bitmap
        // destroys it and creates one of the new size.
        if (need_alloc) {
            if (outputAllocation != null) {
                outputAllocation.destroy();
            }
            outputAllocation = Allocation.createTyped(renderScript, in.getType());
            cachedWidth = bitmap.getWidth();
            cachedHeight = bitmap.getHeight();
        }
        blurScript.setRadius(radius);
        blurScript.setInput(in);
        blurScript.forEach(outputAllocation);
        outputAllocation.copyTo(bitmap);
        in.destroy();
        return bitmap;
    }
}
