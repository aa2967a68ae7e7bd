/*
 * Opens the retouch screen on a 200 by 100 picture and drives it through DrawFragmentTest's App by
 * clicks and strokes, then reads result pixels. The three tests cover what the patch and sharpen
 * tools change and leave alone, the settings each tool stores, and which tool and strokes survive
 * going back to the editor and recreating the activity.
 */
package editor.retouch;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import androidx.preference.PreferenceManager;

import app.colorpicker.PenType;
import app.draw.DrawFragmentTest;
import app.draw.DrawFragmentTest.App;
import app.editor.EditorFragment;

import com.calroren.mycamera3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The retouch screen opened from the editor's Tools menu on a light grey picture with a dark
 * square at 90..110 x 40..60 and a dark spot at 38..42 x 18..22.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RetouchFragmentTest {
    /**
     * Greys with equal red, green and blue channels (192 and 64), so one channel is enough to read
     * a level back.
     */
    static final int LIGHT = 0xFFC0C0C0, DARK = 0xFF404040;

    App open() {
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(LIGHT);
        // Paints the 20 by 20 square at columns 90..109 and rows 40..59, and the 4 by 4 spot at
        // columns 38..41 and rows 18..21; every other pixel keeps LIGHT.
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 100; y++)
                if (x >= 90 && x < 110 && y >= 40 && y < 60 || x >= 38 && x < 42 && y >= 18 && y < 22)
                    picture.setPixel(x, y, DARK);
        return new App(picture, R.id.retouch);
    }

    /**
     * Red alone stands for the level because both starting colors are neutral greys.
     */
    static int grey(int color) {
        return Color.red(color);
    }

    @Test
    public void patchAndSharpenChangeOnlyThePictureUnderTheStrokeAndDoneHandsItOver() {
        App app = open();
        assertEquals(PenType.PATCH, app.canvas().getPen());
        // A patch stroke along row 20 from 34 to 46 runs right across the spot; its centre must
        // end above 0xA0, most of the way from 0x40 back to the 0xC0 around it.
        app.stroke(false, 34, 20, 46, 20);
        assertTrue(grey(app.result(40, 20)) > 0xA0);
        app.click(R.id.retouch_sharp);
        // A sharpen stroke down the square's left edge at x 90 must push the light side above 0xC0
        // and the dark side below 0x40, past both original levels. The untouched right edge
        // (columns 108 and 111) must keep its exact colors.
        app.stroke(false, 90, 46, 90, 54);
        assertTrue(grey(app.result(88, 50)) > 0xC0);
        assertTrue(grey(app.result(91, 50)) < 0x40);
        assertEquals(LIGHT, app.result(111, 50));
        assertEquals(DARK, app.result(108, 50));
        // Captured before Done, so it must be the very picture the editor then holds.
        Bitmap shown = app.canvas().getResultBitmap(true);
        app.click(R.id.done);
        assertTrue(shown.sameAs(((EditorFragment) app.screen()).bitmap));
    }

    @Test
    public void eachToolsSettingsAreKept() {
        App app = open();
        // Each tool is clicked twice before its settings panel is read and once more after the
        // sliders move. Every tool gets the same size position, so the size read later is the same
        // whichever tool set it.
        for (int tool : new int[]{R.id.retouch_smooth, R.id.retouch_sharp, R.id.retouch_patch}) {
            app.click(tool);
            app.click(tool);
            View panel = ((RetouchFragment) app.screen()).controller.penPopup.getContentView();
            DrawFragmentTest.slide(panel, R.id.brush_size, 1);
            DrawFragmentTest.slide(panel, R.id.strength, 2);
            assertEquals(tool == R.id.retouch_patch ? View.INVISIBLE : View.VISIBLE, panel.findViewById(R.id.strength).getVisibility());
            app.click(tool);
        }
        // Sharpen's strength, stored under its own key, reads 3 after its slider moves to position
        // 2.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app.activity).getInt("st_sharp_strength", 0));
        int size = (int) app.canvas().getSize();
        // Patch was chosen last; switching back to sharpen must bring back sharpen's own strength
        // and leave the shared size alone.
        app.click(R.id.retouch_sharp);
        assertEquals(3, app.canvas().getStrength());
        assertEquals(size, (int) app.canvas().getSize());
    }

    @Test
    public void reopensOnARetouchToolAndKeepsItsStrokesOverRecreations() {
        App app = open();
        // Leaves for the editor and returns through Tools, so the retouch screen opens fresh; it
        // must start on patch again.
        app.click(R.id.draw_edit);
        app.click(R.id.done);
        app.tools(R.id.retouch);
        assertEquals(PenType.PATCH, app.canvas().getPen());
        app.click(R.id.retouch_sharp);
        app.stroke(false, 90, 46, 90, 54);
        app.stroke(false, 110, 46, 110, 54);
        app.stroke(false, 40, 2, 40, 30);
        // Copied, so the comparison does not rest on whether getResultBitmap hands back a bitmap
        // it keeps drawing into.
        Bitmap shown = app.canvas().getResultBitmap(true).copy(Bitmap.Config.ARGB_8888, false);
        app.recreate();
        app.recreate();
        // The three strokes, the last a vertical one through the spot at x 40, must come back as
        // three items after two recreations.
        assertEquals(3, app.canvas().items.size());
        assertTrue(shown.sameAs(app.canvas().getResultBitmap(true)));
    }
}
