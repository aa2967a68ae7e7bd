// Stand-in for RenderScript's ScriptIntrinsicBlur on a device, which Robolectric runs as a no-op:
// a real Gaussian blur of the input allocation into the output, each of the four channels, with
// the device's weights (sigma 0.4 r + 0.6 over ceil(r) pixels each side, edges clamped).
// Registered as a shadow in src/test/resources/robolectric.properties. Only the members the app
// calls.
package device;

import android.renderscript.Allocation;
import android.renderscript.RSIllegalArgumentException;
import android.renderscript.ScriptIntrinsicBlur;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Unlike the platform intrinsic, whose kernel is queued on the RenderScript context and runs
 * natively, forEach here blurs in Java on the calling thread and has written the output's shadow
 * memory before it returns.
 */
@Implements(ScriptIntrinsicBlur.class)
public class ShadowRsBlur {

    private float radius = 5f;
    private Allocation input;

    @Implementation
    protected void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new RSIllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    @Implementation
    protected void setInput(Allocation input) {
        this.input = input;
    }

    @Implementation
    protected void forEach(Allocation output) {
        if (input == null || output == null) {
            throw new RSIllegalArgumentException("the blur needs an input and an output allocation");
        }
        ShadowRsAllocation in = Shadow.extract(input);
        ShadowRsAllocation out = Shadow.extract(output);
        int w = in.width();
        int h = in.height();
        if (out.width() != w || out.height() != h) {
            throw new RSIllegalArgumentException("input and output sizes differ");
        }
        int r = (int) Math.ceil(radius);
        float sigma = 0.4f * radius + 0.6f;
        float[] weights = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            weights[i + r] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += weights[i + r];
        }
        for (int i = 0; i < weights.length; i++) {
            weights[i] /= sum;
        }
        byte[] src = in.read();
        float[] rows = new float[w * h * 4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                for (int c = 0; c < 4; c++) {
                    float v = 0;
                    for (int k = -r; k <= r; k++) {
                        int yy = Math.min(h - 1, Math.max(0, y + k));
                        v += weights[k + r] * (src[(yy * w + x) * 4 + c] & 0xff);
                    }
                    rows[(y * w + x) * 4 + c] = v;
                }
            }
        }
        byte[] dst = new byte[w * h * 4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                for (int c = 0; c < 4; c++) {
                    float v = 0;
                    for (int k = -r; k <= r; k++) {
                        int xx = Math.min(w - 1, Math.max(0, x + k));
                        v += weights[k + r] * rows[(y * w + xx) * 4 + c];
                    }
                    dst[(y * w + x) * 4 + c] = (byte) Math.min(255, Math.round(v));
                }
            }
        }
        out.write(dst);
    }
}
