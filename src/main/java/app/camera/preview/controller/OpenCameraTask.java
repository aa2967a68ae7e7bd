package app.camera.preview.controller;

import android.os.AsyncTask;

import app.camera.preview.PreviewController;

/**
 * Opens the back camera off the main thread and hands it to the preview; a camera opened after the
 * task was cancelled is released at once.
 */
public class OpenCameraTask extends AsyncTask<Void, Void, CameraController> {

    /** Plain immutable width and height of a picture size. */
    public static class CameraSize {
        public final int width;
        public final int height;

        public CameraSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public final PreviewController owner;

    public OpenCameraTask(PreviewController owner) {
        this.owner = owner;
    }

    @Override
    public CameraController doInBackground(Void... voids) {
        try {
            // Always opens camera id 0.
            return new CameraController(0);
        } catch (RuntimeException e) {
            // no camera, or another app holds it
            return null;
        }
    }

    @Override
    public void onPostExecute(CameraController camera) {
        // On the main thread; a null camera tells the owner that opening failed.
        owner.onCameraOpened(camera);
    }

    @Override
    public void onCancelled(CameraController camera) {
        // Runs instead of onPostExecute, so the owner never receives this camera.
        if (camera != null) {
            camera.camera.release();
        }
    }
}
