package app.camera.preview;

/**
 * Holds its controller so the capture callback can act on it after capture.
 */
public class PostCaptureAction implements PreviewController.CaptureCallback
{
    public final PreviewController host;
    
    public PostCaptureAction(PreviewController host) 
    {
        this.host = host;
    }

}
