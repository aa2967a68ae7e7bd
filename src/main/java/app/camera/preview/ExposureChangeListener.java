package app.camera.preview;

import android.widget.NumberPicker;

/**
 * Picker values start at 0, so offset shifts them back to signed levels; example, offset -2 maps
 * picker 0 to -2.
 */
public class ExposureChangeListener implements NumberPicker.OnValueChangeListener {
    public final CameraFragment fragment;
    public final int offset;

    public ExposureChangeListener(CameraFragment fragment, int exposureCompensationOffset) {
        this.fragment = fragment;
        this.offset = exposureCompensationOffset;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        this.fragment.settings.saveExposure(newVal + this.offset);
        PreviewController preview = this.fragment.preview;
        newVal += this.offset;
        // A zero minimum and maximum means no range is known yet, so nothing is applied.
        if (preview.camera != null && (preview.minZoom != 0 || preview.maxZoom != 0)) {
            preview.updateZoomRange();
            // clamp to the supported range
            if (newVal >= preview.minZoom) {
                if (newVal > preview.maxZoom) {
                    newVal = preview.maxZoom;
                }
            } else {
                newVal = preview.minZoom;
            }
            if (preview.camera.setZoomLevel(newVal)) {
                ((CameraSettings) preview.settingsHolder).saveExposure(newVal);
                // Applied only when the camera accepted the clamped level.
                preview.applyZoomChange(null, preview.computeZoomRect(newVal), 0, true);
            }
        }
    }
}
