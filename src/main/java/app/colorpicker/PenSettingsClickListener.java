/*
 * Handles clicks in the brush settings panel: preset colors, the custom color button, the brush
 * type buttons and close. Each change is stored through MagnifierSettings for the current brush
 * type, copied into the controller's settings, mirrored in the preview and buttons, then applied
 * to a selected stroke by applySettingsToSelection. The custom button opens a ColorPickerPopup
 * whose callback and dismiss listener receive this listener, and through it reach the controller,
 * preview and panel.
 */
package app.colorpicker;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.SeekBar;

import com.calroren.mycamera3.R;
import com.calroren.superpainter.PenSizeView;

public class PenSettingsClickListener implements View.OnClickListener {
    /**
     * These fields are also read by ColorPopupCallback, so a picked color goes through the same
     * path as a preset click.
     */
    public final PaintToolController controller;
    public final PenSizeView penSizeView;
    public final View panelView;
    public final SeekBar sizeBar;

    public PenSettingsClickListener(PaintToolController controller, PenSizeView penSizeView,
                             View panelView, SeekBar sizeBar) {
        this.controller = controller;
        this.penSizeView = penSizeView;
        this.panelView = panelView;
        this.sizeBar = sizeBar;
    }

    @Override
    public void onClick(View v) {
        int color;
        int id = v.getId();
        switch (id) {
            // Preset buttons carry their color as a ColorDrawable background; a preset without one
            // does nothing.
            case R.id.btn1:
            case R.id.btn2:
            case R.id.btn3:
            case R.id.btn4:
            case R.id.btn5:
            case R.id.btn6:
            case R.id.btn7:
                Drawable d = v.getBackground();
                if (d instanceof ColorDrawable) {
                    color = ((ColorDrawable) d).getColor();
                    penSizeView.penColor = color;
                    penSizeView.invalidate();
                    controller.settings.setColor(new ColorValue(color));
                    // Colors are stored per brush type, so switching type later brings back that
                    // type's own color.
                    MagnifierSettings.setColor(controller.activity, MagnifierSettings.getBrushType(controller.activity), color);
                    controller.updateColorButtons(color, panelView);
                    // The preview is reloaded from stored values, so it shows exactly what the
                    // stored settings now hold.
                    penSizeView.strokeWidth = MagnifierSettings.getSize(controller.activity, MagnifierSettings.getBrushType(controller.activity));
                    penSizeView.invalidate();
                    penSizeView.penColor = MagnifierSettings.getColor(controller.activity, MagnifierSettings.getBrushType(controller.activity));
                    penSizeView.invalidate();
                    PaintToolController.applySettingsToSelection(controller);
                }
                break;
            case R.id.btn8:
                // The custom picker starts from the brush color.
                controller.colorPopup = new ColorPickerPopup(controller.canvas,
                        new ColorPopupCallback(this), MagnifierSettings.getColor(controller.activity, MagnifierSettings.getBrushType(controller.activity)));
                // The dismiss listener sets colorPopup to null, so controller checks stop finding
                // a picker once it closes.
                controller.colorPopup.setOnDismissListener(new ColorPopupDismissListener(this));
                break;
            // Closing the panel also closes a custom color picker opened from it.
            case R.id.close:
                controller.penPopup.dismiss();
                controller.penPopup = null;
                controller.canvas.setPopup(null);
                if (controller.colorPopup != null && controller.colorPopup.isShowing()) {
                    controller.colorPopup.dismiss();
                    controller.colorPopup = null;
                }
                break;
            // The type is stored first, so every following getColor and getSize call returns that
            // type's saved values. Moving the size bar to size - 1 matches the 1-based sizes of
            // showPenSettings; because this is not a user change, the bar's listener writes
            // nothing.
            case R.id.airbrush: {
                MagnifierSettings.setBrushType(controller.activity, "airbrush");
                controller.settings.setType("airbrush");
                controller.settings.setColor(new ColorValue(MagnifierSettings.getColor(controller.activity, MagnifierSettings.getBrushType(controller.activity))));
                controller.settings.setSize(MagnifierSettings.getSize(controller.activity, MagnifierSettings.getBrushType(controller.activity)));
                controller.updateBrushTypeButtons(controller.activity, panelView);
                controller.updateColorButtons(MagnifierSettings.getColor(controller.activity, MagnifierSettings.getBrushType(controller.activity)), panelView);
                penSizeView.penColor = MagnifierSettings.getColor(controller.activity, MagnifierSettings.getBrushType(controller.activity));
                penSizeView.invalidate();
                penSizeView.strokeWidth = MagnifierSettings.getSize(controller.activity, MagnifierSettings.getBrushType(controller.activity));
                penSizeView.invalidate();
                sizeBar.setProgress(MagnifierSettings.getSize(controller.activity, MagnifierSettings.getBrushType(controller.activity)) - 1);
                PaintToolController.applySettingsToSelection(controller);
            }
                break;
            // Same steps as the airbrush case, for the brush type.
            case R.id.brush:
                MagnifierSettings.setBrushType(controller.activity, "brush");
                controller.settings.setType("brush");
                controller.settings.setColor(new ColorValue(MagnifierSettings.getColor(controller.activity, MagnifierSettings.getBrushType(controller.activity))));
                controller.settings.setSize(MagnifierSettings.getSize(controller.activity, MagnifierSettings.getBrushType(controller.activity)));
                controller.updateBrushTypeButtons(controller.activity, panelView);
                controller.updateColorButtons(MagnifierSettings.getColor(controller.activity, MagnifierSettings.getBrushType(controller.activity)), panelView);
                penSizeView.penColor = MagnifierSettings.getColor(controller.activity, MagnifierSettings.getBrushType(controller.activity));
                penSizeView.invalidate();
                penSizeView.strokeWidth = MagnifierSettings.getSize(controller.activity, MagnifierSettings.getBrushType(controller.activity));
                penSizeView.invalidate();
                sizeBar.setProgress(MagnifierSettings.getSize(controller.activity, MagnifierSettings.getBrushType(controller.activity)) - 1);
                PaintToolController.applySettingsToSelection(controller);
                break;
            // Same steps as the airbrush case, for the marker type; applySettingsToSelection gives
            // a selected stroke DARKEN blending for this type.
            case R.id.marker:
                MagnifierSettings.setBrushType(controller.activity, "marker");
                controller.settings.setType("marker");
                controller.settings.setColor(new ColorValue(MagnifierSettings.getColor(controller.activity, MagnifierSettings.getBrushType(controller.activity))));
                controller.settings.setSize(MagnifierSettings.getSize(controller.activity, MagnifierSettings.getBrushType(controller.activity)));
                controller.updateBrushTypeButtons(controller.activity, panelView);
                controller.updateColorButtons(MagnifierSettings.getColor(controller.activity, MagnifierSettings.getBrushType(controller.activity)), panelView);
                penSizeView.penColor = MagnifierSettings.getColor(controller.activity, MagnifierSettings.getBrushType(controller.activity));
                penSizeView.invalidate();
                penSizeView.strokeWidth = MagnifierSettings.getSize(controller.activity, MagnifierSettings.getBrushType(controller.activity));
                penSizeView.invalidate();
                sizeBar.setProgress(MagnifierSettings.getSize(controller.activity, MagnifierSettings.getBrushType(controller.activity)) - 1);
                PaintToolController.applySettingsToSelection(controller);
                break;
        }
    }
}
