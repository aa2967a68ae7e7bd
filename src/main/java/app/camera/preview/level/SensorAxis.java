package app.camera.preview.level;

/**
 * The way the device is held: lying flat, or standing on one of its edges. The level keeps one
 * calibration per axis.
 */
public enum SensorAxis {
    /**
     * Order matters: ordinals index the calibration arrays. FLAT and TOP both stand level at 0.
     */
    FLAT(0), TOP(0), LEFT(90), BOTTOM(180), RIGHT(-90);

    /** The device's rotation in the screen plane, in degrees, when it stands level on this axis. */
    public final float angle;

    SensorAxis(float angle) {
        this.angle = angle;
    }
}
