/*
 * Passes every touch on its view to the fragment's preview controller and always reports the event
 * as consumed.
 */
package app.camera.preview;

import android.view.MotionEvent;
import android.view.View;

public class PreviewTouchListener implements View.OnTouchListener {
    public final CameraFragment fragment;

    public PreviewTouchListener(CameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        this.fragment.preview.onTouchEvent(motionEvent);
        return true;
    }
}
