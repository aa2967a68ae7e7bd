package app.camera.preview.level;

/**
 * Receives the level readings of OrientationSensor, in degrees, less the axis's calibration.
 */
public interface OrientationListener {
    /**
     * Balance less its offset may fall outside -180..180.
     */
    void onOrientationChanged(SensorAxis axis, float pitch, float roll, float balance);
}
