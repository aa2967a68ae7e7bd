package app.camera.preview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import app.camera.preview.controller.CameraController;
import app.camera.preview.controller.OpenCameraTask;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows the camera's preview in a TextureView inside the given parent, and opens, closes and
 * shoots with the camera for CameraFragment.
 */
@SuppressWarnings("deprecation")
public class PreviewController implements TextureView.SurfaceTextureListener {

    /**
     * openCamera only proceeds from CLOSED; OPENING and CLOSING last while a background task holds
     * the camera.
     */
    public enum CameraOpenState {
        CAMERAOPENSTATE_CLOSED, CAMERAOPENSTATE_OPENING, CAMERAOPENSTATE_OPENED, CAMERAOPENSTATE_CLOSING
    }

    /** Told when closeCamera has released the camera. */
    public interface CaptureCallback {
        void onClosed();
    }

    /** What CameraFragment pauses and resumes with the screen. */
    public interface PreviewSurface {
        void onPause();

        void onResume();
    }

    /** The preview's view; its surface lives and dies with the view, so it has nothing to pause. */
    public static class TexturePreview extends TextureView implements PreviewSurface {
        public TexturePreview(Context context) {
            super(context);
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onResume() {
        }
    }

    /** Releases the camera off the main thread; opens it again afterwards where reopen is set. */
    public static class CloseCameraTask extends AsyncTask<Void, Void, Void> {
        public final PreviewController owner;
        public final CameraController camera;
        public final CaptureCallback callback;
        public boolean reopen = false;

        public CloseCameraTask(PreviewController owner, CameraController camera, CaptureCallback callback) {
            this.owner = owner;
            this.camera = camera;
            this.callback = callback;
        }

        @Override
        public Void doInBackground(Void... voids) {
            // Runs off the main thread; the owner's camera is already null, so nothing else uses
            // this one.
            camera.camera.release();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            owner.closeCameraTask = null;
            // Set before the callback and reopen, since openCamera only proceeds from CLOSED.
            owner.cameraOpenState = CameraOpenState.CAMERAOPENSTATE_CLOSED;
            if (callback != null) {
                callback.onClosed();
            }
            if (reopen) {
                owner.openCamera();
            }
        }
    }

    public final PreviewConfig settingsHolder;
    public final PreviewSurface previewView;
    /**
     * Main-thread handler for the shot series; cancelPendingWork clears everything posted to it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean usesTexture;
    public boolean isPaused;
    public CameraOpenState cameraOpenState = CameraOpenState.CAMERAOPENSTATE_CLOSED;
    public OpenCameraTask openCameraTask;
    public CloseCameraTask closeCameraTask;
    public UpdateTimer updateTimer;

    public CameraController camera;
    public SurfaceTexture surfaceTexture;
    public boolean previewStarted;
    public boolean zoomSupported;
    public List<String> supportedFlashModes;
    /** The camera's picture sizes, offered by the settings dialog. */
    public List<OpenCameraTask.CameraSize> settingsOptions = new ArrayList<>();
    /** The camera's exposure compensation range, in its steps. */
    public int minExposure;
    public int maxExposure;
    /** Shots of the current series still to take. */
    public int shotsLeft;

    public PreviewController(CameraSettings settings, ViewGroup parent) {
        this.settingsHolder = settings;
        TexturePreview view = new TexturePreview(parent.getContext());
        parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.previewView = view;
    }

    /**
     * previewView is always the TexturePreview made in the constructor, so the cast holds.
     */
    public void configureSurface() {
        ((TextureView) previewView).setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        surfaceTexture = surface;
        // the camera may have opened first: its saved size and flash mode are applied now
        startPreview(true, true);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // the display turned: the open camera takes its new rotation
        if (camera != null) {
            applyDisplayRotation();
        }
    }

