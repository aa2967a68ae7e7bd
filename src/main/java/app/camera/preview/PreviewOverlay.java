/*
 * View laid over the preview. Its handler and hideTask fields start null, since the constructor
 * only passes the context to View.
 */
package app.camera.preview;

import android.content.Context;
import android.os.Handler;
import android.view.View;

/** View drawn over the preview. */
public class PreviewOverlay extends View 
{
    public Handler handler;
    public Runnable hideTask;

    public PreviewOverlay(Context context)
    {
        super(context);
    }
}
