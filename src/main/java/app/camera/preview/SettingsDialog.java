/*
 * Builds and shows the camera settings dialog. It inflates the settings layout, fills a resolution
 * spinner from the given sizes, preselects the saved resolution, and sets three toggles from
 * stored preferences. The same spinner, size list and toggles are passed to the OK and calibrate
 * listeners, which read them only when clicked. The spinner positions must therefore stay aligned
 * with the order of the sizes list.
 */
package app.camera.preview;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.util.Pair;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.calroren.mycamera3.R;

import app.camera.preview.controller.OpenCameraTask;
import app.settings.SettingsStore;

import java.util.ArrayList;
import java.util.List;

public class SettingsDialog
{
    public SettingsDialog(final CameraFragment host, final List sizes, final CameraSettings settings)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());

        View view = host.getActivity().getLayoutInflater().inflate(R.layout.camera_settings, null);

        // resolution
        final Spinner resolutionSpinner = (Spinner)view.findViewById(R.id.resolution);
        List<String> resolutions = new ArrayList<>();
        int n = sizes.size();
        int resToSelect = (-1);
        // getResolution() returns null when nothing is saved; then no size is preselected.
        Pair<Integer, Integer> resToSelectDims = settings.getResolution();

        for(int i=0; i<n; i++)
        {
            OpenCameraTask.CameraSize size = (OpenCameraTask.CameraSize)sizes.get(i);
            // Labels take the form widthxheight, for example 1920x1080, and are added in the same
            // order as sizes.
            resolutions.add(Integer.toString(size.width) + "x" + Integer.toString(size.height));
            // The Pair fields are Integer objects, so comparing them with int unboxes them. If the
            // list repeats a size, the last match is chosen.
            if( resToSelectDims != null && size.width == resToSelectDims.first && size.height == resToSelectDims.second )
            {
                resToSelect = i;
            }
        }


        resolutionSpinner.setAdapter( new ArrayAdapter<>(host.getActivity(), R.layout.my_spinner_item, resolutions));

        // Without a saved match, the spinner keeps its default first item.
        if( resToSelect != (-1) )
        {
            resolutionSpinner.setSelection(resToSelect);
        }

        final ToggleButton volButton = view.findViewById(R.id.vol_up_to_take);
        SharedPreferences prefs = SettingsStore.getPreferences(host.getContext());
        // use_vol counts as false when it has never been stored.
        if( prefs.getBoolean("use_vol", false) )
        {
            volButton.setChecked(true);
        }
        else
        {
            volButton.setChecked(false);
        }

        final ToggleButton gridButton = view.findViewById(R.id.show_grid);
        prefs = SettingsStore.getPreferences(host.getContext());
        // show_grid and show_level default to false. The listeners pass the toggle states to the
        // fragment setters rather than writing these keys themselves.
        gridButton.setChecked(prefs.getBoolean("show_grid", false));

        final ToggleButton levelButton = view.findViewById(R.id.show_level);
        prefs = SettingsStore.getPreferences(host.getContext());
        levelButton.setChecked(prefs.getBoolean("show_level", false));


        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, new SettingsOkListener(this, resolutionSpinner, host, sizes, volButton, gridButton, levelButton )  );

        builder.setNeutralButton(R.string.calibrate_level, new CalibrateListener(this, resolutionSpinner, host, sizes, volButton, gridButton, levelButton ) );
        // Cancel uses a listener whose click does nothing, so closing the dialog this way leaves
        // every setting unchanged.
        builder.setNegativeButton(android.R.string.cancel, new CancelListener(this));

        // make DIALOG
        builder.show();
    }
}
