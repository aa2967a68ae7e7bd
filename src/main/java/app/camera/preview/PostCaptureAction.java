package app.camera.preview;

/**
 * Holds its controller so the callback can open the camera again once it has closed.
 */
public class PostCaptureAction implements PreviewController.CaptureCallback
{
    public final PreviewController host;
    
    public PostCaptureAction(PreviewController host) 
    {
        this.host = host;
    }

    @Override
    public void onClosed()
    {
        host.openCamera();
    }

}
