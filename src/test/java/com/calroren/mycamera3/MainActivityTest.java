/*
 * Starts MainActivity as the launcher would and checks that the gallery shows two seeded scans
 * with thumbnails under the action bar, then saves the window as a PNG. addScan is public static
 * so other tests can seed scans the same way. The other tests check that a Temp entry which cannot
 * be listed does not stop start-up, and that CameraModel fields saved from one activity come back
 * in a new one.
 */
package com.calroren.mycamera3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.camera.CameraModel;
import app.util.FileUtils;

import app.gallery.actions.GalleryFragment;

import device.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as a launcher does: the launch intent of the package, resolved from the manifest.
 * Also the README's start command: it writes a picture of the window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Test
    public void launcherStartShowsGalleryUnderActionBar() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MediaStoreProvider.install();
        addScan(context, "1700000000000", Color.rgb(40, 90, 160));
        addScan(context, "1700000100000", Color.rgb(170, 60, 50));
        // Resolving the launch intent from the manifest proves a launcher activity is declared;
        // the class is then loaded by the name it gives.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no launcher activity in the manifest", launch);
        @SuppressWarnings("unchecked")
        Class<MainActivity> launcher = (Class<MainActivity>) Class.forName(launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof GalleryFragment);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertTrue(shown.getView().isShown());
        GalleryFragment gallery = (GalleryFragment) shown;
        // Polls up to 300 rounds of 10 ms, until both items are listed and both thumbnails are
        // drawn, so the saved picture shows them.
        for (int i = 0; i < 300 && (gallery.selection == null || gallery.selection.getItemCount() < 2
                || !thumbnailsShown(gallery)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, gallery.selection.getItemCount());
        assertTrue(thumbnailsShown(gallery));

        View window = activity.getWindow().getDecorView();
        // The whole decor view, action bar included, is drawn at its laid-out size.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The output path can be set with the start.png system property.
        try (FileOutputStream out = new FileOutputStream(new File(System.getProperty("start.png", "target/start.png")))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A scan saved as the editor's Done saves one: a new store entry, its JPEG written through the store. */
    public static void addScan(Context context, String time, int color) throws Exception {
        // A 300×400 off-white page with a rectangle and a circle in the given colour, so scans
        // differ by colour.
        Bitmap page = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.rgb(245, 242, 232));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawRect(30, 40, 270, 120, paint);
        canvas.drawCircle(150, 260, 90, paint);
        // The Uri is made by the app's own FileUtils from the "Scan_" prefix and the given time,
        // so the row is named as the app names its scans.
        Uri uri = FileUtils.newImageUri(context, "Scan_", time);
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            page.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    static boolean thumbnailsShown(GalleryFragment gallery) {
        int shown = 0;
        for (int i = 0; i < gallery.recyclerView.getChildCount(); i++) {
            android.widget.ImageView image = gallery.recyclerView.getChildAt(i).findViewById(R.id.image);
            shown += image.getDrawable() != null ? 1 : 0;
        }
        // True only when exactly two cells have drawn thumbnails.
        return shown == 2;
    }

    @Test
    public void startsWhenTheTempFolderCannotBeListed() throws Exception {
        // A file where the Temp folder stands: it exists, but listing it gives null.
        assertTrue(new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "Temp").createNewFile());
        // Start-up must still reach the gallery.
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().currentFragment instanceof GalleryFragment);
    }

    @Test
    public void savedStateComesBackInANewActivity() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // The model is filled in the first activity, and the saved bundle is the only link to the
        // second.
        CameraModel model = new ViewModelProvider(first.get()).get(CameraModel.class);
        model.imageUri = Uri.parse("content://media/external/images/media/7");
        model.points = new Point[]{new Point(1, 2), new Point(3, 4)};
        model.angle = 90;
        model.aspectNom = 4;
        model.aspectDenom = 3;
        model.undoBitmap = Bitmap.createBitmap(6, 5, Bitmap.Config.ARGB_8888);
        model.curScroll = new PointF(0.5f, 0.25f);
        model.curZoom = 2;
        model.changeCount = 3;
        Bundle state = new Bundle();
        first.saveInstanceState(state);

        // The second activity gets a new model, so every value checked below must have come back
        // through the bundle.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        CameraModel restored = new ViewModelProvider(second).get(CameraModel.class);
        assertEquals(model.imageUri, restored.imageUri);
        assertArrayEquals(model.points, restored.points);
        // A delta of 0 demands the float angle back exactly.
        assertEquals(90, restored.angle, 0);
        assertEquals(4, restored.aspectNom);
        assertEquals(3, restored.aspectDenom);
        // Only the width is compared, 6, showing that the bitmap came back.
        assertEquals(6, restored.undoBitmap.getWidth());
        assertEquals(model.curScroll, restored.curScroll);
        assertEquals(2, restored.curZoom, 0);
        assertEquals(3, restored.changeCount);
    }
}
