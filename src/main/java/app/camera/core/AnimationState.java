package app.camera.core;

import android.graphics.Point;

import com.calroren.mycamera3.ui.croper.CroperView;

/**
 * What the crop corner animation moves: the view, the corners it starts from and ends at, the
 * corners of the current step and the number of steps done.
 */
public class AnimationState {
    public final CroperView view;
    public final Point[] src;
    public final Point[] dst;
    public final Point[] current;
    /**
     * Steps done so far; AnimationStep raises it before moving the corners, so it equals steps
     * after the last one.
     */
    public int step;

    public AnimationState(CroperView view, Point[] src, Point[] dst, Point[] current) {
        this.view = view;
        this.src = src;
        this.dst = dst;
        this.current = current;
    }
}
