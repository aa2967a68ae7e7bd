// Stand-in for the device's compositor behind TextureView, which Robolectric lacks: once an
// attached TextureView is laid out at a size, it gets its SurfaceTexture and its listener hears
// onSurfaceTextureAvailable, as on a device when the view is first drawn; a later size change, as
// when the display turns, reaches onSurfaceTextureSizeChanged through TextureView's own code.
// Registered as a shadow in src/test/resources/robolectric.properties. Only the members the app calls.
package device;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(TextureView.class)
public class ShadowPreviewTextureView extends ShadowTextureView {

    @RealObject
    private TextureView view;

    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        reflector(TextureViewReflector.class, view).onSizeChanged(width, height, oldWidth, oldHeight);
        // The surface comes whether or not the window is hardware accelerated, while on a device a
        // TextureView gets none without it.
        if (view.getSurfaceTexture() != null || width <= 0 || height <= 0 || !view.isAttachedToWindow()) {
            return;
        }
        SurfaceTexture surface = new SurfaceTexture(false);
        surface.setDefaultBufferSize(width, height);
        ReflectionHelpers.setField(view, "mSurface", surface);
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        if (listener != null) {
            listener.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
    }
}
