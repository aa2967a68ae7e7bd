package app.camera.preview.orientation;

import android.app.Activity;
import android.content.SharedPreferences;

import app.camera.preview.level.OrientationSensor;
import app.camera.preview.level.SensorAxis;

/**
 * Calibrates the level: the sensor's last reading becomes the zero of its axis, kept in the
 * activity's preferences under the keys CameraFragment loads on resume.
 */
public class OrientationTracker {
    public OrientationTracker(Activity activity, OrientationSensor sensor) {
        SensorAxis axis = sensor.axis;
        // No reading yet: nothing is calibrated or saved.
        if (axis == null) {
            return;
        }
        sensor.pitch[axis.ordinal()] = sensor.rawPitch;
        sensor.roll[axis.ordinal()] = sensor.rawRoll;
        sensor.balance[axis.ordinal()] = sensor.rawBalance;
        SharedPreferences.Editor editor = activity.getPreferences(Activity.MODE_PRIVATE).edit();
        // Keys use the axis name, e.g. "pitch.LEFT"; renaming an axis loses its saved calibration.
        editor.putFloat("pitch." + axis, sensor.rawPitch);
        editor.putFloat("roll." + axis, sensor.rawRoll);
        editor.putFloat("balance." + axis, sensor.rawBalance);
        // Written in the background; the offsets above already apply to the next reading.
        editor.apply();
        sensor.calibrated = true;
    }
}
