package app.camera.preview.controller;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives one device camera through android.hardware.Camera. Flash modes go by the app's names:
 * "flash_" and the camera's mode, e.g. "flash_auto", "flash_red_eye".
 */
@SuppressWarnings("deprecation")
public class CameraController {
    public final int cameraId;
    public final Camera camera;

    public CameraController(int cameraId) {
        this.cameraId = cameraId;
        // Camera.open throws a RuntimeException where the camera cannot be opened; OpenCameraTask
        // catches it.
        this.camera = Camera.open(cameraId);
    }

    public int getMaxZoom() {
        return camera.getParameters().getMaxZoom();
    }

    public int getZoom() {
        return camera.getParameters().getZoom();
    }

    /**
     * Each setter reads fresh parameters and writes them back, so one setting does not undo
     * another. The zoom must lie within 0..getMaxZoom().
     */
    public void setZoom(int zoom) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setZoom(zoom);
        camera.setParameters(parameters);
    }

    /**
     * Sets the exposure compensation, in the camera's steps; false where the camera's range does
     * not hold the level.
     */
    public boolean setExposureCompensation(int level) {
        Camera.Parameters parameters = camera.getParameters();
        if (level < parameters.getMinExposureCompensation() || level > parameters.getMaxExposureCompensation()) {
            return false;
        }
        parameters.setExposureCompensation(level);
        camera.setParameters(parameters);
        return true;
    }

    public void setFlashMode(String flashMode) {
        Camera.Parameters parameters = camera.getParameters();
        // The name must start with "flash_"; e.g. "flash_red_eye" becomes the camera's "red-eye".
        parameters.setFlashMode(flashMode.substring("flash_".length()).replace('_', '-'));
        camera.setParameters(parameters);
    }

    /** The camera's flash modes by the app's names, or null where it has no flash. */
    public List<String> getSupportedFlashModes() {
        List<String> modes = camera.getParameters().getSupportedFlashModes();
        if (modes == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (String mode : modes) {
            // The reverse of setFlashMode: "red-eye" becomes "flash_red_eye".
            names.add("flash_" + mode.replace('-', '_'));
        }
        return names;
    }

    public List<OpenCameraTask.CameraSize> getSupportedPictureSizes() {
        List<OpenCameraTask.CameraSize> sizes = new ArrayList<>();
        for (Camera.Size size : camera.getParameters().getSupportedPictureSizes()) {
            sizes.add(new OpenCameraTask.CameraSize(size.width, size.height));
        }
        return sizes;
    }

    public void setPictureSize(int width, int height) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPictureSize(width, height);
        camera.setParameters(parameters);
    }

    /**
     * Turns the preview and the saved pictures upright for the display's rotation (0 to 3).
     */
    public void setOrientation(int displayRotation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Back camera, orientation 90, rotation 1: (90 - 90 + 360) % 360 = 0. Front camera,
        // orientation 270, rotation 0: (360 - 270) % 360 = 90, undoing the preview's mirroring.
        int degrees = displayRotation * 90;
        int result = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (info.orientation + degrees) % 360) % 360
                : (info.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(result);
        Camera.Parameters parameters = camera.getParameters();
        // Saved pictures are not mirrored, so the front camera takes the plain sum, e.g. 270 + 90
        // = 0.
        parameters.setRotation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (info.orientation + degrees) % 360 : result);
        camera.setParameters(parameters);
    }
}
