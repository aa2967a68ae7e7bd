package app.camera;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.util.Pair;

import androidx.lifecycle.ViewModel;

/**
 * Shared per activity through ViewModelProvider, so the camera and crop screens read the same
 * image, points and bitmaps.
 */
public class CameraModel extends ViewModel {

    public Uri imageUri;
    public Uri outputUri;

    public float angle = 0.0F;
    public boolean canCalculate = false;
    public Point[] points;
    public int aspectNom = -1;
    public int aspectDenom = 1;
    public Bitmap previewBitmap = null;
    public Bitmap undoBitmap = null;
    public Bitmap redoBitmap = null;
    public boolean pending;

    public PointF curScroll = null;
    public float curZoom = -1.0f;

    public Pair<Integer, Integer> getAspect() {
        return new Pair(this.aspectNom, this.aspectDenom);
    }

    /**
     * A new image invalidates earlier corner points, angle and canCalculate, so all three are reset
     * together.
     */
    public void setImageUri(Uri uri) {
        this.imageUri = uri;
        this.points = null;
        this.angle = 0.0F;
        this.canCalculate = false;
    }
    /**
     * Stores a mutable copy, drops the stale redoBitmap and bumps changeCount so observers can
     * detect the change.
     */
    public void setUndoBitmap(Bitmap b) {
        undoBitmap = b.copy(b.getConfig(), true);
        redoBitmap = null;
        ++changeCount;
    }

    public int changeCount = 0;
}
