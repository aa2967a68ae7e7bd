package app.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import app.camera.CameraModel;
import app.colorpicker.PaintCanvas;
import app.draw.DrawFragment;
import app.gallery.actions.GalleryFragment;
import app.inpaint.InpaintFragment;
import device.MediaStoreProvider;
import editor.retouch.RetouchFragment;
import editor.share.ShareFragment;

import com.calroren.mycamera3.MainActivity;
import com.calroren.mycamera3.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

/**
 * The editor as a user meets it: opened the way the gallery opens it, on a picture the test drew,
 * each job reached through its button, popup menu, slider or key.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorFragmentTest {
    MainActivity activity;
    CameraModel model;

    /**
     * Solid ARGB_8888 picture, so every pixel reads back as exactly the colour given.
     */
    static Bitmap picture(int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * PNG is lossless and ignores the quality argument, so the editor reads back exactly the
     * pixels drawn.
     */
    Uri file(Bitmap bitmap) throws Exception {
        File file = File.createTempFile("pic", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Full setup runs through resume so the first fragment is shown. The model comes from the
     * activity's store, so values set here are the ones the editor reads.
     */
    void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        model = new ViewModelProvider(activity).get(CameraModel.class);
    }

    /** Opens the editor as the gallery does, and waits for its tasks. */
    EditorFragment open() {
        // The cast fails when loading fails and the gallery comes back, so the failing case calls
        // showResultFragment itself.
        activity.showResultFragment();
        settle();
        return (EditorFragment) activity.currentFragment;
    }

    /** Runs the main looper until no task shows the progress indicator. */
    void settle() {
        // Tasks run on real threads, so idling the looper alone cannot finish them. This allows up
        // to 1000 rounds of 10 ms, about 10 s, before failing.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after idling, so a result posted back to the main thread has had the chance
            // to hide the indicator.
            if (activity.findViewById(R.id.progress).getVisibility() != View.VISIBLE) {
                return;
            }
            sleep(10);
        }
        throw new AssertionError("a task did not finish");
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Clicks the button, then the item of the popup menu it shows. */
    void pick(int button, int item) {
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup opens in a window of its own; the newest window is last in the list.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ListView list = findList(windows.get(windows.size() - 1));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == item) {
                list.performItemClick(null, i, item);
                // The item starts a job, so this waits for it before returning.
                settle();
                return;
            }
        }
        throw new AssertionError("no such item");
    }

    /**
     * Depth first. It returns null when the tree holds no ListView, and pick then fails on
     * getAdapter.
     */
    static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    void key(int id, int keyCode, int times) {
        View view = activity.findViewById(id);
        for (int i = 0; i < times; i++) {
            // Each press is a down followed by an up, as from a D-pad.
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
    }

    void back() {
        // Dispatched to the activity so the current fragment's back handling runs; idle then runs
        // the fragment transaction.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The colour at the centre of the editor's view, as drawn on screen. */
    int shown(EditorFragment editor) {
        View view = editor.imageView;
        // Drawing the view catches a preview set on the view but not yet written into
        // editor.bitmap.
        Bitmap screen = picture(view.getWidth(), view.getHeight(), 0);
        view.draw(new Canvas(screen));
        return screen.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    @Test
    public void opensHandedOverBitmapElseOutputElseInputAndWarpsCropPoints() throws Exception {
        start();
        model.previewBitmap = picture(1000, 800, Color.RED);
        model.imageUri = file(picture(10, 10, Color.BLUE));
        // The zoom and scroll handed over are applied once, then curZoom is reset to -1 so a later
        // open does not reuse them.
        model.curZoom = 1.5f;
        model.curScroll = new PointF(400, 300);
        EditorFragment editor = open();
        assertEquals(Color.RED, editor.bitmap.getPixel(500, 400));
        // The handed-over bitmap is taken, so the next open falls back to outputUri, then
        // imageUri.
        assertNull(model.previewBitmap);
        assertEquals(1.5f, editor.imageView.getAbsZoom(), 0);
        assertEquals(new PointF(400, 300), editor.imageView.getAbsScroll());
        assertEquals(-1, model.curZoom, 0);
        back();
        assertTrue(activity.currentFragment instanceof GalleryFragment);

        // outputUri outranks imageUri; once it is cleared the blue input shows again.
        model.outputUri = file(picture(10, 10, Color.GREEN));
        assertEquals(Color.GREEN, open().bitmap.getPixel(5, 5));
        back();
        model.outputUri = null;
        assertEquals(Color.BLUE, open().bitmap.getPixel(5, 5));
        back();

        // a page of 320 x 200 px lies at 40..360 x 100..300 of the input
        Bitmap photo = picture(400, 400, Color.DKGRAY);
        Bitmap page = picture(320, 200, Color.WHITE);
        page.setPixel(0, 0, Color.BLACK);
        new Canvas(photo).drawBitmap(page, 40, 100, null);
        model.imageUri = file(photo);
        // Corners are in ten-thousandths of the input, ordered top left, top right, bottom right,
        // bottom left. For 400 px, 1000..9000 gives 40..360 and 2500..7500 gives 100..300, the
        // page drawn above.
        model.points = new Point[]{new Point(1000, 2500), new Point(9000, 2500), new Point(9000, 7500), new Point(1000, 7500)};
        editor = open();
        assertEquals(320, editor.bitmap.getWidth());
        assertEquals(200, editor.bitmap.getHeight());
        assertEquals(Color.BLACK, editor.bitmap.getPixel(0, 0));
        assertEquals(Color.WHITE, editor.bitmap.getPixel(319, 199));
        // The corners are taken too, so a later open is not cut again.
        assertNull(model.points);
        // filters, undo and redo draw into the shown picture
        assertTrue(editor.bitmap.isMutable());
        back();

        // crossed corners give no size: the picture stays uncropped
        model.points = new Point[]{new Point(9000, 2500), new Point(1000, 2500), new Point(9000, 7500), new Point(1000, 7500)};
        editor = open();
        assertEquals(400, editor.bitmap.getWidth());
        assertNull(model.points);
        back();

        // a picture that cannot be opened leaves the editor
        model.imageUri = Uri.fromFile(new File("no-such-picture.png"));
        // open() is not used here: its cast would fail once the editor gives way to the gallery.
        activity.showResultFragment();
        settle();
        assertTrue(activity.currentFragment instanceof GalleryFragment);
    }

    @Test
    public void negativeSepiaAndGreyGiveTheirPixels() {
        start();
        model.previewBitmap = picture(30, 20, 0xFF102030);
        EditorFragment editor = open();
        pick(R.id.tune, R.id.negative);
        // The negative subtracts each channel from 255: 0x10, 0x20, 0x30 become 0xEF, 0xDF, 0xCF.
        assertEquals(0xFFEFDFCF, editor.bitmap.getPixel(3, 3));
        // average 223: red and green gain 40 and 20, red stops at 255
        pick(R.id.effect, R.id.sepia);
        // The average of EF, DF, CF is (239+223+207)/3 = 223. Red 263 clamps to FF, green 243 is
        // F3 and blue stays DF.
        assertEquals(0xFFFFF3DF, editor.bitmap.getPixel(3, 3));
        pick(R.id.effect, R.id.grey);
        // 244 = F4 is 0.299·255 + 0.587·243 + 0.114·223 rounded; the plain mean would be 240 = F0.
        assertEquals(0xFFF4F4F4, editor.bitmap.getPixel(3, 3));
        // Each applied job counts as one change.
        assertEquals(3, model.changeCount);
    }

    @Test
    public void tunePreviewsOnTheViewOkAppliesAndBackLeavesUnapplied() {
        start();
        model.previewBitmap = picture(30, 20, 0xFF102030);
        EditorFragment editor = open();
        pick(R.id.tune, R.id.brightness);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tuner).getVisibility());
        // one step right: brightness +15
        key(R.id.brightness, KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        // Each channel gains 15, so 0x10 becomes 0x1F. The view shows this while the bitmap keeps
        // the old pixels until OK.
        assertEquals(0xFF1F2F3F, shown(editor));
        assertEquals(0xFF102030, editor.bitmap.getPixel(3, 3));
        activity.findViewById(R.id.ok).performClick();
        // OK writes the preview into the bitmap and returns to the tools.
        assertEquals(0xFF1F2F3F, editor.bitmap.getPixel(3, 3));
        assertEquals(0xFF1F2F3F, shown(editor));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tools).getVisibility());

        pick(R.id.tune, R.id.color);
        // saturation 0: a grey preview
        key(R.id.brightness, KeyEvent.KEYCODE_DPAD_LEFT, 10);
        int grey = shown(editor);
        assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));
        // Back leaves the tool unapplied: the shown and stored pixels keep the brightness, and the
        // count stays 1.
        back();
        assertNull(editor.tool);
        assertEquals(0xFF1F2F3F, shown(editor));
        assertEquals(0xFF1F2F3F, editor.bitmap.getPixel(3, 3));
        assertEquals(1, model.changeCount);
    }

    @Test
    public void undoAndRedoOfThePictureAndInsideATool() {
        start();
        model.previewBitmap = picture(30, 20, 0xFF102030);
        EditorFragment editor = open();
        MenuItem undo = editor.menu.findItem(R.id.undo);
        MenuItem redo = editor.menu.findItem(R.id.redo);
        assertFalse(undo.isEnabled());
        pick(R.id.tune, R.id.negative);
        assertTrue(undo.isEnabled());
        // Undo restores the pixels and takes the change back off the count.
        shadowOf(activity).clickMenuItem(R.id.undo);
        assertEquals(0xFF102030, editor.bitmap.getPixel(3, 3));
        assertEquals(0, model.changeCount);
        assertFalse(undo.isEnabled());
        assertTrue(redo.isEnabled());
        shadowOf(activity).clickMenuItem(R.id.redo);
        assertEquals(0xFFEFDFCF, editor.bitmap.getPixel(3, 3));
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());

        pick(R.id.tune, R.id.brightness);
        SeekBar bar = activity.findViewById(R.id.brightness);
        // Inside a tool the history is the tool's own: it starts empty although the picture has a
        // change.
        assertFalse(undo.isEnabled());
        key(R.id.brightness, KeyEvent.KEYCODE_DPAD_RIGHT, 2);
        assertTrue(undo.isEnabled());
        shadowOf(activity).clickMenuItem(R.id.undo);
        // One undo returns from 60 to 50 and one redo goes back, so the two key steps form one
        // entry.
        assertEquals(50, bar.getProgress());
        assertEquals(0xFFEFDFCF, shown(editor));
        assertTrue(redo.isEnabled());
        shadowOf(activity).clickMenuItem(R.id.redo);
        assertEquals(60, bar.getProgress());
        assertFalse(redo.isEnabled());
    }

    @Test
    public void backWithUnsavedChangesAsksAndYesGoesBack() {
        start();
        model.previewBitmap = picture(30, 20, 0xFF102030);
        open();
        pick(R.id.tune, R.id.negative);
        // With a change pending, back asks first and the editor stays.
        back();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.exit_message), shadowOf(dialog).getMessage().toString());
        assertTrue(activity.currentFragment instanceof EditorFragment);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.currentFragment instanceof GalleryFragment);
        // Yes discards the changes: the count is reset and the undo bitmap released.
        assertEquals(0, model.changeCount);
        assertNull(model.undoBitmap);
    }

    /** One finger across picture points on the tool's canvas. */
    static void stroke(PaintCanvas c, float... p) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < p.length; i += 2) {
            float x = c.getTransX() + p[i] * c.getScale(), y = c.getTransY() + p[i + 1] * c.getScale();
            c.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == p.length - 2) {
                c.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i + 20, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void toolsOpenWithThePictureAndTheirResultComesBack() {
        start();
        Bitmap drawn = picture(200, 100, Color.WHITE);
        new Canvas(drawn).drawBitmap(picture(20, 20, Color.BLACK), 90, 40, null);
        model.previewBitmap = drawn;
        EditorFragment editor = open();
        int[] tools = {R.id.retouch, R.id.draw_draw, R.id.inpaint};
        for (int i = 0; i < tools.length; i++) {
            // Read before each tool, since the previous tool already changed the centre.
            int shown = editor.bitmap.getPixel(100, 50);
            pick(R.id.draw, tools[i]);
            Fragment tool = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            PaintCanvas canvas = tool instanceof RetouchFragment ? ((RetouchFragment) tool).controller.canvas
                    : tool instanceof DrawFragment ? ((DrawFragment) tool).processor.canvas : ((InpaintFragment) tool).processor.canvas;
            Bitmap before = canvas.getResultBitmap(true);
            // The tool opens on the current picture, not the first one.
            assertEquals(shown, before.getPixel(100, 50));
            assertEquals(Color.WHITE, before.getPixel(20, 20));
            // The stroke crosses the black square at y 50, through its centre at 100,50.
            stroke(canvas, 70, 50, 100, 50, 130, 50);
            activity.findViewById(R.id.done).performClick();
            settle();
            // Done replaces the fragment, so the editor is fetched again.
            editor = (EditorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
            assertEquals(i + 1, model.changeCount);
            assertNotEquals("tool " + i, shown, editor.bitmap.getPixel(100, 50));
        }
    }

    @Test
    public void doneSavesAJpegWithItsMakerNoteAndReusesItWhenNothingChanged() throws Exception {
        // Installed before the activity starts, so its resolver sees this store.
        MediaStoreProvider.install();
        start();
        model.previewBitmap = picture(40, 30, 0xFF102030);
        model.imageUri = Uri.parse("content://media/external/images/media/5");
        open();
        pick(R.id.tune, R.id.negative);
        activity.findViewById(R.id.done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.currentFragment instanceof ShareFragment);
        Uri saved = model.outputUri;
        assertNotNull(saved);
        // Saving clears the change count.
        assertEquals(0, model.changeCount);
        try (InputStream in = activity.getContentResolver().openInputStream(saved)) {
            // The maker note starts with the input Uri, followed by corner numbers.
            assertEquals(model.imageUri + ";0;2500;2500;7500;2500;7500;7500;2500;7500;",
                    new ExifInterface(in).getAttribute(ExifInterface.TAG_MAKER_NOTE));
        }
        try (InputStream in = activity.getContentResolver().openInputStream(saved)) {
            Bitmap jpeg = BitmapFactory.decodeStream(in);
            assertEquals(40, jpeg.getWidth());
            // JPEG is lossy, so red may be up to 3 away from 0xEF, the negative of 0x10.
            assertEquals(0xEF, Color.red(jpeg.getPixel(20, 15)), 3);
        }

        back();
        assertTrue(activity.currentFragment instanceof EditorFragment);
        // Nothing changed since the save, so the saved Uri is reused and the store keeps one row.
        activity.findViewById(R.id.done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.currentFragment instanceof ShareFragment);
        assertEquals(saved, model.outputUri);
        try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void colorizeAsksForTheModelNoFetchesNothingYesDownloadsAndColours() throws Exception {
        start();
        model.previewBitmap = picture(30, 20, Color.GRAY);
        open();
        File dir = activity.getExternalFilesDir(null);
        pick(R.id.effect, R.id.colorize);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.askdownload_colorize), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        // No on the dialog downloads nothing; the files dir stays empty.
        assertEquals(0, dir.list().length);

        byte[] config = "name: \"served\"\n".getBytes("UTF-8");
        byte[] weights = new byte[5000];
        new Random(1).nextBytes(weights);
        // A one-element array lets the handler read a flag the test changes later.
        boolean[] serveWeights = {false};
        // Port 0 lets the system pick a free port, read back below for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".prototxt") ? config : path.endsWith(".caffemodel") && serveWeights[0] ? weights : null;
            // A length of -1 tells HttpServer there is no body, so a withheld file is a bare 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putString("model_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
            // a partial download from before
            Files.write(new File(dir, "colorization_release_v2.caffemodel").toPath(), new byte[]{1, 2, 3});
            pick(R.id.effect, R.id.colorize);
            // Counted after the pick, so only what the dialog's answer does is measured.
            int changes = model.changeCount;
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
            // the weights are not served: no callback, no file left half written
            assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
            assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(dir, "colorization_release_v2.caffemodel").toPath()));
            // Exactly two entries: the failed download leaves no extra partial file beside them.
            assertEquals(2, dir.list().length);
            assertEquals(changes, model.changeCount);

            serveWeights[0] = true;
            pick(R.id.effect, R.id.colorize);
            changes = model.changeCount;
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
            assertArrayEquals(config, Files.readAllBytes(new File(dir, "colorization_deploy_v2.prototxt").toPath()));
            // The 3-byte leftover is replaced by the full served weights.
            assertArrayEquals(weights, Files.readAllBytes(new File(dir, "colorization_release_v2.caffemodel").toPath()));
            assertEquals(2, dir.list().length);
            // the callback coloured a copy and drew it into the shown picture
            assertEquals(changes + 1, model.changeCount);
        } finally {
            server.stop(0);
        }
    }
}
