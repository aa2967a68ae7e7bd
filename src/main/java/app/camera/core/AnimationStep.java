package app.camera.core;

import android.graphics.Point;
import android.os.Handler;

/**
 * One step of the crop corner animation: moves the corners a further part of the way from src to
 * dst and posts the next step until the last one puts them on dst.
 */
public class AnimationStep implements Runnable {
    public final AnimationState state;
    public final int steps;
    public final Handler handler;
    public final long delay;

    public AnimationStep(AnimationState state, int steps, Handler handler, long delay) {
        this.state = state;
        this.steps = steps;
        this.handler = handler;
        this.delay = delay;
    }

    @Override
    public void run() {
        state.step++;
        for (int i = 0; i < 4; ++i) {
            // Multiplying before dividing keeps the steps even: src x 0, dst x 100 and 3 steps
            // give 33, 66, 100, ending exactly on dst.
            state.current[i] = new Point(
                    state.src[i].x + (state.dst[i].x - state.src[i].x) * state.step / steps,
                    state.src[i].y + (state.dst[i].y - state.src[i].y) * state.step / steps);
        }
        state.view.setCorners(state.current);
        state.view.invalidate();
        // Stops reposting once step reaches steps; steps must be at least 1.
        if (state.step < steps) {
            handler.postDelayed(this, delay);
        }
    }
}
