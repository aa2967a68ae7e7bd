/*
 * One-shot pre-draw listener that stores the view's laid-out width and height in owner.itemSizes,
 * then unregisters itself.
 */
package app.gallery.actions;

import android.view.View;
import android.view.ViewTreeObserver;

public class PreDrawSizeListener implements ViewTreeObserver.OnPreDrawListener {

    public final View view;
    public final ImageSelection owner;

    @Override
    public boolean onPreDraw() {
        // A size already recorded is kept, so only the first listener to run sets it.
        if (owner.itemSizes == null) {
            owner.itemSizes = new int[] { view.getWidth(), view.getHeight() };
        }
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        // Returning true lets this frame draw.
        return true;
    }

    public PreDrawSizeListener(ImageSelection owner, View view) {
        this.owner = owner;
        this.view = view;
    }
}
