/*
 * Animation listener whose end callback only calls the adapter's empty default, adding no
 * behavior.
 */
package app.gallery.actions;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class FadeInEndListener extends AnimatorListenerAdapter {
    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
    }
}
