/*
 * Opens the camera from the gallery's menu with the full activity setup, shoots, and checks what
 * the media store holds and what the crop screen shows. No background executor is replaced here,
 * so openCamera and shoot poll: each settle sleeps briefly on the test thread and then advances
 * the main looper, for a bounded number of rounds, until the preview runs or the crop screen is
 * current. squares builds sharp or blurred chessboards that the anti-blur test hands to
 * ShadowDeviceCamera as three frames.
 */
package app.camera.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;

import app.camera.CameraModel;
import app.crop.CropFragment;
import app.util.FileUtils;

import com.calroren.mycamera3.MainActivity;
import com.calroren.mycamera3.R;
import com.calroren.mycamera3.ui.croper.CroperView;

import device.MediaStoreProvider;
import device.ShadowDeviceCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.time.Duration;

/** Shoot on the camera screen, reached from the gallery's Camera item, through the device's store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraShootTest {

    MainActivity activity;

    /** Opens the camera from the gallery and waits until its preview runs. */
    CameraFragment openCamera() throws Exception {
        // The store is installed before the activity starts so that the shot can be inserted into
        // it.
        MediaStoreProvider.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.camera);
        shadowOf(Looper.getMainLooper()).idle();
        CameraFragment camera = (CameraFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // At most 300 rounds, about 3 s of sleep and 6 s of looper time; preview stays null until
        // the screen creates it.
        for (int i = 0; i < 300 && (camera.preview == null || !camera.preview.previewStarted); i++) {
            settle();
        }
        assertTrue(camera.preview.previewStarted);
        return camera;
    }

    void settle() throws InterruptedException {
        // The real sleep lets work on other threads go on, and the looper advance then runs what
        // they posted.
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Clicks Shoot and waits for the crop screen. */
    CameraModel shoot() throws Exception {
        activity.findViewById(R.id.shoot).performClick();
        // At most 500 rounds before the check below fails.
        for (int i = 0; i < 500 && !(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CropFragment); i++) {
            settle();
        }
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CropFragment);
        return new ViewModelProvider(activity).get(CameraModel.class);
    }

    Bitmap saved(Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void shootSavesAPictureThatTheCropScreenShowsPending() throws Exception {
        openCamera();
        CameraModel model = shoot();

        // A new shot arrives pending, and its file name begins with IMG_.
        assertTrue(model.pending);
        assertTrue(FileUtils.getFileName(activity, model.imageUri).startsWith("IMG_"));
        Bitmap picture = saved(model.imageUri);
        assertNotNull(picture);
        Bitmap shown = ((CroperView) activity.findViewById(R.id.view)).getBitmap();
        // The crop screen shows the saved picture at its full size.
        assertEquals(picture.getWidth(), shown.getWidth());
        assertEquals(picture.getHeight(), shown.getHeight());
        // the scene: a light page in the middle of a darker ground
        assertTrue(Color.red(picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2 - 8)) > 200
                || Color.red(picture.getPixel(picture.getWidth() / 2 + 8, picture.getHeight() / 2)) > 200);
        // The corner pixel is dark, from the ground around the page.
        assertTrue(Color.red(picture.getPixel(2, 2)) < 120);
    }

    /** Black and white squares of 20 pixels; blurred, it is shrunk eightfold and stretched back. */
    static Bitmap squares(boolean blurred) {
        Bitmap frame = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        for (int y = 0; y < 800; y += 20) {
            // Each row shifts its start: rows with an even y / 20 begin black at x 0, odd ones at
            // x 20, and each black square is followed by a 20 px white gap.
            for (int x = (y / 20) % 2 * 20; x < 600; x += 40) {
                canvas.drawRect(x, y, x + 20, y + 20, black);
            }
        }
        // 600x800 down to 75x100 is one eighth each way, and filtering on both steps smears every
        // edge.
        return blurred ? Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(frame, 75, 100, true), 600, 800, true) : frame;
    }

    @Test
    public void antiBlurKeepsTheSharpOfThreeFrames() throws Exception {
        CameraFragment camera = openCamera();
        activity.findViewById(R.id.anti_blur).performClick();
        assertTrue(camera.settings.isAntiBlurEnabled());
        // the sharp frame comes last: when no sharpness can be measured the middle one is kept
        ShadowDeviceCamera.setFrames(squares(true), squares(true), squares(false));
        CameraModel model = shoot();

        Bitmap kept = saved(model.imageUri);
        // across an edge between squares, the sharp frame steps from black to white in one pixel
        int step = Color.red(kept.getPixel(300, 410)) - Color.red(kept.getPixel(299, 410));
        assertTrue("step " + step, Math.abs(step) > 180);
    }
}
