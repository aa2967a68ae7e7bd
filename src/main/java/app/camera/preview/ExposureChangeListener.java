/*
 * Turns exposure picker changes into camera exposure compensation: the zero-based picker value
 * plus the offset, which is the camera's minimum, gives the level, which is saved, clamped to the
 * camera's range, applied and shown in a toast.
 */
package app.camera.preview;

import android.widget.NumberPicker;

public class ExposureChangeListener implements NumberPicker.OnValueChangeListener {
    public final CameraFragment fragment;
    public final int offset;

    public ExposureChangeListener(CameraFragment fragment, int exposureCompensationOffset) {
        this.fragment = fragment;
        this.offset = exposureCompensationOffset;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // The unclamped level is saved first, even when no camera is open.
        this.fragment.settings.saveExposure(newVal + this.offset);
        PreviewController preview = this.fragment.preview;
        newVal += this.offset;
        // A range of 0..0 means no compensation, so nothing is applied. Example: offset -2 and
        // picker 5 give 3, which is clamped to 2 when the maximum is 2.
        if (preview.camera != null && (preview.minExposure != 0 || preview.maxExposure != 0)) {
            preview.readExposureRange();
            // clamp to the supported range
            if (newVal >= preview.minExposure) {
                if (newVal > preview.maxExposure) {
                    newVal = preview.maxExposure;
                }
            } else {
                newVal = preview.minExposure;
            }
            if (preview.camera.setExposureCompensation(newVal)) {
                ((CameraSettings) preview.settingsHolder).saveExposure(newVal);
                preview.showToast(null, preview.formatExposure(newVal), 0, true);
            }
        }
    }
}
