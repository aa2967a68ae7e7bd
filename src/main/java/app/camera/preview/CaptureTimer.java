/*
 * Plain mutable timer state; CameraSettings.startCaptureTimer sets started and startTime.
 */
package app.camera.preview;

public class CaptureTimer 
{
    public long    startTime;
    public boolean active;
    public boolean started;
}
