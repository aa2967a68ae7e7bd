package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The camera's settings live in the app's default preferences, the store CameraFragment writes the
 * same keys to.
 */
public class SettingsStore {
    public static SharedPreferences getPreferences(Context context) {
        // The same store that any other default-preferences reader sees, so keys match.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
