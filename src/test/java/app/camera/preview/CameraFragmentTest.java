/*
 * Drives the camera screen of MainActivity under Robolectric through its buttons, volume keys,
 * settings dialog and lifecycle. It checks what reaches the device camera's parameters, the shared
 * preferences, the button icons and the screen that follows. setUp writes the camera's
 * capabilities into camera 0 before any test opens it; start then opens the activity and switches
 * to the camera screen, and the helpers read the live device through camera.preview.camera.camera.
 * The screen's background tasks run on the calling thread while their results wait on the paused
 * main looper, so most steps are followed by idle(). Tests that shoot install MediaStoreProvider
 * so the picture has a store to land in.
 */
package app.camera.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.ToggleButton;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import app.camera.CameraModel;
import app.camera.preview.controller.CameraController;
import app.camera.preview.level.OrientationSensor;
import app.crop.CropFragment;
import app.gallery.actions.GalleryFragment;

import com.calroren.mycamera3.MainActivity;
import com.calroren.mycamera3.R;
import com.calroren.mycamera3.ui.camera.CameraFrameView;
import com.calroren.mycamera3.ui.camera.bubblelevel.LevelView;

import device.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The camera screen through its controls, over the stand-in back camera (stubs/device). */
@RunWith(RobolectricTestRunner.class)
public class CameraFragmentTest {

