package app.colorpicker;

/**
 * Applies a custom color to the canvas settings, the current brush type and the selected stroke,
 * as a preset click does.
 */
public class ColorPopupCallback implements ColorPickerPopup.ColorListener {
    public final PenSettingsClickListener listener;

    public ColorPopupCallback(PenSettingsClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onColorChanged(int color) {
        listener.controller.settings.setColor(new ColorValue(color));
        MagnifierSettings.setColor(listener.controller.activity, MagnifierSettings.getBrushType(listener
                .controller.activity), color);
        listener.controller.updateColorButtons(color, listener.panelView);
        listener.penSizeView.penColor = MagnifierSettings.getColor(listener.controller.activity,
                MagnifierSettings.getBrushType(listener.controller.activity));
        listener.penSizeView.invalidate();
        PaintToolController.applySettingsToSelection(listener.controller);
    }
}
