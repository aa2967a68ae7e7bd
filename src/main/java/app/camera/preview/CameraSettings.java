/*
 * Reads and writes user camera preferences through the preferences returned by SettingsStore,
 * using the host fragment's activity as the context. It also owns a CaptureTimer. Resolution is
 * stored as one string of width, a space and height, and is parsed back into a Pair.
 */
package app.camera.preview;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import app.settings.SettingsStore;

/** Preferences that can be changed by the user (e.g. saved to SharedPreferences).
 */
public class CameraSettings extends OrientationHolder
{

    public CameraFragment host;
    
    public Context context;

    public final CaptureTimer  timer;


    public CameraSettings(CameraFragment host) 
    {
        // The context is taken once from the fragment's activity and reused by every preference
        // call below.
        context = host.getActivity();
        this.host = host;
        timer = new CaptureTimer();
    }

    public void     saveExposure(int ev) 
    {
        SharedPreferences.Editor prefs = SettingsStore.getPreferences(context).edit();
        prefs.putInt("cam3_exposure", ev);
        prefs.commit();
    }

    public boolean  isShutterSoundEnabled() 
    {
        return (SettingsStore.getPreferences(context).getBoolean("shutter_sound", true));
    }

    public String   getFlashMode() 
    {
        return SettingsStore.getPreferences(context).getString("flash", "flash_auto");
    }

    public boolean  isAntiBlurEnabled() 
    {
        return (SettingsStore.getPreferences(context).getBoolean("anti_blur", false));
    }

    /** Starts the capture timer the first time start is true.
     */
    public void    startCaptureTimer(boolean start) 
    {
        // Later calls, or calls with false, leave startTime unchanged.
        if (start && !timer.started) 
        {
            timer.started = true;
            timer.startTime = System.currentTimeMillis();
        }
    }

    public void    saveResolution(int width, int height) 
    {
        // Stored as, for example, "1920 1080", which getResolution splits at the first space.
        final String    val = Integer.toString(width) + " " + Integer.toString(height);
        SharedPreferences.Editor prefs = SettingsStore.getPreferences(context).edit();
        prefs.putString("resolution", val);
        // apply writes asynchronously, unlike the commit used by saveExposure.
        prefs.apply();
    }

    public Pair<Integer, Integer>  getResolution() 
    {
        // Returns null when nothing is saved, when the string has no space, or when either part is
        // not an integer. For example, "1920x1080" has no space and yields null.
        String resStr = SettingsStore.getPreferences(context).getString("resolution", "");

        if (resStr.length() > 0) 
        {
            int i = resStr.indexOf(' ');
            if (i != (-1)) 
            {
                String widthStr = resStr.substring(0, i);
                try
                {
                    int width = Integer.parseInt(widthStr);
                    String heightStr = resStr.substring(i+1);
                    int height = Integer.parseInt(heightStr);
                    return new Pair<>(width, height);
                }
                catch (NumberFormatException e)
                {
                    return null;
                }
            }
        }

        return null;
    }

}
