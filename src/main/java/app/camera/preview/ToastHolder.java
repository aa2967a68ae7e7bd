/*
 * Mutable holder for one Toast reference, which is null until assigned.
 */
package app.camera.preview;

import android.widget.Toast;

public class ToastHolder
{
    public Toast toast;
}
