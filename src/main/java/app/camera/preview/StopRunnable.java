/*
 * Runnable that stops the controller's preview by calling stopPreview with all three flags false.
 */
package app.camera.preview;

public class StopRunnable implements Runnable 
{
    @Override
    public void run() 
    {
        owner.stopPreview(false, false, false);
    }

    public final PreviewController owner;

    public StopRunnable(PreviewController owner) 
    {
        this.owner = owner;
    }
}