    /** Turns the camera's preview and pictures to the display's current rotation. */
    public void applyDisplayRotation() {
        // settingsHolder is the CameraSettings the constructor took, so the casts to it hold.
        WindowManager manager = (WindowManager) ((CameraSettings) settingsHolder).context.getSystemService(Context.WINDOW_SERVICE);
        camera.setOrientation(manager.getDefaultDisplay().getRotation());
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the texture; startPreview waits for the next
        // one.
        surfaceTexture = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public void openCamera() {
        // Ignored while paused, or while a camera is opening, open or closing.
        if (isPaused || cameraOpenState != CameraOpenState.CAMERAOPENSTATE_CLOSED) {
            return;
        }
        cameraOpenState = CameraOpenState.CAMERAOPENSTATE_OPENING;
        openCameraTask = new OpenCameraTask(this);
        openCameraTask.execute();
    }

    /** Takes the camera OpenCameraTask opened, or null where none could be opened. */
    public void onCameraOpened(CameraController controller) {
        openCameraTask = null;
        // Back to CLOSED, so a later openCamera can try again.
        if (controller == null) {
            cameraOpenState = CameraOpenState.CAMERAOPENSTATE_CLOSED;
            return;
        }
        cameraOpenState = CameraOpenState.CAMERAOPENSTATE_OPENED;
        camera = controller;
        // Read before startPreview, which picks the picture size and flash mode from them.
        zoomSupported = camera.camera.getParameters().isZoomSupported();
        supportedFlashModes = camera.getSupportedFlashModes();
        settingsOptions = camera.getSupportedPictureSizes();
        readExposureRange();
        startPreview(true, true);
        ((CameraSettings) settingsHolder).host.updateFlashIcon();
        ((CameraSettings) settingsHolder).host.updateExposureRange();
    }

    /**
     * Releases the camera, in a CloseCameraTask where async is set; the callback is told once it is
     * released.
     */
    public void closeCamera(boolean async, CaptureCallback callback) {
        CameraController controller = camera;
        // Cleared at once, so other methods see no camera while the release runs.
        camera = null;
        previewStarted = false;
        // Without a camera nothing is released, and the callback is told at once, on this thread.
        if (controller != null && async) {
            cameraOpenState = CameraOpenState.CAMERAOPENSTATE_CLOSING;
            closeCameraTask = new CloseCameraTask(this, controller, callback);
            closeCameraTask.execute();
            return;
        }
        if (controller != null) {
            controller.camera.release();
        }
        cameraOpenState = CameraOpenState.CAMERAOPENSTATE_CLOSED;
        if (callback != null) {
            callback.onClosed();
        }
    }

    /**
     * Starts the preview once both the camera and the texture are there; applySettings first sets
     * the saved picture size (the largest, then saved, where none is) and flash mode, resetZoom the
     * widest zoom.
     */
    public void startPreview(boolean applySettings, boolean resetZoom) {
        // Both onCameraOpened and onSurfaceTextureAvailable call this; only the later of the two
        // gets past here.
        if (camera == null || surfaceTexture == null || isPaused) {
            return;
        }
        CameraSettings settings = (CameraSettings) settingsHolder;
        if (applySettings) {
            Pair<Integer, Integer> resolution = settings.getResolution();
            OpenCameraTask.CameraSize size = resolution != null
                    ? new OpenCameraTask.CameraSize(resolution.first, resolution.second)
                    : ResolutionList.largestSize(settingsOptions);
            // Saved on the first run, so later runs and the settings dialog find the same size.
            if (resolution == null) {
                settings.saveResolution(size.width, size.height);
            }
            camera.setPictureSize(size.width, size.height);
            // A saved mode the camera lacks, or any mode where it has no flash, leaves the
            // camera's own mode.
            if (supportedFlashModes != null && supportedFlashModes.contains(settings.getFlashMode())) {
                camera.setFlashMode(settings.getFlashMode());
            }
        }
        if (resetZoom && zoomSupported) {
            camera.setZoom(0);
        }
        // Set before the preview starts, so its first frames are upright.
        applyDisplayRotation();
        try {
            camera.camera.setPreviewTexture(surfaceTexture);
        } catch (IOException e) {
            // The preview is not started.
            return;
        }
        camera.camera.startPreview();
        previewStarted = true;
    }

    /**
     * Stops the preview; cancelWork also drops the rest of a shot series, cancelFocus a running
     * focus, resetZoom goes back to the widest zoom.
     */
    public void stopPreview(boolean cancelWork, boolean cancelFocus, boolean resetZoom) {
        if (cancelWork) {
            // Runs even without a camera, so a series is dropped whatever state the camera is in.
            cancelPendingWork();
        }
        if (camera == null) {
            return;
        }
        if (cancelFocus) {
            camera.camera.cancelAutoFocus();
        }
        camera.camera.stopPreview();
        previewStarted = false;
        if (resetZoom && zoomSupported) {
            camera.setZoom(0);
        }
    }

    /** Drops the shots of a series not yet taken. */
    public void cancelPendingWork() {
        shotsLeft = 0;
        // null removes every callback and message on this handler, including a queued takeShot.
        handler.removeCallbacksAndMessages(null);
    }

    public void zoomTo(int zoom) {
        if (camera == null) {
            return;
        }
        // Clamped into 0..getMaxZoom(), e.g. 45 becomes 30 where the maximum is 30.
        camera.setZoom(Math.max(0, Math.min(camera.getMaxZoom(), zoom)));
    }

    /** A tap focuses the camera. */
    public void onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && camera != null && previewStarted) {
            // The null callback ignores whether focusing succeeded.
            camera.camera.autoFocus(null);
        }
    }

