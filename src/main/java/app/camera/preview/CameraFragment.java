/*
 * Runs the camera screen: it wires the buttons, the exposure picker and the level and grid views
 * to a PreviewController and a CameraSettings, stores user choices in the default shared
 * preferences, and saves captured shots to files in the background. onActivityCreated must run
 * first, because it creates cameraModel, settings and preview, which the other methods use.
 * onPause closes the camera, stops the update timer and unregisters the orientation sensor.
 * onResume reopens the camera, or flags a running close task to reopen, locks orientation again
 * and registers the accelerometer with calibration loaded from preferences. takePicture sets a
 * static shot counter that SaveShotTask counts down, and the task that brings it to zero passes
 * the result URI to the shared CameraModel for the crop screen.
 */
package app.camera.preview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.gesture.GestureOverlayView;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import app.util.FileUtils;

import app.camera.BaseCameraFragment;
import app.camera.CameraModel;
import app.camera.preview.controller.CameraController;
import app.camera.preview.level.OrientationListener;
import app.camera.preview.level.OrientationSensor;
import app.camera.preview.level.SensorAxis;

import com.calroren.mycamera3.MainActivity;
import com.calroren.mycamera3.R;
import com.calroren.mycamera3.ui.camera.CameraFrameView;
import com.calroren.mycamera3.ui.camera.bubblelevel.LevelView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Serves as the click listener for the screen's buttons, as the key listener for the gesture
 * overlay and as the receiver of level readings from OrientationSensor.
 */
