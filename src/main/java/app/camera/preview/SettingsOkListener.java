/*
 * Handles the settings dialog's OK button by reading the widgets it was given. The spinner
 * position selects the preview size from the list the spinner was built from. The volume toggle is
 * stored as use_vol. The grid and level states are passed to the fragment's setters.
 */
package app.camera.preview;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Spinner;
import android.widget.ToggleButton;

import app.camera.preview.controller.OpenCameraTask;
import app.settings.SettingsStore;

import java.util.List;

public class SettingsOkListener implements DialogInterface.OnClickListener 
{
    @Override
    public void onClick(DialogInterface dialog, int which) 
    {
        int position = resolutionSpinner.getSelectedItemPosition();
        // Position and list index match because SettingsDialog added one label per size in list
        // order.
        host.onPreviewSizeChanged(((OpenCameraTask.CameraSize) sizes.get(position)).width, ((OpenCameraTask.CameraSize) sizes.get(position)).height);

        boolean use_vol = volButton.isChecked();

        final SharedPreferences.Editor prefs = SettingsStore.getPreferences(host.getContext()).edit();
        prefs.putBoolean("use_vol", use_vol);
        // commit writes synchronously, before the grid and level changes are applied.
        prefs.commit();

        host.setShowGrid(gridButton.isChecked());
        host.setShowLevel(levelButton.isChecked());
    }

    public final Spinner resolutionSpinner;
    public final CameraFragment host;
    public final List sizes;
    public final ToggleButton volButton;
    public final ToggleButton gridButton;
    public final ToggleButton levelButton;

    public SettingsOkListener(SettingsDialog settingsDialog, Spinner resolutionSpinner, CameraFragment host, List sizes, ToggleButton volButton, ToggleButton gridButton, ToggleButton levelButton) 
    {
        this.resolutionSpinner = resolutionSpinner;
        this.host = host;
        this.sizes = sizes;
        this.volButton = volButton;
        this.gridButton = gridButton;
        this.levelButton = levelButton;
    }
}
