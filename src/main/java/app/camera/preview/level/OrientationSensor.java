package app.camera.preview.level;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The one accelerometer listener of the app: turns gravity into pitch, roll and balance, takes off
 * the saved calibration of the current axis and hands the result to its listener. CameraFragment
 * registers and unregisters it.
 */
public class OrientationSensor implements SensorEventListener {
    /**
     * One shared instance; each getInstance call also replaces currentActivity.
     */
    public static OrientationSensor instance;
    public static Activity currentActivity;

    public SensorManager sensorManager;
    public Sensor sensor;
    public Boolean hasSensors;
    public boolean registered;
    /** Set once a calibration has been taken since the sensor was last started. */
    public boolean calibrated;
    public OrientationListener listener;

    /** Calibration offsets, one per SensorAxis. */
    public float[] pitch = new float[SensorAxis.values().length];
    public float[] roll = new float[SensorAxis.values().length];
    public float[] balance = new float[SensorAxis.values().length];

    /** The last uncalibrated reading and its axis, which a calibration takes as the new zero. */
    public SensorAxis axis;
    public float rawPitch;
    public float rawRoll;
    public float rawBalance;

    public static OrientationSensor getInstance(Activity activity) {
        currentActivity = activity;
        if (instance == null) {
            instance = new OrientationSensor();
        }
        return instance;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float g = (float) Math.sqrt(x * x + y * y + z * z);
        // Dividing by zero below would give NaN readings, so the reading and axis are left as they
        // were.
        if (g == 0) {
            return;
        }
        // The largest gravity component picks the axis; z must exceed both others for FLAT, and a
        // tie between x and y goes to y.
        if (Math.abs(z) > Math.max(Math.abs(x), Math.abs(y))) {
            axis = SensorAxis.FLAT;
        } else if (Math.abs(y) >= Math.abs(x)) {
            axis = y > 0 ? SensorAxis.TOP : SensorAxis.BOTTOM;
        } else {
            axis = x > 0 ? SensorAxis.LEFT : SensorAxis.RIGHT;
        }
        // Share of gravity along y as an angle, e.g. y = g gives 90 and y = 0 gives 0.
        rawPitch = (float) Math.toDegrees(Math.asin(y / g));
        rawRoll = (float) Math.toDegrees(Math.asin(x / g));
        // the turn in the screen plane away from the axis's level position, in -180..180
        rawBalance = ((float) Math.toDegrees(Math.atan2(x, y)) - axis.angle + 540) % 360 - 180;
        if (listener != null) {
            // Offsets are kept per axis, so each way of holding the device has its own zero.
            int i = axis.ordinal();
            listener.onOrientationChanged(axis, rawPitch - pitch[i], rawRoll - roll[i], rawBalance - balance[i]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
