/*
 * Registers a KeyboardHeightListener on the global layout changes of the window's root content
 * view, and keeps that view and its FrameLayout layout params.
 */
package app.colorpicker;

import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

public class PopupAnchor {
    public View anchorView;
    public FrameLayout.LayoutParams layoutParams;
    public int anchorHeight;

    public PopupAnchor(Window window, EmptyHolder emptyHolder) {
        FrameLayout contentView = (FrameLayout) window.findViewById(android.R.id.content);
        // The content frame must already hold a child.
        View parentView = contentView.getChildAt(0);
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardHeightListener(this));
        anchorView = parentView;
        layoutParams = (FrameLayout.LayoutParams) parentView.getLayoutParams();
    }
}
