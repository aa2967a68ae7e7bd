package com.calroren.mycamera3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.camera.CameraModel;

import app.gallery.actions.GalleryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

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
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no launcher activity in the manifest", launch);
        @SuppressWarnings("unchecked")
        Class<MainActivity> launcher = (Class<MainActivity>) Class.forName(launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof GalleryFragment);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertTrue(shown.getView().isShown());

        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(new File(System.getProperty("start.png", "target/start.png")))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void savedStateComesBackInANewActivity() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        CameraModel model = new ViewModelProvider(first.get()).get(CameraModel.class);
        model.imageUri = Uri.parse("content://media/external/images/media/7");
        model.points = new Point[]{new Point(1, 2), new Point(3, 4)};
        model.zoom = 90;
        model.width = 4;
        model.height = 3;
        model.processedBitmap = Bitmap.createBitmap(6, 5, Bitmap.Config.ARGB_8888);
        model.focusPoint = new PointF(0.5f, 0.25f);
        model.focusDistance = 2;
        model.changeCount = 3;
        Bundle state = new Bundle();
        first.saveInstanceState(state);

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        CameraModel restored = new ViewModelProvider(second).get(CameraModel.class);
        assertEquals(model.imageUri, restored.imageUri);
        assertArrayEquals(model.points, restored.points);
        assertEquals(90, restored.zoom, 0);
        assertEquals(4, restored.width);
        assertEquals(3, restored.height);
        assertEquals(6, restored.processedBitmap.getWidth());
        assertEquals(model.focusPoint, restored.focusPoint);
        assertEquals(2, restored.focusDistance, 0);
        assertEquals(3, restored.changeCount);
    }
}
