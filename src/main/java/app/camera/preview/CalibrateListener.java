/*
 * Handles the settings dialog's calibrate button. It applies the same choices as the OK button:
 * the preview size from the spinner position, the stored use_vol flag, and grid and level
 * visibility. It then constructs an OrientationTracker for the activity using the shared
 * OrientationSensor instance.
 */
package app.camera.preview;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Spinner;
import android.widget.ToggleButton;

import app.camera.preview.controller.OpenCameraTask;
import app.camera.preview.level.OrientationSensor;
import app.camera.preview.orientation.OrientationTracker;
import app.settings.SettingsStore;

import java.util.List;

public class CalibrateListener implements DialogInterface.OnClickListener 
{
    @Override
    public void onClick(DialogInterface dialog, int which) 
    {
        int index = resolutionSpinner.getSelectedItemPosition();
        // The spinner position indexes sizes directly because SettingsDialog built the spinner
        // labels from this list in the same order.
        host.onPreviewSizeChanged(((OpenCameraTask.CameraSize) sizes.get(index)).width, ((OpenCameraTask.CameraSize) sizes.get(index)).height);

        boolean use_vol = volButton.isChecked();

        final SharedPreferences.Editor prefs = SettingsStore.getPreferences(host.getContext()).edit();
        prefs.putBoolean("use_vol", use_vol);
        // commit writes synchronously, so use_vol is stored before the tracker below is
        // constructed.
        prefs.commit();

        host.setShowGrid(gridButton.isChecked());
        host.setShowLevel(levelButton.isChecked());

        // The tracker is not kept in a field, and it is created only after all settings above have
        // been applied.
        new OrientationTracker(host.getActivity(), OrientationSensor.getInstance(host.getActivity() ) );
    }

    public final Spinner resolutionSpinner;
    public final CameraFragment host;
    public final List sizes;
    public final ToggleButton volButton;
    public final ToggleButton gridButton;
    public final ToggleButton levelButton;

    public CalibrateListener(SettingsDialog settingsDialog, Spinner resolutionSpinner, CameraFragment host, List sizes, ToggleButton volButton, ToggleButton gridButton, ToggleButton levelButton) 
    {
        this.resolutionSpinner = resolutionSpinner;
        this.host = host;
        this.sizes = sizes;
        this.volButton = volButton;
        this.gridButton = gridButton;
        this.levelButton = levelButton;
    }
}
