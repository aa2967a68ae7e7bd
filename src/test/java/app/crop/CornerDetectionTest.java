/*
 * Paints a light quadrilateral on a dark 320x240 ground, saves it as a PNG, and opens the crop
 * screen on it as a pending new photo, so the screen runs its corner search. The corners it then
 * shows are read back from the croper view in units of 1/10000 of the picture's width and height.
 * The search's background step runs inline, and one second of looper time lets its result reach
 * the view.
 */
package app.crop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;

import app.camera.CameraModel;

import com.calroren.mycamera3.MainActivity;
import com.calroren.mycamera3.R;
import com.calroren.mycamera3.ui.croper.CroperView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The crop screen opened on a new photo (pending set) finds the document's corners by itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CornerDetectionTest {
    /**
     * The picture's size; pixel corners become the view's units by x * 10000 / W and y * 10000 /
     * H.
     */
    static final int W = 320, H = 240;

    /** Opens the crop screen on a photo of the quadrilateral (none: a bare ground); the corners shown. */
    static Point[] cornersShown(int[] quad) throws Exception {
        Bitmap photo = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(40, 45, 50));
        if (quad != null) {
            Path path = new Path();
            path.moveTo(quad[0], quad[1]);
            // quad holds four x, y pairs; the path joins them in the given order and closes.
            for (int i = 2; i < 8; i += 2) path.lineTo(quad[i], quad[i + 1]);
            path.close();
            Paint paint = new Paint();
            paint.setColor(Color.rgb(235, 230, 220));
            canvas.drawPath(path, paint);
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Runs the search's background step inline on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CameraModel model = new ViewModelProvider(activity).get(CameraModel.class);
        model.setImageUri(Uri.fromFile(file));
        // pending marks the picture as a new photo, whose page the crop screen searches for.
        model.pending = true;
        activity.showCropFragment();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Point[] shown = {new Point(), new Point(), new Point(), new Point()};
        ((CroperView) activity.findViewById(R.id.view)).getCorners(shown);
        return shown;
    }

    @Test
    public void newPhotoShowsTheDetectedCornersClockwiseFromTopLeft() throws Exception {
        // drawn in another order: the screen lists them clockwise from the top left, each once,
        // also for a page turned about 45 degrees
        int[][] quads = {{270, 200, 40, 180, 60, 40, 250, 55}, {170, 220, 60, 120, 170, 20, 260, 120}};
        // Indices of the x values, clockwise from top left. For the first quad this gives (60,40),
        // (250,55), (270,200) and (40,180); for the turned one, the top point (170,20) comes
        // first.
        int[] clockwise = {4, 6, 0, 2};
        for (int q = 0; q < quads.length; q++) {
            Point[] shown = cornersShown(quads[q]);
            for (int i = 0; i < 4; i++) {
                // For example, the first quad's first corner (60,40) must show near 60 * 10000 /
                // 320 = 1875 and 40 * 10000 / 240 = 1666, within 200.
                assertEquals(quads[q][clockwise[i]] * 10000 / W, shown[i].x, 200);
                assertEquals(quads[q][clockwise[i] + 1] * 10000 / H, shown[i].y, 200);
            }
        }
        // nothing to find: the first selection, the middle of the picture, stays
        Point[] shown = cornersShown(null);
        // With nothing found, the first selection spans 2500..7500 on both axes.
        assertEquals(new Point(2500, 2500), shown[0]);
        assertEquals(new Point(7500, 7500), shown[2]);
    }
}
