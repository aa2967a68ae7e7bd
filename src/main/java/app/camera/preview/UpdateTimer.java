package app.camera.preview;

import android.os.Handler;

/**
 * A runnable that reposts itself on its handler; CameraFragment stops it on pause and runs it
 * again on resume.
 */
public class UpdateTimer {
    public Handler handler;
    /**
     * Reposts itself on handler; one removal from handler stops it.
     */
    public Runnable runnable;
}