public class CameraFragment extends BaseCameraFragment
        implements View.OnClickListener, View.OnKeyListener, OrientationListener {

    public boolean resumed = false;

    public CameraModel cameraModel;

    /**
     * Holds an ActivityInfo SCREEN_ORIENTATION_* constant for the current lock;
     * updateOrientationSetting turns it into the string in settings.orientation.
     */
    public int orientation;

    public CameraSettings settings;

    public PreviewController preview;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        registerForContextMenu(this.getView());
        // The model is scoped to the activity, so other fragments of that activity see the same
        // image URI and pending flag.
        this.cameraModel = new ViewModelProvider(this.requireActivity()).get(CameraModel.class);
        this.orientation = this.lockScreenOrientation();
        this.settings = new CameraSettings(this);
        // This call must come after settings is built, since it writes settings.orientation; the
        // lock above is taken before settings exists.
        this.updateOrientationSetting();
        this.preview = new PreviewController(this.settings, (ViewGroup) this.getActivity().findViewById(R.id.preview));
        // A TextureView preview is flagged and its surface configured here; onResume calls
        // configureSurface again on every resume.
        if (this.preview.previewView instanceof TextureView) {
            this.preview.usesTexture = true;
            this.preview.configureSurface();
        }

        this.getActivity().findViewById(R.id.shoot).setOnClickListener(this);
        this.getActivity().findViewById(R.id.orientation).setOnClickListener(this);
        this.getActivity().findViewById(R.id.flash).setOnClickListener(this);
        this.getActivity().findViewById(R.id.sound).setOnClickListener(this);
        this.getActivity().findViewById(R.id.settings).setOnClickListener(this);
        this.getActivity().findViewById(R.id.done_cancel).setOnClickListener(this);
        this.getActivity().findViewById(R.id.camera_ev).setOnClickListener(this);
        this.getActivity().findViewById(R.id.image).setOnClickListener(this);

        this.getActivity().findViewById(R.id.batch).setVisibility(View.INVISIBLE);
        this.getActivity().findViewById(R.id.image).setVisibility(View.VISIBLE);

        CheckBox antiBlurView = (CheckBox) this.getActivity().findViewById(R.id.anti_blur);
        antiBlurView.setAlpha(0.75f);
        // The saved state is set before the listener is attached, so restoring it does not trigger
        // a preference write.
        antiBlurView.setChecked(this.settings.isAntiBlurEnabled());
        antiBlurView.setOnCheckedChangeListener(new AntiBlurListener(this));

        // Clicks on the checkbox also reach onClick, whose switch has no case for it, so only the
        // checked-change listener persists the state.
        this.getActivity().findViewById(R.id.anti_blur).setOnClickListener(this);

        ImageButton doneCancelButton = (ImageButton) this.getActivity().findViewById(R.id.done_cancel);
        TextView batchNumView = (TextView) this.getActivity().findViewById(R.id.num);
        doneCancelButton.setImageResource(R.drawable.camera_close);
        batchNumView.setVisibility(View.INVISIBLE);

        GestureOverlayView gestureOverlay = (GestureOverlayView) this.getActivity().findViewById(R.id.gestureOverlay);
        gestureOverlay.setGestureVisible(false);
        // Touches go to PreviewTouchListener, which hands them to the preview; key presses on the
        // overlay go to onKey.
        gestureOverlay.setOnTouchListener(new PreviewTouchListener(this));
        gestureOverlay.setOnKeyListener(this);


        LevelView levelView = this.getActivity().findViewById(R.id.bubble_level);
        levelView.setActivity(this.getActivity());
        levelView.setZOrderOnTop(true);
        levelView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        // The level and grid are both off by default; setShowLevel and setShowGrid later write the
        // same "show_level" and "show_grid" keys.
        levelView.setVisibility(PreferenceManager.getDefaultSharedPreferences(this.getContext()).getBoolean("show_level", false) ? View.VISIBLE : View.INVISIBLE);

        CameraFrameView cameraFrameView = this.getActivity().findViewById(R.id.frame_view);
        cameraFrameView.setShowGrid(PreferenceManager.getDefaultSharedPreferences(this.getContext()).getBoolean("show_grid", false));

        ((ImageButton) this.getActivity().findViewById(R.id.sound)).setImageResource(
                this.settings.isShutterSoundEnabled() ? R.drawable.camera_sound_on : R.drawable.camera_sound_off);


    }

    /**
     * Once the camera is open: the exposure picker spans its compensation range, and the saved
     * exposure is applied.
     */
    public void updateExposureRange() {
        NumberPicker exposureView = (NumberPicker) this.getActivity().findViewById(R.id.exposure_value);
        exposureView.setWrapSelectorWheel(false);
        int minVal = this.preview.minExposure;
        int maxVal = this.preview.maxExposure;
        // The old labels are cleared before the bounds change, so they are never paired with a
        // range they may not cover.
        exposureView.setDisplayedValues(null);
        exposureView.setMinValue(0);
        // Picker values start at 0: a camera range of -2..2 becomes 0..4, and picker value v
        // stands for level v + min.
        exposureView.setMaxValue(maxVal - minVal);
        int exposure = PreferenceManager.getDefaultSharedPreferences(this.getContext()).getInt("cam3_exposure", 0);
        // One label per picker value, picker value 0 being the camera's lowest level.
        String[] displayedValues = new String[maxVal - minVal + 1];
        for (int i = minVal; i <= maxVal; ++i) {
            displayedValues[i - minVal] = this.preview.formatExposure(i);
        }
        exposureView.setDisplayedValues(displayedValues);
        // Example: a saved exposure of 1 with min -2 selects picker value 3. The saved level is
        // passed to the camera as stored, with no clamping.
        exposureView.setValue(exposure - minVal);
        // The listener gets min as its offset so it can turn picker values back into levels.
        exposureView.setOnValueChangedListener(new ExposureChangeListener(this, minVal));
        this.preview.camera.setExposureCompensation(exposure);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1239 is the gallery request code from the image button.
        if (requestCode == 1239 && resultCode == Activity.RESULT_OK) {
            cameraModel.setImageUri(data.getData());
            // pending false marks this image as picked from the gallery; SaveShotTask sets it to
            // true for captured shots.
            cameraModel.pending = false;
            Activity activity = this.getActivity();
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).showCropFragment();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        PreviewController preview = this.preview;
        preview.isPaused = true;
        // An open that is still in progress is cancelled, and closeCamera runs either way; a
        // missing task in this state is only logged.
        if (preview.cameraOpenState == PreviewController.CameraOpenState.CAMERAOPENSTATE_OPENING) {
            AsyncTask<Void, Void, CameraController> openTask = preview.openCameraTask;
            if (openTask != null) {
                openTask.cancel(true);
            } else {
                Log.e("Preview", "onPause: state is CAMERAOPENSTATE_OPENING, but open_camera_task is null");
            }
        }
        preview.closeCamera(true, null);
        preview.previewView.onPause();
        UpdateTimer timer = preview.updateTimer;
        if (timer != null) {
            // Removing the runnable stops the timer's updates; onResume runs the same runnable
            // again.
            timer.handler.removeCallbacks(timer.runnable);
        }
        preview.cancelPendingWork();
        // Leaving the screen restores the non-fullscreen window and the action bar that
        // onCreateView and onResume hide.
        this.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The orientation lock is cleared while leaving this screen.
        this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        ((MainActivity) this.getActivity()).getSupportActionBar().show();

        OrientationSensor sensor = OrientationSensor.getInstance(this.getActivity());
        // registered is cleared before unregistering, so the sensor counts as off even if
        // unregisterListener throws, whose exceptions are swallowed.
        if (sensor.registered) {
            sensor.registered = false;
            try {
                if (sensor.sensorManager != null) {
                    sensor.sensorManager.unregisterListener(sensor);
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        PreviewController preview = this.preview;
        preview.configureSurface();
        preview.isPaused = false;
        preview.previewView.onResume();
        UpdateTimer timer = preview.updateTimer;
        if (timer != null) {
            timer.runnable.run();
        }
        // If a close is still running, its task gets reopen = true rather than a second open being
        // started here; otherwise the camera opens directly.
        if (preview.cameraOpenState == PreviewController.CameraOpenState.CAMERAOPENSTATE_CLOSING) {
            PreviewController.CloseCameraTask closeTask = preview.closeCameraTask;
            if (closeTask != null) {
                closeTask.reopen = true;
            } else {
                Log.e("Preview", "onResume: state is CAMERAOPENSTATE_CLOSING, but close_camera_task is null");
            }
        } else {
            preview.openCamera();
        }
        this.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // The setting string is refreshed from the stored field, then the lock is taken again from
        // the current display rotation; the value lockScreenOrientation returns is not stored.
        this.updateOrientationSetting();
        this.lockScreenOrientation();
        ((MainActivity) this.getActivity()).getSupportActionBar().hide();

        OrientationSensor sensor = OrientationSensor.getInstance(this.getActivity());
        // Sensor availability is checked once: hasSensors stays null until an activity is known,
        // then records whether an accelerometer is present.
        if (sensor.hasSensors == null) {
            if (OrientationSensor.currentActivity != null) {
                sensor.sensorManager = (SensorManager) OrientationSensor.currentActivity.getSystemService(Context.SENSOR_SERVICE);
                List<Integer> sensors_arr = Arrays.asList(Sensor.TYPE_ACCELEROMETER);
                boolean static_OK = true;
                for (int t : sensors_arr) {
                    static_OK = sensor.sensorManager.getSensorList(t).size() > 0 && static_OK;

                }
                sensor.hasSensors = static_OK;
            }
        }

        if (sensor.hasSensors) {
            Activity act = OrientationSensor.currentActivity;
            // Calibration is reset, then each axis loads its pitch, roll and balance offsets from
            // the activity's private preferences under keys such as "pitch." plus the axis name,
            // each defaulting to 0.
            sensor.calibrated = false;
            Arrays.fill(sensor.pitch, 0);
            Arrays.fill(sensor.roll, 0);
            Arrays.fill(sensor.balance, 0);
            SharedPreferences data = act.getPreferences(Context.MODE_PRIVATE);
            for (SensorAxis axe : SensorAxis.values()) {
                sensor.pitch[axe.ordinal()] = data.getFloat(new StringBuilder().append("pitch.").append(axe.toString()).toString(), 0);
                sensor.roll[axe.ordinal()] = data.getFloat(new StringBuilder().append("roll.").append(axe.toString()).toString(), 0);
                sensor.balance[axe.ordinal()] = data.getFloat(new StringBuilder().append("balance.").append(axe.toString()).toString(), 0);
            }
            sensor.sensorManager = (SensorManager) act.getSystemService(Context.SENSOR_SERVICE);
            sensor.registered = true;
            // registered starts as true and is ANDed with each registerListener result at the
            // normal sensor delay; the list holds only the accelerometer type.
            for (int type : Arrays.asList(Sensor.TYPE_ACCELEROMETER)) {
                List<Sensor> sensors_list = sensor.sensorManager.getSensorList(type);
                if (sensors_list.size() > 0) {
                    sensor.sensor = sensors_list.get(0);
                    sensor.registered = sensor.sensorManager.registerListener(sensor, sensor.sensor, SensorManager.SENSOR_DELAY_NORMAL) && sensor.registered;
                }
            }
            // This fragment becomes the sensor's listener only when registration succeeded.
            if (sensor.registered) {
                sensor.listener = this;
            }
        }
    }

    @Override
    public void onClick(View v) {
        String flashMode;
        SharedPreferences.Editor editor;

        switch (v.getId()) {
            case R.id.camera_ev:
                // Each press toggles the exposure picker between visible and invisible.
                boolean visible_ev = this.getActivity().findViewById(R.id.exposure_value).getVisibility() == View.VISIBLE;
                this.getActivity().findViewById(R.id.exposure_value).setVisibility(visible_ev ? View.INVISIBLE : View.VISIBLE);


                break;

            case R.id.done_cancel:
                this.getActivity().onBackPressed();
                // After going back, the orientation lock is released.
                this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;

            case R.id.flash:
                try {
                    flashMode = this.settings.getFlashMode();
                    List<String> supported = this.preview.supportedFlashModes;
                    if (supported == null) {
                        return;
                    }
                    // The next supported mode is chosen and wraps to the first. A saved mode that
                    // is not in the list gives indexOf -1 and so starts at index 0. Example: with
                    // modes flash_off, flash_auto and flash_on, a saved flash_on moves to
                    // flash_off.
                    int index = supported.indexOf(flashMode) + 1;
                    if (index >= supported.size()) {
                        index = 0;
                    }
                    flashMode = supported.get(index < supported.size() ? index : 0);
                    editor = PreferenceManager.getDefaultSharedPreferences(this.settings.context).edit();
                    editor.putString("flash", flashMode);
                    editor.commit();
                    this.updateFlashIcon();
                    // The preference is saved and the icon updated before the camera gets the new
                    // mode.
                    this.preview.camera.setFlashMode(flashMode);
                } catch (Exception ex) {
                }
                return;

            case R.id.image:
                Intent gallery = new Intent();
                gallery.setType("image/*");
                gallery.setAction(Intent.ACTION_GET_CONTENT);
                gallery.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                // Request code 1239 ties the chooser's result back to onActivityResult.
                this.startActivityForResult(Intent.createChooser(gallery, this.getActivity().getString(R.string.selectpicture)), 1239);
                return;
            case R.id.orientation:
                int oldOrientation = this.orientation;
                // Landscape (0), reverse landscape (8) and any other value switch to portrait (1);
                // portrait (1) and reverse portrait (9) switch to landscape (0).
                this.orientation = (oldOrientation == 0 || (oldOrientation != 1 && (oldOrientation == 8 || oldOrientation != 9))) ? 1 : 0;
                this.updateOrientationSetting();
                this.getActivity().setRequestedOrientation(this.orientation);
                this.updateFlashIcon();
                return;

            case R.id.settings:
                // The dialog does its work from the constructor; the instance is not kept.
                new SettingsDialog(this, this.preview.settingsOptions, this.settings);

                return;
            case R.id.shoot:
                this.takePicture();
                return;
            case R.id.sound:
                // The saved shutter sound flag is flipped and the matching icon shown.
                boolean enabled = !this.settings.isShutterSoundEnabled();
                editor = PreferenceManager.getDefaultSharedPreferences(this.settings.context).edit();
                editor.putBoolean("shutter_sound", enabled);
                editor.commit();
                ((ImageButton) this.getActivity().findViewById(R.id.sound)).setImageResource(
                        enabled ? R.drawable.camera_sound_on : R.drawable.camera_sound_off);
                break;

            default:
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // The focused preview hands this both the down and the up event of one press: only the
        // down one shoots or zooms, as when MainActivity.onKeyDown hands it the press.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        // With "use_vol" on, both volume keys shoot; otherwise they zoom one step in or out, and
        // the key is reported as unhandled when zoom is unsupported.
        boolean use_volume_control = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("use_vol", false);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (use_volume_control) {
                    this.takePicture();
                } else {
                    if (!this.preview.zoomSupported) {
                        return false;
                    }
                    // zoomTo receives the raw next step; this method does no bounds checking of
                    // its own.
                    int new_zoom = this.preview.camera.getZoom() + 1;
                    this.preview.zoomTo(new_zoom);
                }
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (use_volume_control) {
                    this.takePicture();
                } else {
                    if (!this.preview.zoomSupported) {
                        return false;
                    }
                    int new_zoom = this.preview.camera.getZoom() - 1;
                    this.preview.zoomTo(new_zoom);
                }
                return true;

            case KeyEvent.KEYCODE_CAMERA:
                takePicture();
                return true;
            default:
                return false;
        }
    }

    /**
     * Maps the locked orientation to "landscape" or "portrait", reverse variants included; any
     * other value leaves settings.orientation unchanged.
     */
    public final void updateOrientationSetting() {
        switch (this.orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                this.settings.orientation = "landscape";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                this.settings.orientation = "portrait";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                this.settings.orientation = "landscape";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                this.settings.orientation = "portrait";
                break;
        }
    }

    /**
     * Stores a picture size only when it differs from the saved one, then decides whether the
     * camera must be restarted or can take the new size directly.
     */
    public void onPreviewSizeChanged(int newResolutionWidth, int newResolutionHeight) {
        Pair desired = this.settings.getResolution();
        if (newResolutionWidth != (Integer) desired.first || newResolutionHeight != (Integer) desired.second) {
            this.settings.saveResolution(newResolutionWidth, newResolutionHeight);
            // The ratios are compared by cross-multiplying. Saved 4000x3000 against new 1920x1080
            // gives 4,320,000 against 5,760,000, so the camera is closed with a PostCaptureAction;
            // saved 800x600 against 1600x1200 gives 960,000 on both sides.
            if (((Integer) desired.first * newResolutionHeight) !=
                    ((Integer) desired.second * newResolutionWidth)) {
                this.preview.closeCamera(true,
                        new PostCaptureAction(this.preview));
            } else if (this.preview.camera != null) {
                // the open camera takes the new size of the same shape at once
                this.preview.camera.setPictureSize(newResolutionWidth, newResolutionHeight);
            }
        }
    }

    /**
     * Hides the flash button when the preview reports no flash modes; otherwise it maps the saved
     * mode name to an index and the index to an icon.
     */
    public void updateFlashIcon() {
        if (this.preview.supportedFlashModes == null) {
            this.getActivity().findViewById(R.id.flash).setVisibility(View.INVISIBLE);
        } else {
            this.getActivity().findViewById(R.id.flash).setVisibility(View.VISIBLE);
            String flashMode = this.settings.getFlashMode();
            int i = -1;
            switch (flashMode) {
                case "flash_torch":
                    i = 3;
                    break;
                case "flash_on":
                    i = 2;
                    break;
                case "flash_off":
                    i = 0;
                    break;
                case "flash_auto":
                    i = 1;
                    break;
                case "flash_red_eye":
                    i = 4;
                    break;
                case "flash_frontscreen_auto":
                    i = 5;
                    break;
                case "flash_frontscreen_on":
                    i = 6;
                    break;
            }
            // Unknown names keep index -1 and, like front-screen auto, get the auto icon;
            // front-screen on shares the on icon.
            int id = R.drawable.camera_flash_on;
            switch (i) {
                case 0:
                    id = R.drawable.camera_flash_off;
                    break;
                case 1:
                    id = R.drawable.camera_flash_auto;
                    break;
                case 2:
                case 6:
                    id = R.drawable.camera_flash_on;
                    break;
                case 3:
                    id = R.drawable.camera_flash_torch;
                    break;
                case 4:
                    id = R.drawable.camera_flash_re;
                    break;
                case 5:
                default:
                    id = R.drawable.camera_flash_auto;
                    break;

            }
            ((ImageButton) this.getActivity().findViewById(R.id.flash)).setImageResource(id);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // Inflates with a full-screen theme wrapped around the activity, and hides the status bar
        // and the action bar before the view exists.
        LayoutInflater inflaterThemed = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppFullScreenTheme));
        this.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ((MainActivity) this.getActivity()).getSupportActionBar().hide();
        return inflaterThemed.inflate(R.layout.camera_fragment, group, false);
    }


    // Locks the activity to the orientation it is currently shown in.
    public final int lockScreenOrientation() {
        int new_orientation;
        Configuration config = this.getResources().getConfiguration();
        WindowManager manager = (WindowManager) this.getActivity().getSystemService(Context.WINDOW_SERVICE);
        int rotation = manager.getDefaultDisplay().getRotation();

        // The rotation combined with the current configuration picks the fixed orientation that
        // matches what is shown: ROTATION_90 gives LANDSCAPE in a landscape configuration and
        // REVERSE_PORTRAIT in a portrait one.
        switch (rotation) {
            case Surface.ROTATION_90:
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    new_orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                } else {
                    new_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                break;
            case Surface.ROTATION_180:
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    new_orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                } else {
                    new_orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                break;
            case Surface.ROTATION_270:
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    new_orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    new_orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                break;
            case Surface.ROTATION_0:
            default:
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    new_orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    new_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                break;
        }
        // The lock is applied here as well as returned, so callers that ignore the result still
        // get it.
        this.getActivity().setRequestedOrientation(new_orientation);
        return new_orientation;
    }


    /**
     * Persists the grid choice and applies it to the frame view at once; onActivityCreated reads
     * the same key on the next start.
     */
    public void setShowGrid(boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.getContext()).edit();
        editor.putBoolean("show_grid", value);
        editor.commit();
        ((CameraFrameView) this.getActivity().findViewById(R.id.frame_view)).setShowGrid(value);
    }

    /**
     * Persists the level choice and shows or hides the bubble level right away.
     */
    public void setShowLevel(boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.getContext()).edit();
        editor.putBoolean("show_level", value);
        editor.commit();
        this.getActivity().findViewById(R.id.bubble_level).setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Each sensor reading is passed straight to the bubble level view.
     */
    @Override
    public void onOrientationChanged(SensorAxis axis, float pitch, float roll, float balance) {
        ((LevelView) this.getActivity().findViewById(R.id.bubble_level)).onOrientationChanged(axis, pitch, roll, balance);
    }

    /**
     * Writes one JPEG of a capture to its own file and, if it is the last shot pending, turns the
     * collected files into the result URI. pendingFiles and pendingCount are static and shared by
     * every task of a series; takePicture resets them before each capture.
     */
    public static class SaveShotTask extends AsyncTask {
        public Context context;
        public byte[] jpegData;
        public Date timestamp;
        public File directory;
        public CameraFragment owner;
        public static ArrayList<File> pendingFiles;
        public static int pendingCount;

        public SaveShotTask(CameraFragment owner,
                     Context context, byte[] bytes, Date timestamp, File directory) {
            this.context = context;
            this.jpegData = bytes;
            this.timestamp = timestamp;
            this.directory = directory;
            this.owner = owner;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Shows the progress indicator and disables the fragment's views while the shot is
            // saved.
            setShootingState(owner, true);
        }

        @Override
        public Object doInBackground(Object[] params) {
            // mkdir creates only the last directory level, and its result is not checked; if the
            // directory is still missing, the write below throws and the shot is dropped.
            this.directory.mkdir();
            // Every shot writes its own file, so a series keeps all its frames.
            File file = new File(this.directory, "tempShoot" + System.nanoTime() + ".jpg");

            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                outputStream.write(this.jpegData);
                outputStream.close();
                // The media scan runs inside the try, so a scan failure also drops this file from
                // the series even though it was written.
                FileUtils.scanFile(file.getAbsolutePath());
            } catch (Exception ign) {
                // not saved, or only in part: the series goes on without this shot
                file = null;
            }
            Uri result = null;
            ArrayList<File> files;
            // The file is added and the count decremented under one lock, so a single task of the
            // series sees the count reach zero.
            synchronized (pendingFiles) {
                files = SaveShotTask.pendingFiles;
                if (file != null) files.add(file);
                --SaveShotTask.pendingCount;
                // the last shot of a series produces the result
                if (SaveShotTask.pendingCount == 0 && !files.isEmpty()) {
                    int size = files.size();
                    BestFrameSelector selector;
                    // Three files are produced only in anti-blur mode; they go to
                    // BestFrameSelector, while fewer (one shot, or a series that lost a shot) send
                    // their first straight to the gallery.
                    if (size == 3) {
                        // The selector gets all three files, the capture time in milliseconds as a
                        // name and the app name; its outputUri is read right after it is built.
                        selector = new BestFrameSelector(context, files,
                                Long.toString(timestamp.getTime()),
                                context.getResources().getString(R.string.app_name));
                        result = selector.outputUri;
                    } else {
                        result = FileUtils.saveToGallery(context, files.get(0),
                                Long.toString(timestamp.getTime()));
                    }
                }
            }
            return result;
        }

        @Override
        public void onPostExecute(Object result) {
            Uri image = (Uri) result;
            super.onPostExecute(image);
            // the screen was left while the shot was saving: the picture stays in the gallery
            if (this.owner.getActivity() == null) {
                return;
            }
            // pendingCount is read here without the lock; the controls come back only once the
            // whole series is done.
            if (SaveShotTask.pendingCount == 0) {
                CameraFragment.setShootingState(this.owner, false);
            }
            (this.owner).cameraModel.pending = true;
            if (image != null) {
                // Only the task that produced a URI gets here: it releases the orientation lock,
                // stores the image in the model and opens the crop screen.
                this.owner.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                (this.owner).cameraModel.setImageUri(image);
                Activity activity = (this.owner).getActivity();
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).showCropFragment();
                }
            }
        }
    }

    /**
     * While a shot is saving, the progress indicator replaces the shoot button, and the fragment's
     * root view is passed to FileUtils.setViewEnabled with the inverse flag.
     */
    public static void setShootingState(CameraFragment fragment, boolean isPictureBeingTaken) {
        fragment.getActivity().findViewById(R.id.progress).setVisibility(
                isPictureBeingTaken ? View.VISIBLE : View.INVISIBLE);
        fragment.getActivity().findViewById(R.id.shoot).setVisibility(
                isPictureBeingTaken ? View.INVISIBLE : View.VISIBLE);
        FileUtils.setViewEnabled(fragment.getView(), !isPictureBeingTaken);
    }

    public final void takePicture() {
        // A new series starts with an empty file list and a count of 3 in anti-blur mode or 1
        // otherwise; both are set before the capture starts, because SaveShotTask counts down from
        // them.
        SaveShotTask.pendingFiles = new ArrayList<>();
        SaveShotTask.pendingCount =
                this.settings.isAntiBlurEnabled() ? 3 : 1;
        this.preview.startCapture(false, false);
    }
}
