/*
 * Clears the controller's color picker reference when the custom color picker opened from the pen
 * panel closes, so later checks see no picker.
 */
package app.colorpicker;

import android.widget.PopupWindow;

public class ColorPopupDismissListener implements PopupWindow.OnDismissListener {
    public final PenSettingsClickListener listener;

    public ColorPopupDismissListener(PenSettingsClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss() {
        listener.controller.colorPopup = null;
    }
}
