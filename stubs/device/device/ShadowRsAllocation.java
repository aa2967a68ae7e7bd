// Stand-in for RenderScript's Allocation on a device, which Robolectric runs as a no-op: it holds
// the pixels a script writes and copies them into a bitmap. An allocation made from a bitmap
// reads that bitmap's memory, as the device's shared allocation does. Registered as a shadow in
// src/test/resources/robolectric.properties. Only the members the app calls.
package device;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RSIllegalArgumentException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

@Implements(Allocation.class)
public class ShadowRsAllocation {

    @RealObject
    private Allocation real;

    /** The allocation's memory where a script wrote it: four bytes a pixel, as a bitmap holds them. */
    private byte[] memory;

    int width() {
        return real.getType().getX();
    }

    int height() {
        return real.getType().getY();
    }

    /** The allocation's memory: the bitmap's where it was made from one, else what a script wrote. */
    byte[] read() {
        Bitmap bitmap = ReflectionHelpers.getField(real, "mBitmap");
        if (bitmap != null) {
            ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(buffer);
            return buffer.array();
        }
        if (memory == null) {
            throw new IllegalStateException("the allocation holds nothing yet");
        }
        return memory;
    }

    void write(byte[] pixels) {
        memory = pixels;
    }

    @Implementation
    protected void copyTo(Bitmap bitmap) {
        // Any config but ARGB_8888 is refused here, while a device copies into a bitmap whose
        // config matches the allocation's element.
        if (bitmap.getWidth() != width() || bitmap.getHeight() != height()
                || bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new RSIllegalArgumentException("Cannot update allocation from bitmap, sizes mismatch");
        }
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(read()));
    }
}
