/*
 * Animation listener that sets the given view to GONE when the animation ends, so the view stops
 * drawing and takes no layout space.
 */
package app.gallery.actions;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class HideViewOnAnimationEnd extends AnimatorListenerAdapter {

    public final View view;

    public HideViewOnAnimationEnd(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(View.GONE);
        super.onAnimationEnd(animation);
    }
}
