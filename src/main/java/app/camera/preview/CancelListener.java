/*
 * Negative button handler for the settings dialog: clicking it changes no setting.
 */
package app.camera.preview;

import android.content.DialogInterface;

public class CancelListener implements DialogInterface.OnClickListener 
{
    @Override
    public void onClick(DialogInterface dialog, int which) 
    {
    }

    public CancelListener(SettingsDialog settingsDialog) 
    {
    }
}
