/*
 * Saves the anti-blur checkbox state under the "anti_blur" key of the default shared preferences,
 * using the context kept in the fragment's settings; commit() writes it synchronously before the
 * callback returns.
 */
package app.camera.preview;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import androidx.preference.PreferenceManager;

public class AntiBlurListener implements CompoundButton.OnCheckedChangeListener {
    public final CameraFragment fragment;

    public AntiBlurListener(CameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        CameraSettings settings = fragment.settings;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(settings.context).edit();
        editor.putBoolean("anti_blur", isChecked);
        editor.commit();
    }
}
