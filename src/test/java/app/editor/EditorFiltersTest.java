package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import androidx.lifecycle.ViewModelProvider;

import app.camera.CameraModel;

import com.calroren.cameralib.CameraLib;
import com.calroren.mycamera3.MainActivity;
import com.calroren.mycamera3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.IntBinaryOperator;

/**
 * The editor's native filters, magic button and tune tools, run through its own popups and buttons
 * on pictures drawn here (grey: only the low byte of each pixel is read back).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorFiltersTest {
    /**
     * Every picture is 160 x 120; draw, shown and rms all index pixels as y * W + x on this size.
     */
    static final int W = 160, H = 120;
    MainActivity activity;
    EditorFragment editor;

    @Before
    public void inlineTasks() {
        // AsyncTasks run inline on the calling thread, so a filter's result is already in the
        // editor's bitmap once the main looper is idle.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    /** A grey picture: the value of each pixel from its x and y. */
    static Bitmap draw(IntBinaryOperator grey) {
        int[] px = new int[W * H];
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                // Values are clamped to 0..255 so that noise cannot wrap into another channel. v *
                // 0x010101 copies v into red, green and blue, so 128 gives 0xFF808080.
                int v = Math.max(0, Math.min(255, grey.applyAsInt(x, y)));
                px[y * W + x] = 0xFF000000 | v * 0x010101;
            }
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        b.setPixels(px, 0, W, 0, 0, W, H);
        return b;
    }

    static IntBinaryOperator noisy(IntBinaryOperator base, double sigma) {
        // The seed is fixed, so the noise, and with it every rms bound below, is the same on each
        // run.
        Random r = new Random(7);
        int[] n = new int[W * H];
        for (int i = 0; i < n.length; i++) n[i] = (int) Math.round(r.nextGaussian() * sigma);
        // The noise is added before draw's clamp, so near 0 or 255 it is cut off.
        return (x, y) -> base.applyAsInt(x, y) + n[y * W + x];
    }

    /** Opens the editor on the picture, the way the app hands it over (again for each picture). */
    void open(Bitmap picture) {
        // One activity serves all pictures of a test; each open hands over a new picture and shows
        // the editor again.
        if (activity == null) activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        new ViewModelProvider(activity).get(CameraModel.class).previewBitmap = picture;
        activity.showResultFragment();
        idle();
        editor = (EditorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        // This fails if the view has no click listener, so a removed button shows up as a failure
        // here and not as a later wrong pixel.
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    /** Taps a button that opens a popup menu, then the menu's item. */
    void pick(int button, int item) {
        click(button);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = findList(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == item) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        // Unlike the draw tests' pick, a missing item fails the test rather than doing nothing.
        throw new AssertionError("no such item");
    }

    static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = findList(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /** The shown picture's grey values. */
    int[] shown() {
        int[] px = new int[W * H];
        editor.bitmap.getPixels(px, 0, W, 0, 0, W, H);
        // On a grey picture red, green and blue are equal, so the low (blue) byte stands for the
        // pixel.
        for (int i = 0; i < px.length; i++) px[i] &= 0xFF;
        return px;
    }

    /** Root mean square of the shown picture's difference from base. */
    double rms(IntBinaryOperator base) {
        int[] px = shown();
        double s = 0;
        for (int i = 0; i < px.length; i++) s += Math.pow(px[i] - base.applyAsInt(i % W, i / W), 2);
        return Math.sqrt(s / px.length);
    }

    /**
     * This goes from 60 at x = 0 to 189 at x = 159 (159 * 130 / 160 = 129 in integer division).
     */
    static final IntBinaryOperator RAMP = (x, y) -> 60 + x * 130 / W;

    @Test
    public void filterPopupRepairsWhatEachFilterNames() {
        IntBinaryOperator flat = (x, y) -> 128;
        for (int item : new int[]{R.id.noise, R.id.despeckle, R.id.median}) {
            open(draw(noisy(flat, 20)));
            double before = rms(flat);
            pick(R.id.filter, item);
            double after = rms(flat);
            // Noise of sigma 20 about 128: each filter must remove more than 40% of the rms error.
            assertTrue(item + ": " + before + " -> " + after, after < before * 0.6);
        }
        // a dust speck and a thin dark scratch on a smooth ramp: gone, the ramp kept; a dark square
        // beside the speck is no dust, its corners stay
        IntBinaryOperator square = (x, y) -> x >= 20 && x < 40 && y >= 20 && y < 40 ? 20 : RAMP.applyAsInt(x, y);
        // The speck is a disc of radius 2.5 at 80,60. The square covers 20..39 in both x and y.
        open(draw((x, y) -> Math.hypot(x - 80, y - 60) <= 2.5 ? 20 : square.applyAsInt(x, y)));
        pick(R.id.filter, R.id.dust);
        assertTrue(rms(square) < 1.5);
        int[] kept = shown();
        for (int i = 0; i < W * H; i++)
            if (i % W < 50 && i / W < 50) assertEquals(square.applyAsInt(i % W, i / W), kept[i]);
        // The scratch is one pixel wide, at x = 50 + y / 4 for y from 11 to 109, with value 30.
        open(draw((x, y) -> x == 50 + y / 4 && y > 10 && y < 110 ? 30 : RAMP.applyAsInt(x, y)));
        pick(R.id.filter, R.id.scratch);
        assertTrue(rms(RAMP) < 1.5);
        // an edge gets more contrast: darker before it, lighter after it
        open(draw((x, y) -> x < 80 ? 100 : 150));
        pick(R.id.filter, R.id.sharpenning);
        int[] px = shown();
        // Column 79 must drop below 95 and column 80 rise above 155. Column 20, far from the edge,
        // must stay at exactly 100.
        assertTrue(px[60 * W + 79] < 95 && px[60 * W + 80] > 155 && px[60 * W + 20] == 100);
    }

    @Test
    public void autoLevelsAndMagicStretchADullPicture() {
        // This ramp only spans 100..159.
        IntBinaryOperator dull = (x, y) -> 100 + x * 60 / W;
        open(draw(dull));
        pick(R.id.tune, R.id.auto);
        int[] px = shown();
        // Row 60's first pixel must reach near 0 and its last pixel near 255.
        assertTrue(px[W * 60] < 5 && px[W * 60 + W - 1] > 250);
        // magic: noise down, contrast up by half around mid-grey, a little brighter
        IntBinaryOperator wide = (x, y) -> 80 + x * 96 / W;
        open(draw(noisy(wide, 10)));
        click(R.id.fabMagic);
        // The ramp spans 80..175, so it is expected to become 61..204. Noise of sigma 10, scaled
        // by 1.5, would alone leave about 15 rms, so the bound of 6 also requires the noise to be
        // reduced.
        assertTrue(rms((x, y) -> (int) Math.round(1.5 * (wide.applyAsInt(x, y) - 127.5) + 132.5)) < 6);
    }

    @Test
    public void tuneAutoPutsItsValuesOnTheSlidersAndGammaMovesTheMean() {
        open(draw((x, y) -> 20 + x * 150 / W));
        SeekBar first = activity.findViewById(R.id.brightness), second = activity.findViewById(R.id.contrast);
        // gamma: the auto value brings the mean (95) up towards mid-grey
        pick(R.id.tune, R.id.gamma);
        click(R.id.auto);
        // The test expects the gamma slider at 30 for a power of 1, with 50 steps per unit. Here g
        // solves 0.5^g = 95/255, so g ≈ 1.42 and the slider ≈ 51.
        float g = (float) (Math.log(95 / 255.0) / Math.log(0.5));
        assertEquals(30 + 50 * (g - 1), first.getProgress(), 1.5);
        click(R.id.ok);
        double mean = mean(shown());
        assertTrue(mean > 115 && mean < 140);
        // brightness and contrast: the auto values stretch the range to 0..255
        int[] px = shown();
        // c is the gain that maps row 60's range lo..hi onto 0..255.
        float lo = px[W * 60], hi = px[W * 60 + W - 1], c = 255 / (hi - lo);
        pick(R.id.tune, R.id.brightness);
        click(R.id.auto);
        // With out = c * (v - 127.5) + 127.5 + b, taking lo to 0 needs b = c * (127.5 - lo) -
        // 127.5. The test expects the slider at 50 + b / 3, that is 3 grey levels per step.
        assertEquals(50 + (c * (127.5f - lo) - 127.5f) / 3, first.getProgress(), 2);
        // The contrast slider is expected at 50 for a gain of 1, with 50 steps per unit of gain.
        assertEquals(50 + (c - 1) * 50, second.getProgress(), 2);
        click(R.id.ok);
        px = shown();
        assertTrue(px[W * 60] < 8 && px[W * 60 + W - 1] > 247);
    }

    static double mean(int[] px) {
        double s = 0;
        for (int v : px) s += v;
        return s / px.length;
    }

    @Test
    public void colorizeWithoutLoadableModelFilesIsFalse() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // With no model files in the directory, colorize gives false instead of failing.
        assertFalse(CameraLib.colorize(dir.getPath(), draw(RAMP)));
        for (String name : new String[]{"colorization_deploy_v2.prototxt", "colorization_release_v2.caffemodel"})
            Files.write(new File(dir, name).toPath(), "layer {".getBytes());
        assertFalse(CameraLib.colorize(dir.getPath(), draw(RAMP)));
    }
}
