// Stand-in for the device's surface behind SurfaceView, which Robolectric lacks: once the view is
// laid out, its holder's lockCanvas gives a canvas on a picture of the view's size, and
// unlockCanvasAndPost shows that picture where the view is when the window is drawn, as the
// device's compositor would. Registered as a shadow in src/test/resources/robolectric.properties.
// Only the members the app calls.
package device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(SurfaceView.class)
public class ShadowDeviceSurfaceView extends ShadowSurfaceView {

    @RealObject
    private SurfaceView view;
    /** The picture being drawn between lock and post, and the one posted last. */
    private Bitmap drawing, posted;

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            if (view.getWidth() <= 0 || view.getHeight() <= 0) {
                return null;
            }
            drawing = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            return new Canvas(drawing);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted = drawing;
            view.invalidate();
        }
    };

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        reflector(SurfaceViewReflector.class, view).dispatchDraw(canvas);
        // The picture is drawn over the view's own content, while on a device the surface sits
        // behind the window unless ordered on top.
        if (posted != null) {
            canvas.drawBitmap(posted, 0, 0, null);
        }
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        void dispatchDraw(Canvas canvas);
    }
}
