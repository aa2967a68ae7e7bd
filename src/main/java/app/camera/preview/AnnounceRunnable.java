/*
 * Runnable that asks the owning fragment's view to announce the stored message to accessibility
 * services when it runs.
 */
package app.camera.preview;

public class AnnounceRunnable implements Runnable 
{
    @Override
    public void run() 
    {
        owner.getView().announceForAccessibility(message);
    }

    public final CameraFragment owner;
    public final String message;

    public AnnounceRunnable(CameraFragment owner, String message) 
    {
        this.owner = owner;
        this.message = message;
    }
}