    /** Reads the camera's exposure compensation range into minExposure and maxExposure. */
    public void readExposureRange() {
        Camera.Parameters parameters = camera.camera.getParameters();
        minExposure = parameters.getMinExposureCompensation();
        maxExposure = parameters.getMaxExposureCompensation();
    }

    /** The exposure compensation of the given level in EV, e.g. "+0.67 EV". */
    public String formatExposure(int level) {
        // e.g. level 2 with a step of 1/3 gives 0.666…, shown as "+0.67 EV"; 0 shows as "0 EV" and
        // negatives keep their own minus.
        float ev = level * camera.camera.getParameters().getExposureCompensationStep();
        return (ev > 0 ? "+" : "") + new DecimalFormat("0.##").format(ev) + " EV";
    }

    /**
     * Shows the message in a toast; a holder keeps its toast, so the next message replaces it.
     */
    public void showToast(ToastHolder holder, String message, int offsetY, boolean always) {
        Toast toast = Toast.makeText(((CameraSettings) settingsHolder).context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, offsetY);
        if (holder != null) {
            if (holder.toast != null) {
                // Cancelling the previous toast lets the new message show at once instead of
                // queueing behind it.
                holder.toast.cancel();
            }
            holder.toast = toast;
        }
        toast.show();
    }

    /**
     * Takes the series of shots CameraFragment.takePicture set up, each saved by a SaveShotTask;
     * focusFirst focuses before the first shot, silent mutes the shutter whatever the setting.
     */
    public void startCapture(boolean focusFirst, boolean silent) {
        if (camera == null || !previewStarted) {
            return;
        }
        final Date timestamp = new Date();
        // The shutter sounds only where the setting allows it and silent is not set.
        camera.camera.enableShutterSound(((CameraSettings) settingsHolder).isShutterSoundEnabled() && !silent);
        // Zero or less takes no picture: takeShot returns at once.
        shotsLeft = CameraFragment.SaveShotTask.pendingCount;
        if (focusFirst) {
            // The first shot waits for focusing to end, whether or not it succeeded.
            camera.camera.autoFocus((success, c) -> takeShot(timestamp));
        } else {
            takeShot(timestamp);
        }
    }

    public void takeShot(final Date timestamp) {
        if (camera == null || shotsLeft <= 0) {
            return;
        }
        // takePicture stops the preview; the picture callback starts it again.
        previewStarted = false;
        camera.camera.takePicture(null, null, (data, c) -> {
            CameraSettings settings = (CameraSettings) settingsHolder;
            // Every shot of the series shares the timestamp taken in startCapture.
            new CameraFragment.SaveShotTask(settings.host, settings.context, data, timestamp,
                    new File(settings.context.getExternalCacheDir(), "Temp")).execute();
            // Restarts without reapplying the picture size, flash mode or zoom.
            startPreview(false, false);
            if (--shotsLeft > 0) {
                // Posted rather than called, so the next shot starts after this callback returns,
                // and cancelPendingWork can drop it.
                handler.post(() -> takeShot(timestamp));
            }
        });
    }
}
