/*
 * Runnable that restarts the controller's preview by calling startPreview with true and false.
 */
package app.camera.preview;

public class StartRunnable implements Runnable 
{
    @Override
    public void run() 
    {
        owner.startPreview(true, false);
    }

    public final PreviewController owner;

    public StartRunnable(PreviewController owner) 
    {
        this.owner = owner;
    }
}
