/*
 * Clears the controller's colorPopup reference when the custom color picker opened from the text
 * panel closes.
 */
package app.colorpicker;

import android.widget.PopupWindow;

public class TextColorPopupDismissListener implements PopupWindow.OnDismissListener {
    public final TextSettingsClickListener listener;

    public TextColorPopupDismissListener(TextSettingsClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss() {
        listener.controller.colorPopup = null;
    }
}
