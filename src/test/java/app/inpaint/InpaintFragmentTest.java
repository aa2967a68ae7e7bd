/*
 * Checks the inpaint screen through DrawFragmentTest.App: its first-time tip, its mask pen and
 * settings kept apart from retouch, and that Done erases what the mask covers. Each test opens on
 * a white 200×100 picture crossed by a black line, then dismisses the tip without ticking it.
 * Strokes and the mask are read back in picture pixels.
 */
package app.inpaint;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;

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
 * The inpaint screen opened from the editor's Tools menu on a white picture with a black line
 * along y 49..50 from x 20 to 180.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InpaintFragmentTest {
    /**
     * Opens the inpaint tool directly on the picture, then answers the tip that opening shows,
     * leaving "don't show again" unticked.
     */
    App open() {
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        for (int x = 20; x < 180; x++)
            for (int y = 49; y < 51; y++)
                picture.setPixel(x, y, Color.BLACK);
        App app = new App(picture, R.id.inpaint);
        tip(false);
        return app;
    }

    /** Answers the tip shown, ticking "don't show again" or not. */
    static void tip(boolean dontShow) {
        // The tip's checkbox is set before the positive button is clicked, so the button saves
        // that choice.
        AlertDialog tip = DrawFragmentTest.dialog();
        ((CheckBox) tip.findViewById(R.id.dontshow)).setChecked(dontShow);
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DrawFragmentTest.idle();
    }

    @Test
    public void tipShowsUntilDontShowAgain() {
        App app = open();
        app.back();
        app.tools(R.id.inpaint);
        // The tip shows again on the second opening, since it was not ticked the first time.
        AlertDialog second = DrawFragmentTest.dialog();
        assertTrue(second.isShowing());
        tip(true);
        app.back();
        app.tools(R.id.inpaint);
        // Once ticked, opening again shows no new dialog: the latest one is still the second tip.
        assertSame(second, DrawFragmentTest.dialog());
    }

    @Test
    public void masksWithItsOwnPenAndSettings() {
        App app = open();
        app.back();
        // Choosing the sharpen pen in retouch first lets the end of the test check that inpaint
        // did not change it.
        app.tools(R.id.retouch);
        app.click(R.id.retouch_sharp);
        app.click(R.id.done);
        app.tools(R.id.inpaint);
        assertEquals(PenType.MASK, app.canvas().getPen());
        app.click(R.id.inpaint_settings);
        View panel = ((InpaintFragment) app.screen()).processor.penPopup.getContentView();
        // The mask pen has no strength setting, so its slider is hidden.
        assertEquals(View.INVISIBLE, panel.findViewById(R.id.strength).getVisibility());
        panel.findViewById(R.id.precise).performClick();
        // The preference key is spelled as it stands here.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app.activity).getBoolean("inpaint_precize", false));
        DrawFragmentTest.slide(panel, R.id.brush_size, 2);
        int size = (int) app.canvas().getSize();
        app.stroke(false, 100, 20, 100, 80);
        Bitmap mask = app.canvas().getMask();
        // The vertical stroke at x 100 covers half the brush size to each side; with size 10, x
        // 104 is white in the mask and x 107 is clear.
        assertEquals(Color.WHITE, mask.getPixel(100 + size / 2 - 1, 50));
        assertEquals(0, mask.getPixel(100 + size / 2 + 2, 50));
        // Masking alone leaves the picture as it was, still white at (100, 20).
        assertEquals(Color.WHITE, app.result(100, 20));
        app.back();
        // Leaving with a mask drawn asks for confirmation, which is given.
        DrawFragmentTest.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DrawFragmentTest.idle();
        app.tools(R.id.retouch);
        assertEquals(PenType.SHARP, app.canvas().getPen());
    }

    @Test
    public void doneRemovesTheLineUnderTheMaskAndHandsThePictureToTheEditor() throws Exception {
        App app = open();
        // The stroke lies along the line from x 60 to 140, so only that stretch is masked.
        app.stroke(false, 60, 50, 140, 50);
        app.click(R.id.done);
        for (int i = 0; i < 100 && !(app.screen() instanceof EditorFragment); i++) {
            Thread.sleep(50);
            DrawFragmentTest.idle();
        }
        Bitmap result = ((EditorFragment) app.screen()).bitmap;
        // At (100, 50) the line is gone and the pixel is near white, while at (30, 50), outside
        // the mask, it stays black.
        assertTrue(Color.red(result.getPixel(100, 50)) > 0xE0);
        assertEquals(Color.BLACK, result.getPixel(30, 50));
    }
}
