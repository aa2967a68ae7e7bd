// Stand-in for the device's camera behind android.hardware.Camera, on top of Robolectric's
// ShadowCamera, which hands takePicture a 0-byte JPEG. This one is one back camera mounted at 90
// degrees, and takePicture answers, on the main thread as the device's camera does, with a real
// JPEG at the set picture size and rotation: a scene it draws, a light page on a darker ground.
// A test may hand it the frames to deliver instead (setFrames). Registered as a shadow in
// src/test/resources/robolectric.properties. Only the members the app calls.
package device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

@SuppressWarnings("deprecation")
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {

    private static final Deque<Bitmap> frames = new ArrayDeque<>();

    @RealObject
    private Camera camera;

    /** The pictures the next shots deliver, in order; once they are used up it draws its scene again. */
    public static void setFrames(Bitmap... pictures) {
        frames.clear();
        frames.addAll(Arrays.asList(pictures));
    }

    @Resetter
    public static void resetFrames() {
        frames.clear();
    }

    @Implementation
    protected static int getNumberOfCameras() {
        return 1;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        if (cameraId != 0) {
            throw new RuntimeException("Unknown camera ID");
        }
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        info.canDisableShutterSound = true;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            final Camera.PictureCallback jpeg) {
        if (!isPreviewing()) {
            throw new RuntimeException("takePicture failed");
        }
        stopPreview();
        if (shutter != null) {
            shutter.onShutter();
        }
        Camera.Parameters parameters = getParameters();
        // A frame from setFrames goes out at its own size and unturned, unlike a device's picture,
        // which always has the set picture size.
        Bitmap picture = frames.isEmpty() ? drawScene(parameters) : frames.poll();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // the device's quality where the app set none
        String quality = parameters.get("jpeg-quality");
        picture.compress(Bitmap.CompressFormat.JPEG, quality == null ? 95 : Integer.parseInt(quality), out);
        final byte[] data = out.toByteArray();
        Handler handler = new Handler(Looper.getMainLooper());
        if (raw != null) {
            handler.post(() -> raw.onPictureTaken(null, camera));
        }
        if (jpeg != null) {
            handler.post(() -> jpeg.onPictureTaken(data, camera));
        }
    }

    /**
     * A light page, a little turned, with dark lines of text, on a darker desk, as the sensor sees
     * it (the phone held upright, so the page lies sideways); turned by the set rotation.
     */
    private static Bitmap drawScene(Camera.Parameters parameters) {
        Camera.Size size = parameters.getPictureSize();
        float w = size.width;
        float h = size.height;
        Bitmap scene = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scene);
        canvas.drawColor(Color.rgb(70, 60, 50));
        float pageLong = Math.min(w * 0.8f, h * 0.8f * 1.414f);
        float pageShort = pageLong / 1.414f;
        float left = (w - pageLong) / 2;
        float top = (h - pageShort) / 2;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.rotate(-6, w / 2, h / 2);
        paint.setColor(Color.rgb(236, 234, 226));
        canvas.drawRect(left, top, left + pageLong, top + pageShort, paint);
        paint.setColor(Color.rgb(40, 40, 45));
        int line = 0;
        for (float x = left + pageLong * 0.1f; x < left + pageLong * 0.9f; x += pageLong * 0.06f, line++) {
            float end = line % 4 == 3 ? 0.5f : 0.9f;
            canvas.drawRect(x, top + pageShort * (1 - end), x + pageLong * 0.02f, top + pageShort * 0.9f, paint);
        }
        // Here the pixels are always turned and no EXIF orientation is written, while a device's
        // driver may instead only set that tag.
        String rotation = parameters.get("rotation");
        if (rotation == null || Integer.parseInt(rotation) == 0) {
            return scene;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(Integer.parseInt(rotation));
        return Bitmap.createBitmap(scene, 0, 0, scene.getWidth(), scene.getHeight(), matrix, true);
    }
}
