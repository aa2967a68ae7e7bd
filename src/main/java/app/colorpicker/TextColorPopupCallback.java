/*
 * Applies a color chosen in the custom picker opened from the text panel. It stores the color
 * under st_text_color, updates the controller's settings, the panel's color marks and font
 * preview, and recolors a selected text item, in the same way as a preset click in
 * TextSettingsClickListener.
 */
package app.colorpicker;

import androidx.preference.PreferenceManager;

public class TextColorPopupCallback implements ColorPickerPopup.ColorListener {
    public final TextSettingsClickListener listener;

    public TextColorPopupCallback(TextSettingsClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onColorChanged(int color) {
        listener.controller.settings.setColor(new ColorValue(color));
        PreferenceManager.getDefaultSharedPreferences(listener.controller.activity).edit().putInt("st_text_color",
                color).apply();
        listener.controller.updateColorButtons(color, listener.panelView);
        listener.controller.updateFontView(listener.panelView);
        SelectableItem selItem = listener.controller.selection.selected;
        if (selItem != null && selItem instanceof TextItem)
            ((TextItem) selItem).setColor(listener.controller.settings.getColor());
    }
}
