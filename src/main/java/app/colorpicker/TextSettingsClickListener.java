/*
 * Handles clicks in the text settings panel: preset and custom colors, bold, italic, underline,
 * the three alignments and close. Each choice is written to shared preferences or
 * MagnifierSettings, copied into the controller's settings, shown in the panel's buttons and font
 * preview, and applied to the selected item when it is a TextItem. The toggles read the stored
 * flag and write its negation, so the stored value, not the button icon, decides the new state.
 */
package app.colorpicker;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Spinner;

import androidx.preference.PreferenceManager;

import com.calroren.mycamera3.R;

import java.util.List;

public class TextSettingsClickListener implements View.OnClickListener {
    public final PaintToolController controller;
    public final View panelView;
    /**
     * Its current position is passed to updateTextStyleButtons, and -1 there keeps the bold and
     * italic buttons as they are.
     */
    public final Spinner fontSpinner;
    public final List fontList;

    public TextSettingsClickListener(PaintToolController controller, View panelView, Spinner
            fontSpinner, List fontList) {
        this.controller = controller;
        this.panelView = panelView;
        this.fontSpinner = fontSpinner;
        this.fontList = fontList;
    }

    @Override
    public void onClick(View v) {
        int color;
        int id = v.getId();
        TextItem item;
        SelectableItem selItem;
        switch (id) {
            case R.id.btn1:
            case R.id.btn2:
            case R.id.btn3:
            case R.id.btn4:
            case R.id.btn5:
            case R.id.btn6:
            case R.id.btn7:
                // Preset buttons carry their color as a ColorDrawable background; a preset without
                // one does nothing.
                Drawable d = v.getBackground();
                if (d instanceof ColorDrawable) {
                    color = ((ColorDrawable) d).getColor();
                    controller.settings.setColor(new ColorValue(color));
                    PreferenceManager.getDefaultSharedPreferences(controller.activity).edit().putInt("st_text_color",
                            color).apply();
                    controller.updateColorButtons(color, panelView);
                    controller.updateFontView(panelView);
                    selItem = controller.selection.selected;
                    if (selItem != null && selItem instanceof TextItem)
                        ((TextItem) selItem).setColor(controller.settings.getColor());
                }
                break;
            // The picker starts from the stored text color, and its callback repeats the preset
            // path for the chosen color.
            case R.id.btn8:
                controller.colorPopup = new ColorPickerPopup(controller.canvas,
                        new TextColorPopupCallback(this), MagnifierSettings.getTextColor(controller.activity));
                controller.colorPopup.setOnDismissListener(new TextColorPopupDismissListener(this));
                break;
            // Closing the text panel also closes a color picker opened from it and clears the
            // canvas popup link.
            case R.id.close:
                controller.textPopup.dismiss();
                controller.textPopup = null;
                controller.canvas.setPopup(null);
                if (controller.colorPopup != null && controller.colorPopup.isShowing()) {
                    controller.colorPopup.dismiss();
                    controller.colorPopup = null;
                }
                break;
            // Underline is not part of the typeface style. A selected text item therefore gets its
            // font reset, its underlined flag set, its paint reapplied, and then refresh.
            case R.id.underlined: {
                boolean underlined = !MagnifierSettings.isUnderlined(controller.activity);
                PreferenceManager.getDefaultSharedPreferences(controller.activity).edit().putBoolean("st_text_underlined",
                        underlined).apply();
                controller.settings.setUnderlined(underlined);
                controller.updateTextStyleButtons(panelView, fontSpinner.getSelectedItemPosition());
                selItem = controller.selection.selected;
                if (selItem != null && selItem instanceof TextItem) {
                    item = ((TextItem) selItem);
                    item.setFont(controller.settings.getFontFamily(), controller.settings
                            .getFontStyle());
                    item.underlined = underlined;
                    item.applyPaint(item.paint);
                    item.refresh();
                }
                controller.updateFontView(panelView);
            } break;
            // updateAlignButtons picks the highlighted button by reading st_text_align from
            // preferences.
            case R.id.align_left:
                MagnifierSettings.setTextAlign(controller.activity, Paint.Align.LEFT);
                controller.settings.setAlign(Paint.Align.LEFT);
                controller.updateAlignButtons(panelView);
                selItem = controller.selection.selected;
                if (selItem != null && selItem instanceof TextItem) {
                    item = ((TextItem) selItem);
                    item.setAlign(Paint.Align.LEFT);
                }
                break;
            case R.id.align_center:
                MagnifierSettings.setTextAlign(controller.activity, Paint.Align.CENTER);
                controller.settings.setAlign(Paint.Align.CENTER);
                controller.updateAlignButtons(panelView);
                selItem = controller.selection.selected;
                if (selItem != null && selItem instanceof TextItem) {
                    item = ((TextItem) selItem);
                    item.setAlign(Paint.Align.CENTER);
                }
                break;
            case R.id.align_right:
                MagnifierSettings.setTextAlign(controller.activity, Paint.Align.RIGHT);
                controller.settings.setAlign(Paint.Align.RIGHT);
                controller.updateAlignButtons(panelView);
                selItem = controller.selection.selected;
                if (selItem != null && selItem instanceof TextItem) {
                    item = ((TextItem) selItem);
                    item.setAlign(Paint.Align.RIGHT);
                }
                break;
            // Combines the new italic flag with the stored bold flag. Example: italic turned on
            // while bold is stored gives BOLD_ITALIC; italic turned off with bold stored gives
            // BOLD.
            case R.id.italic: {
                boolean italic = !MagnifierSettings.isItalic(controller.activity);
                PreferenceManager.getDefaultSharedPreferences(controller.activity).edit().putBoolean("st_text_italic", italic)
                        .apply();
                int style = Typeface.NORMAL;
                boolean isBold = MagnifierSettings.isBold(controller.activity);
                if (italic && isBold)
                    style = Typeface.BOLD_ITALIC;
                else if (isBold)
                    style = Typeface.BOLD;
                else if (italic)
                    style = Typeface.ITALIC;
                controller.settings.setFontStyle(style);
                controller.updateTextStyleButtons(panelView, fontSpinner.getSelectedItemPosition());
                selItem = controller.selection.selected;
                if (selItem != null && selItem instanceof TextItem) {
                    item = ((TextItem) selItem);
                    item.setFont(controller.settings.getFontFamily(), controller.settings
                            .getFontStyle());
                }
                controller.updateFontView(panelView);
            }
            break;
            // Mirror of the italic case. Example: bold turned off while italic is stored gives
            // ITALIC; bold turned on with no italic gives BOLD.
            case R.id.bold: {
                boolean bold = !MagnifierSettings.isBold(controller.activity);
                PreferenceManager.getDefaultSharedPreferences(controller.activity).edit().putBoolean("st_text_bold", bold)
                        .apply();
                int style = Typeface.NORMAL;
                boolean isItalic = MagnifierSettings.isItalic(controller.activity);
                if (bold && isItalic)
                    style = Typeface.BOLD_ITALIC;
                else if (bold)
                    style = Typeface.BOLD;
                else if (isItalic)
                    style = Typeface.ITALIC;
                controller.settings.setFontStyle(style);
                controller.updateTextStyleButtons(panelView, fontSpinner.getSelectedItemPosition());
                selItem = controller.selection.selected;
                if (selItem != null && selItem instanceof TextItem) {
                    item = ((TextItem) selItem);
                    item.setFont(controller.settings.getFontFamily(), controller.settings
                            .getFontStyle());
                }
                controller.updateFontView(panelView);
            }
            break;
        }
    }
}
