/*
 * Checks the smooth tool on a picture split at column 100. Contrast across the edge must drop only
 * where the stroke passes, and pixels beyond the stroke's ends must stay exact.
 */
package editor.retouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.draw.DrawFragmentTest.App;

import com.calroren.mycamera3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The retouch screen's smooth tool on a picture dark on the left half and light on the right. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmoothStrokeTest {
    static final int LIGHT = 0xFFC0C0C0, DARK = 0xFF404040;

    /**
     * The jump from column 98 to column 101 straddles the edge at x 100; untouched it is 0xC0
     * minus 0x40, 0x80.
     */
    int step(App app, int y) {
        return Color.red(app.result(101, y)) - Color.red(app.result(98, y));
    }

    @Test
    public void smoothStrokeAcrossTheEdgeLowersItsContrastThereOnly() {
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 100; y++)
                picture.setPixel(x, y, x < 100 ? DARK : LIGHT);
        App app = new App(picture, R.id.retouch);
        app.click(R.id.retouch_smooth);
        // A horizontal stroke on row 50 from x 80 to x 120, centred on the edge.
        app.stroke(false, 80, 50, 120, 50);

        assertTrue("step " + step(app, 50), step(app, 50) < 0x60);
        // Row 5 lies 45 rows from the stroke, so its edge keeps the full 0x80 step.
        assertEquals(0x80, step(app, 5));
        // Columns 60 and 140 lie 20 pixels past the stroke's ends and must not change at all.
        assertEquals(DARK, app.result(60, 50));
        assertEquals(LIGHT, app.result(140, 50));
    }
}