    ActivityController<MainActivity> controller;
    MainActivity activity;
    CameraFragment camera;
    /**
     * The application's default preferences hold the flash, resolution, exposure, volume-key and
     * level choices, so a test seeds them before start and reads them back after a control is
     * used.
     */
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * An accelerometer made by the shadow: start adds it to the sensor manager, and tilt feeds
     * readings from it to every registered listener.
     */
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    /** This device's camera has flash and zoom, and a wide size beside its 4:3 ones. */
    @Before
    public void setUp() {
        // The tests rely on the parameters set on this camera being those the screen sees when it
        // opens camera 0 later; the device is released at once to leave it free.
        Camera device = Camera.open(0);
        Camera.Parameters p = device.getParameters();
        // Four flash modes in this order; clicks step onward from auto and wrap from the end of
        // the list back to its start.
        p.set("flash-mode-values", "off,auto,on,torch");
        p.set("zoom-supported", "true");
        p.set("max-zoom", "10");
        // Three 4:3 sizes and one 16:9 size, the largest being 1280x720; the settings test relies
        // on both the largest size and its differing shape.
        p.set("picture-size-values", "320x240,640x480,800x600,1280x720");
        device.setParameters(p);
        device.release();
        // Clears the static sensor instance so that one registered under an earlier test's
        // activity is not reused.
        OrientationSensor.instance = null;
        // open and close run at once; their results wait on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Opens the camera, its window drawn or not yet, on a device with an accelerometer. */
    void start(boolean drawn) {
        // The activity is created, started, post-created and resumed, but made visible only when
        // drawn is set; without visible() the preview surface has not been created, which two of
        // the tests rely on.
        controller = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume();
        if (drawn) controller.visible();
        activity = controller.get();
        // The sensor is added after the activity resumes but before the camera screen opens, so
        // the level finds an accelerometer when it registers.
        shadowOf((SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE)).addSensor(accelerometer);
        shadowOf(activity).clickMenuItem(R.id.camera);
        idle();
        // currentFragment is read after idle because the switch to the camera screen is committed
        // on the main looper.
        camera = (CameraFragment) activity.currentFragment;
    }

    void idle() {
        // Advances the paused main looper's clock by 100 ms, so posted and briefly delayed tasks
        // run, such as the results of opening and closing the camera.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    Camera device() {
        // The device Camera held by the preview's controller; it changes when the controller is
        // replaced, so each call reads it afresh.
        return camera.preview.camera.camera;
    }

    Camera.Parameters params() {
        // Each call takes a fresh copy of the parameters, so a check sees what the screen last set
        // on the device.
        return device().getParameters();
    }

    void assertIcon(int id, int drawable) {
        // Compares the resource id the button's drawable was created from, not its pixels.
        assertEquals(drawable, shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId());
    }

    AlertDialog settings() {
        click(R.id.settings);
        // The latest dialog shown is the settings dialog the click just opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    LevelView tilt(float x, float y, float z) {
        // Sends one x, y, z reading to every accelerometer listener, then returns the level view
        // so its bubble offsets can be checked.
        shadowOf((SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{x, y, z}).build());
        return activity.findViewById(R.id.bubble_level);
    }

    @Test
    public void opensWithTheSavedSizeAndFlashEvenBeforeItsSurfaceAndClosesOnPause() {
        // The resolution is saved as width and height separated by a space.
        prefs.edit().putString("flash", "flash_off").putString("resolution", "640 480").commit();
        start(false);
        // With no drawn window the preview has not started; the saved size and flash are checked
        // only after visible() supplies the surface.
        assertFalse(camera.preview.previewStarted);
        controller.visible();
        idle();
        Camera first = device();
        assertTrue(shadowOf(first).isPreviewing());
        assertEquals("off", params().getFlashMode());
        assertEquals(640, params().getPictureSize().width);
        assertIcon(R.id.flash, R.drawable.camera_flash_off);
        // The action bar stays hidden while the camera screen shows; the close test checks that it
        // comes back.
        assertFalse(activity.getSupportActionBar().isShowing());

        controller.pause();
        idle();
        // Pause releases the device and resume opens it again, so previewing is checked on a fresh
        // device() rather than on first.
        assertTrue(shadowOf(first).isReleased());
        controller.resume();
        idle();
        assertTrue(shadowOf(device()).isPreviewing());
    }

    @Test
    public void flashCyclesThroughTheCamerasModes() {
        start(true);
        // With nothing saved, flash starts at auto. Four clicks then give on, torch, off (wrapping
        // to the start of the camera's list) and auto again, each saved as "flash_" plus the mode.
        assertIcon(R.id.flash, R.drawable.camera_flash_auto);
        String[] modes = {"on", "torch", "off", "auto"};
        int[] icons = {R.drawable.camera_flash_on, R.drawable.camera_flash_torch, R.drawable.camera_flash_off,
                R.drawable.camera_flash_auto};
        for (int i = 0; i < 4; i++) {
            click(R.id.flash);
            assertEquals("flash_" + modes[i], prefs.getString("flash", null));
            assertEquals(modes[i], params().getFlashMode());
            assertIcon(R.id.flash, icons[i]);
        }
    }

    @Test
    public void soundButtonShowsTheSavedChoiceAndTheShotHearsIt() {
        prefs.edit().putBoolean("shutter_sound", false).commit();
        start(true);
        assertIcon(R.id.sound, R.drawable.camera_sound_off);
        click(R.id.sound);
        assertIcon(R.id.sound, R.drawable.camera_sound_on);
        // The click switches both the icon and the saved flag.
        assertTrue(prefs.getBoolean("shutter_sound", false));
        // The shot applies the saved choice to the device, so its shutter-sound flag is on.
        activity.findViewById(R.id.shoot).performClick();
        assertTrue(shadowOf(device()).isShutterSoundEnabled());
    }

    /**
     * Lets the display turn to the orientation given (a qualifier), shoots, and returns the saved
     * picture's size, back on the camera screen.
     */
    BitmapFactory.Options turnAndShoot(String orientation) throws Exception {
        // The qualifier "+land" or "+port" changes only the orientation of the configuration;
        // configurationChange applies it to the running activity.
        RuntimeEnvironment.setQualifiers(orientation);
        controller.configurationChange();
        idle();
        click(R.id.shoot);
        idle();
        assertTrue(activity.currentFragment instanceof CropFragment);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the bounds are decoded: width and height land in size without the pixels being
        // loaded.
        size.inJustDecodeBounds = true;
        // The shot's Uri is read from the activity's CameraModel, the view model that the camera
        // and crop screens share.
        try (InputStream in = activity.getContentResolver().openInputStream(new ViewModelProvider(activity).get(CameraModel.class).imageUri)) {
            BitmapFactory.decodeStream(in, null, size);
        }
        activity.onBackPressed();
        idle();
        // The camera fragment can be a new instance after the configuration change and the return,
        // so it is read again.
        camera = (CameraFragment) activity.currentFragment;
        return size;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void orientationButtonTurnsBetweenPortraitAndLandscapeAndTheShotsWithIt() throws Exception {
        MediaStoreProvider.install();
        start(true);
        // The camera screen first locks the display to portrait; each click of the orientation
        // button switches the requested orientation and the saved setting together.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        click(R.id.orientation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("landscape", camera.settings.orientation);
        BitmapFactory.Options shot = turnAndShoot("+land");
        // A landscape shot must be wider than tall; the message shows the size if it is not.
        assertTrue(shot.outWidth + "x" + shot.outHeight, shot.outWidth > shot.outHeight);
        click(R.id.orientation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals("portrait", camera.settings.orientation);
        shot = turnAndShoot("+port");
        assertTrue(shot.outWidth + "x" + shot.outHeight, shot.outWidth < shot.outHeight);
    }

    @Test
    public void exposurePickerSpansTheCamerasRangeAndTheChosenValueReachesIt() {
        // The saved exposure is counted in the camera's compensation steps, so 2 here is 1 EV.
        prefs.edit().putInt("cam3_exposure", 2).commit();
        start(true);
        assertEquals(2, params().getExposureCompensation());
        click(R.id.camera_ev);
        NumberPicker picker = activity.findViewById(R.id.exposure_value);
        assertEquals(View.VISIBLE, picker.getVisibility());
        // the stand-in camera: -6..6 in steps of 0.5 EV
        assertEquals(0, picker.getMinValue());
        // Thirteen positions cover steps -6..6. Position i shows (i - 6) / 2 EV, so position 0 is
        // "-3 EV", position 11 is "+2.5 EV", and the saved step 2 sits at position 8.
        assertEquals(12, picker.getMaxValue());
        assertEquals("-3 EV", picker.getDisplayedValues()[0]);
        assertEquals("+2.5 EV", picker.getDisplayedValues()[11]);
        assertEquals(8, picker.getValue());

        // NumberPicker.setValue does not notify the listener, so the change is sent by hand.
        // Position 3 is step -3, which reaches the device and the preferences, and the toast shows
        // it as -1.5 EV.
        picker.setValue(3);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 8, 3);
        assertEquals(-3, params().getExposureCompensation());
        assertEquals(-3, prefs.getInt("cam3_exposure", 0));
        assertEquals("-1.5 EV", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void volumeKeysZoomOrShootAsSet() {
        start(true);
        int[] keys = {KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
                KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN};
        // Zoom expected after each key: from 0, up, up, down, down, down give 1, 2, 1, 0, and the
        // last down stays at 0, the lowest zoom.
        int[] zooms = {1, 2, 1, 0, 0};
        for (int i = 0; i < 2 * keys.length; i++) {
            // the second time round through the focused preview, which gets the up events too
            if (i == keys.length) activity.findViewById(R.id.gestureOverlay).requestFocus();
            // Each key is sent as a down event then an up event, and zoom is checked after the
            // pair.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keys[i % keys.length]));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keys[i % keys.length]));
            assertEquals(zooms[i % keys.length], params().getZoom());
        }
        // With volume keys set to shoot, a volume-up down event takes a picture instead of
        // zooming.
        prefs.edit().putBoolean("use_vol", true).commit();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // the shot stops the preview until its picture is taken
        assertFalse(shadowOf(device()).isPreviewing());
        // The zoom of 0 left by the loop is not changed by the shot.
        assertEquals(0, params().getZoom());
    }

    @Test
    public void settingsDialogSavesResolutionVolumeKeysGridAndLevel() {
        start(true);
        // nothing saved: the largest size is taken, and saved
        assertEquals("1280 720", prefs.getString("resolution", null));
        assertEquals(1280, params().getPictureSize().width);
        // Kept to tell whether the size change replaced the controller.
        CameraController first = camera.preview.camera;

        AlertDialog dialog = settings();
        Spinner sizes = dialog.findViewById(R.id.resolution);
        // 1280x720, the size chosen when nothing is saved, is the last of the four sizes, position
        // 3.
        assertEquals(3, sizes.getSelectedItemPosition());
        sizes.setSelection(2); // 800x600, another shape: the camera opens again
        // Each toggle starts off, so one click each turns volume-key shooting, the grid and the
        // level on.
        for (int id : new int[]{R.id.vol_up_to_take, R.id.show_grid, R.id.show_level}) {
            dialog.findViewById(id).performClick();
        }
        // The dialog's choices are applied when the positive button is pressed.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("800 600", prefs.getString("resolution", null));
        // 800x600 is 4:3 while 1280x720 is 16:9, so the old device is released and a new
        // controller is opened.
        assertTrue(shadowOf(first.camera).isReleased());
        assertNotSame(first, camera.preview.camera);
        assertEquals(800, params().getPictureSize().width);
        assertTrue(prefs.getBoolean("use_vol", false));
        assertTrue(((CameraFrameView) activity.findViewById(R.id.frame_view)).mShowGrid);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bubble_level).getVisibility());

        CameraController second = camera.preview.camera;
        dialog = settings();
        sizes = dialog.findViewById(R.id.resolution);
        assertEquals(2, sizes.getSelectedItemPosition());
        assertTrue(((ToggleButton) dialog.findViewById(R.id.vol_up_to_take)).isChecked());
        sizes.setSelection(0); // 320x240, the same shape: taken at once
        dialog.findViewById(R.id.show_grid).performClick();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Going from 800x600 to 320x240 keeps the 4:3 shape, so the same controller only changes
        // its picture size.
        assertSame(second, camera.preview.camera);
        assertEquals(320, params().getPictureSize().width);
        // A second click on the grid toggle turns it off again, in the preferences and in the
        // frame view.
        assertFalse(prefs.getBoolean("show_grid", true));
        assertFalse(((CameraFrameView) activity.findViewById(R.id.frame_view)).mShowGrid);
    }

    @Test
    public void settingsOpenBeforeAnySizeIsSaved() {
        start(false);
        // With the window not drawn and nothing saved, the dialog still opens, its size spinner at
        // the first position.
        assertEquals(0, ((Spinner) settings().findViewById(R.id.resolution)).getSelectedItemPosition());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void levelShowsTheReadingOfItsAxis() {
        prefs.edit().putBoolean("show_level", true).commit();
        start(true);
        LevelView level = tilt(0.5f, -1, 9.7f); // lying flat, a little tipped
        // Bubble offsets are in pixels from the level's centre, checked to 0.001.
        assertEquals(2.609f, level.bubbleX, 1e-3);
        assertEquals(5.225f, level.bubbleY, 1e-3);
        // the window as drawn shows the bubble there
        View window = activity.getWindow().getDecorView();
        // Draws the whole decor view into a bitmap with native graphics, so the pixel at the
        // bubble's offset can be read.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        int[] at = new int[2];
        level.getLocationInWindow(at);
        // The offsets are truncated to whole pixels and added to the level's centre in window
        // coordinates.
        assertEquals(Color.GREEN, screen.getPixel(at[0] + level.getWidth() / 2 + (int) level.bubbleX,
                at[1] + level.getHeight() / 2 + (int) level.bubbleY));
        tilt(1, 9.7f, 0); // standing, a little turned
        assertEquals(5.232f, level.bubbleX, 1e-3);
        // Standing upright, bubbleY is exactly 0 and only the x reading moves the bubble.
        assertEquals(0, level.bubbleY, 0);
    }

    @Test
    public void calibrateTakesTheReadingAsTheZeroOfItsAxisAndKeepsIt() {
        prefs.edit().putBoolean("show_level", true).commit();
        start(true);
        tilt(1, 9.7f, 0);
        // The neutral button of the settings dialog calibrates the level on the last reading.
        press(settings(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, tilt(1, 9.7f, 0).bubbleX, 1e-4);
        // The zero is stored in the activity's own preferences under "balance.TOP": 5.886 for the
        // reading (1, 9.7, 0).
        assertEquals(5.886f, activity.getPreferences(0).getFloat("balance.TOP", 0), 1e-3);
        // Pause and resume with no new reading; the calibrated zero must still hold afterwards.
        controller.pause();
        controller.resume();
        idle();
        assertEquals(0, tilt(1, 9.7f, 0).bubbleX, 1e-4);
        // Upright with no sideways pull now reads -5.232, the negative of what (1, 9.7, 0) gave
        // before calibration.
        assertEquals(-5.232f, tilt(0, 9.7f, 0).bubbleX, 1e-3);
    }

    @Test
    public void pickedPictureOpensInTheCrop() throws Exception {
        start(true);
        click(R.id.image);
        // The image button starts a chooser that wraps an ACTION_GET_CONTENT intent asking for any
        // image.
        Intent chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A real 40x30 PNG, so the crop screen can decode it and the width check at the end holds.
        File file = File.createTempFile("IMG_", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri picked = Uri.fromFile(file);
        // Feeds the picked Uri back as the chooser's OK result.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        assertTrue(activity.currentFragment instanceof CropFragment);
        CameraModel model = new ViewModelProvider(activity).get(CameraModel.class);
        assertEquals(picked, model.imageUri);
        // A picked picture is not a new shot, so pending stays false.
        assertFalse(model.pending);
        assertEquals(40, ((CropFragment) activity.currentFragment).m_croper.getBitmap().getWidth());
    }

    @Test
    public void backWhileTheShotIsSavingLeavesItInTheGallery() throws Exception {
        MediaStoreProvider.install();
        start(true);
        List<Runnable> saves = new ArrayList<>();
        // From here the picture save is queued instead of run, so Back can be pressed while the
        // save has not yet happened.
        ShadowPausedAsyncTask.overrideExecutor(saves::add);
        click(R.id.shoot);
        activity.onBackPressed();
        idle();
        // The save runs only after the screen has returned to the gallery, and must still end in
        // one stored image.
        saves.forEach(Runnable::run);
        idle();
        assertTrue(activity.currentFragment instanceof GalleryFragment);
        try (Cursor rows = activity.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // One row: the shot just saved.
            assertEquals(1, rows.getCount());
        }
    }

    @Test
    public void homeWhileTheShotIsSavingOpensItsCropOnReturn() {
        MediaStoreProvider.install();
        start(true);
        List<Runnable> saves = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(saves::add);
        click(R.id.shoot);
        // Pause, state save and stop, as leaving for the home screen does; the save then runs
        // while the activity is stopped.
        controller.pause().saveInstanceState(new Bundle()).stop();
        saves.forEach(Runnable::run);
        idle();
        // On return the finished shot opens in the crop screen.
        controller.restart().start().resume();
        idle();
        assertTrue(activity.currentFragment instanceof CropFragment);
    }

    @Test
    public void closeButtonLeavesTheCameraAndReleasesIt() {
        start(true);
        Camera device = device();
        // Close leaves for the gallery, releases the device, shows the action bar again and drops
        // the orientation lock.
        click(R.id.done_cancel);
        assertTrue(activity.currentFragment instanceof GalleryFragment);
        assertTrue(shadowOf(device).isReleased());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }
}
