/*
 * Opens the crop screen on a 40x30 picture written to a temporary PNG, with the model's pending
 * flag and points set as each test needs. It then works the screen's controls: menu ticks, corner
 * and side drags, reselect, rotation, aspect presets and custom ratio, done, and leaving. Corners
 * in the croper view are in units of 1/10000 of the picture, clockwise from top left, with the
 * side points after them; the red page covers 2500..7500 across and 2000..7000 down. Depending on
 * the test, the screen's background steps run inline, are queued or are left to the default, while
 * their results wait on the main looper.
 */
package app.crop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.lifecycle.ViewModelProvider;

import app.camera.CameraModel;
import app.editor.EditorFragment;
import app.gallery.actions.GalleryFragment;

import com.calroren.mycamera3.MainActivity;
import com.calroren.mycamera3.R;
import com.calroren.mycamera3.ui.croper.CroperView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The crop screen through its controls, on a 40x30 picture: blue, a red page in it, one green dot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropFragmentTest {

    MainActivity activity;
    CameraModel model;
    CropFragment crop;
    CroperView view;
    /**
     * Copied into the model by open; set to true before open to have the page searched for.
     */
    boolean pending;

    void open(Point... points) throws Exception {
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        // The red page covers x 10..29 and y 6..20.
        for (int x = 10; x < 30; x++) for (int y = 6; y < 21; y++) picture.setPixel(x, y, Color.RED);
        // One green pixel marks the picture's orientation, so a rotation can be checked by where
        // it lands.
        picture.setPixel(3, 2, Color.GREEN);
        File file = File.createTempFile("IMG_", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        model = new ViewModelProvider(activity).get(CameraModel.class);
        // as the camera's pick button leaves it (a new photo, pending, has its page found)
        model.setImageUri(Uri.fromFile(file));
        model.pending = pending;
        // With no points given the model has no selection: null, not an empty array.
        model.points = points.length > 0 ? points : null;
        // showCropFragment reads the Uri, the pending flag and the points from the model.
        activity.showCropFragment();
        idle();
        crop = (CropFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        view = crop.m_croper;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Clicks the item at position in the aspect button's popup. */
    void aspect(int position) {
        click(R.id.aspect);
        // The popup is the last window added to the window manager; its list is found and the item
        // clicked as if tapped.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        find(windows.get(windows.size() - 1)).performItemClick(null, position, 0);
        idle();
    }

    ListView find(View v) {
        // Depth-first search through view groups for the first ListView; returns null if there is
        // none.
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Drags corner or side point i of the view by dx, dy screen pixels. */
    void drag(int i, float dx, float dy) {
        // Grid units to bitmap pixels, so 2500 across is 10 px and 7500 down is 22.5 px; the image
        // matrix then maps them to the view coordinates where the touch lands.
        float[] p = {view.corners[i].x * 40 / 10000f, view.corners[i].y * 30 / 10000f};
        view.getImageMatrix().mapPoints(p);
        // Down on the point, one move by dx, dy, and up there, 10 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, p[0] + dx, p[1] + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, p[0] + dx, p[1] + dy, 0));
    }

    int[] corners() {
        // Flattens the corners to x0, y0 ... x3, y3 for array comparison.
        int[] c = new int[8];
        for (int i = 0; i < 4; i++) {
            c[2 * i] = view.corners[i].x;
            c[2 * i + 1] = view.corners[i].y;
        }
        return c;
    }

    void assertTicks(boolean rect) {
        // Rebuilds the options menu so that the checked state of both items reflects the view's
        // mode.
        activity.invalidateOptionsMenu();
        idle();
        assertEquals(rect, view.getRectMode());
        assertEquals(rect, crop.m_menu.findItem(R.id.rect_sel).isChecked());
        assertEquals(!rect, crop.m_menu.findItem(R.id.free_sel).isChecked());
    }

    @Test
    public void opensThePictureAsARectangleAndTheTickFollowsRectangleAndFree() throws Exception {
        open();
        assertEquals(40, view.getBitmap().getWidth());
        assertEquals(Color.GREEN, view.getBitmap().getPixel(3, 2));
        // With no points the selection is the middle half of the picture, clockwise from top left.
        assertArrayEquals(new int[]{2500, 2500, 7500, 2500, 7500, 7500, 2500, 7500}, corners());
        assertTicks(true);
        shadowOf(activity).clickMenuItem(R.id.free_sel);
        assertTicks(false);
        shadowOf(activity).clickMenuItem(R.id.rect_sel);
        assertTicks(true);
    }

    @Test
    public void dragsACornerKeepingTheChosenRatioAndASideInFreeMode() throws Exception {
        open();
        aspect(1); // 1:1
        drag(2, 10, 40);
        int[] c = corners();
        // The rectangle stays axis-aligned: equal top y's, equal right x's, equal bottom y's and
        // equal left x's.
        assertEquals(c[1], c[3]);
        assertEquals(c[2], c[4]);
        assertEquals(c[5], c[7]);
        assertEquals(c[0], c[6]);
        // a square in pixels: the grid spans 40 px across and 30 down
        assertEquals((c[2] - c[0]) * 40, (c[7] - c[1]) * 30, 40);
        // The 40 px downward drag pulled the bottom close to the picture's lower edge.
        assertTrue(c[5] > 9000);
        // The moved corner is written through to the model's points.
        assertEquals(view.corners[2], model.points[2]);

        shadowOf(activity).clickMenuItem(R.id.free_sel);
        // Point 5 is the midpoint of the right side; in free mode it moves both right corners by
        // the same amount and leaves the left ones.
        drag(5, 36, 0); // the right side
        int[] d = corners();
        assertEquals(c[0], d[0]);
        assertEquals(c[6], d[6]);
        assertEquals(d[2] - c[2], d[4] - c[4]);
        // The top right y is unchanged within 1 unit of rounding.
        assertEquals(c[3], d[3], 1);
        assertTrue(d[2] > c[2] + 1000);

        // book mode with the side points hidden: a touch on the right side takes no point and no lens
        view.setBookMode(true);
        view.showMiddleHandles = false;
        drag(5, 36, 0);
        // No corner moved.
        assertArrayEquals(d, corners());
    }

    @Test
    public void reselectTakesTheWholePictureThenFindsThePageAgain() throws Exception {
        // The page search runs inline, so opening with pending finds the page at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        pending = true;
        open();
        int[] page = corners();
        // The page's bottom right y: row 21 of 30 is 7000, within 400.
        assertEquals(7000, page[5], 400);
        click(R.id.reselect);
        // The first reselect takes the whole picture.
        assertArrayEquals(new int[]{0, 0, 10000, 0, 10000, 10000, 0, 10000}, corners());
        click(R.id.reselect);
        // The second reselect gives back the page found before.
        assertArrayEquals(page, corners());
    }

    @Test
    public void rotatingLeftAndRightTwiceEachGivesBackThePictureAngleAndCorners() throws Exception {
        Point[] start = {new Point(1000, 2000), new Point(8000, 1000), new Point(9000, 9000), new Point(2000, 7000)};
        open(new Point(start[0]), new Point(start[1]), new Point(start[2]), new Point(start[3]));
        // A copy, since the shown bitmap is recycled when a rotated one replaces it.
        Bitmap first = view.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        int[] corners = corners();
        // the rotation's background step runs at once; its result waits on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Angles after left, left, right, right: 270, 180, 270, 0.
        int[] angles = {270, 180, 270, 0};
        for (int i = 0; i < 4; i++) {
            Bitmap shown = view.getBitmap();
            activity.findViewById(i < 2 ? R.id.rotate_left : R.id.rotate_right).performClick();
            // a redraw before the rotated bitmap is shown still finds the old one
            view.draw(new Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888)));
            idle();
            // Each rotation recycles the bitmap shown before it.
            assertTrue(shown.isRecycled());
            assertEquals(angles[i], model.angle, 0);
            if (i == 0) {
                // After one left turn the 40x30 picture is 30 wide, and the green pixel at (3,2)
                // moves to (2, 39 - 3) = (2,36).
                assertEquals(30, view.getBitmap().getWidth());
                assertEquals(Color.GREEN, view.getBitmap().getPixel(2, 36));
                // Each point (x, y) becomes (y, 10000 - x) and the list restarts at the new top
                // left, so start[0] (1000,2000) becomes (2000,9000) at index 3.
                assertEquals(new Point(2000, 9000), view.corners[3]);
            }
        }
        assertTrue(first.sameAs(view.getBitmap()));
        assertArrayEquals(corners, corners());
        // After the four turns the model's points are the exact starting values.
        assertArrayEquals(start, model.points);
    }

    @Test
    public void aspectPresetCustomAndEmptyField() throws Exception {
        open();
        aspect(2); // 4:3, a square on the grid of a 40x30 picture
        assertEquals(4, model.aspectNom);
        assertEquals(3, model.aspectDenom);
        // The ratio in grid units is nom * H over denom * W: 4 * 30 / (3 * 40) = 1.
        assertEquals(1f, view.aspectRatio, 1e-6);

        aspect(6); // custom
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The custom dialog opens filled with the current ratio.
        EditText nom = dialog.findViewById(R.id.nom);
        EditText denom = dialog.findViewById(R.id.denom);
        assertEquals("4", nom.getText().toString());
        assertEquals("3", denom.getText().toString());
        nom.setText("5");
        denom.setText("7");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(5, model.aspectNom);
        assertEquals(7, model.aspectDenom);
        // 5 * 30 / (7 * 40) = 150 / 280, about 0.536.
        assertEquals(5f * 30 / (7 * 40), view.aspectRatio, 1e-6);

        aspect(6);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.nom)).setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(5, model.aspectNom);
        assertEquals(7, model.aspectDenom);

        aspect(6); // a number too long for an int keeps the ratio too
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.denom)).setText("10000000000");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(7, model.aspectDenom);

        aspect(0); // from the photo: no ratio
        // -1 marks no fixed ratio, in both the model and the view.
        assertEquals(-1, model.aspectNom);
        assertEquals(-1f, view.aspectRatio, 0);
    }

    @Test
    public void doneOpensTheEditorWithTheWarpedPage() throws Exception {
        // the red page: x 10..30 of 40, y 6..21 of 30
        open(new Point(2500, 2000), new Point(7500, 2000), new Point(7500, 7000), new Point(2500, 7000));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        click(R.id.done);
        // Done clears the model's points.
        assertEquals(null, model.points);
        // The editor gets the page warped from the four points: 20x15 pixels scaled by 128 / 15
        // gives 170.67 across, checked as 170.
        Bitmap page = ((EditorFragment) activity.currentFragment).bitmap;
        // 20x15 raised to a shorter side of 128
        assertEquals(170, page.getWidth());
        assertEquals(128, page.getHeight());
        // The corners and the middle of the warped page are red; none of the blue ground is kept.
        for (int[] p : new int[][]{{10, 10}, {85, 64}, {160, 118}}) {
            assertEquals(Color.RED, page.getPixel(p[0], p[1]));
        }
    }

    @Test
    public void backAndUpLeaveTheCrop() throws Exception {
        List<Runnable> search = new ArrayList<>();
        // The screen's background searches are queued, so the test decides when each one ends.
        ShadowPausedAsyncTask.overrideExecutor(search::add);
        pending = true;
        open();
        // The first search, begun on opening, finishes here.
        search.get(0).run();
        idle();
        click(R.id.reselect); // the whole picture
        click(R.id.reselect); // the page again, still searched for when Up is pressed
        // The action bar shows Up while the crop screen is open.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        // Up returns to the gallery while the second search is still queued.
        assertTrue(activity.currentFragment instanceof GalleryFragment);
        // the page search ends after its screen has gone
        search.get(1).run();
        idle();
        // With the crop screen opened again, Back also returns to the gallery without finishing
        // the activity.
        activity.showCropFragment();
        idle();
        activity.onBackPressed();
        idle();
        assertTrue(activity.currentFragment instanceof GalleryFragment);
        assertFalse(activity.isFinishing());
    }
}
