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

    public float zoom = 0.0F;
    public boolean mirrored = false;
    public Point[] points;
    public int width = -1;
    public int height = 1;
    public Bitmap previewBitmap = null;
    public Bitmap processedBitmap = null;
    public Bitmap thumbnail = null;
    public boolean pending;

    public PointF focusPoint = null;
    public float focusDistance = -1.0f;

    public Pair<Integer, Integer> getSize() {
        return new Pair(this.width, this.height);
    }

    /**
     * A new image invalidates earlier corner points, zoom and mirroring, so all three are reset
     * together.
     */
    public void setImageUri(Uri uri) {
        this.imageUri = uri;
        this.points = null;
        this.zoom = 0.0F;
        this.mirrored = false;
    }
    /**
     * Stores a mutable copy, drops the stale thumbnail and bumps changeCount so observers can
     * detect the change.
     */
    public void setProcessedBitmap(Bitmap b) {
        processedBitmap = b.copy(b.getConfig(), true);
        thumbnail = null;
        ++changeCount;
    }

    public int changeCount = 0;
}
