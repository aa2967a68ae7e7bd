/*
 * Drives the draw screen through the real app under Robolectric: App starts MainActivity, puts the
 * picture into the activity's CameraModel, shows the editor and opens the draw tool through the
 * editor's Tools popup. The touch helpers turn picture coordinates into view pixels using the
 * canvas's translation and scale, build finger MotionEvents, and idle the main looper after each
 * action so that posted work runs before anything is checked. Each test calls open() first, which
 * fills the app and activity fields that the short wrappers read. Results are read back from the
 * composited result bitmap or from fragment and canvas state.
 */
package app.draw;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.camera.CameraModel;
import app.colorpicker.PaintCanvas;
import app.colorpicker.PenType;
import app.colorpicker.TextItem;
import app.editor.EditorFragment;

import com.calroren.mycamera3.MainActivity;
import com.calroren.mycamera3.R;
import com.calroren.mycamera3.ui.editor.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * The draw screen as a user meets it: opened from the editor's Tools menu on a picture drawn here
 * (white, a black square at 90..110 x 40..60), worked with touches, buttons and menus.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawFragmentTest {
    /** The app with the editor open, for the tests of the screens that its Tools menu opens. */
    public static class App {
        /**
         * Both fields are replaced by recreate(), so callers holding an earlier activity must read
         * them again afterwards.
         */
        public ActivityController<MainActivity> controller;
        public MainActivity activity;

        /** Starts the app, hands the picture to the editor as MainActivity does, opens the tool. */
        public App(Bitmap picture, int tool) {
            // setup() takes the activity through create, start and resume, so its views and menus
            // exist before the picture is handed over.
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            // A ViewModelProvider on the activity returns the activity-scoped model, the same
            // instance that the activity's own code gets from a provider on it.
            new ViewModelProvider(activity).get(CameraModel.class).previewBitmap = picture;
            activity.showResultFragment();
            // Lets the fragment transaction commit, so R.id.draw exists before tools() clicks it.
            idle();
            tools(tool);
        }

        /** The editor's Tools menu. */
        public void tools(int tool) {
            // The draw button shows a popup menu; pick() then taps the requested tool in it.
            click(R.id.draw);
            pick(tool);
        }

        /** Taps the item of the popup menu shown last. */
        public void pick(int id) {
            // The popup just opened by the last click is the latest one that the application
            // shadow recorded.
            PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
            ListView list = find(popup.getContentView(), ListView.class);
            // Every item whose id matches is clicked. If nothing matches, nothing happens and the
            // later assertions fail instead.
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id)
                    list.performItemClick(null, i, 0);
            idle();
        }

        public void click(int id) {
            activity.findViewById(id).performClick();
            idle();
        }

        public void back() {
            // Goes through the activity's back handling, so fragments and confirm dialogs react as
            // they would to the system back key.
            activity.onBackPressed();
            idle();
        }

        /** A rotation as a device makes it: the saved state goes through a Parcel to a new activity. */
        public void recreate() {
            Bundle state = new Bundle();
            // The state is saved after stop and before destroy, which is the order that the
            // lifecycle requires.
            controller.pause().stop().saveInstanceState(state).destroy();
            Parcel parcel = Parcel.obtain();
            // The round trip through a Parcel marshals every saved value, so anything that is not
            // parcelable fails here, as it would in a real process.
            state.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            state = Bundle.CREATOR.createFromParcel(parcel);
            // Without the app's class loader, the app's own Parcelable classes inside the bundle
            // could not be unmarshalled when they are read.
            state.setClassLoader(getClass().getClassLoader());
            // setup(state) passes the bundle as savedInstanceState, so fragments and views restore
            // from it.
            controller = Robolectric.buildActivity(MainActivity.class).setup(state);
            activity = controller.get();
            idle();
        }

        public Fragment screen() {
            return activity.getSupportFragmentManager().findFragmentById(R.id.container);
        }

        public PaintCanvas canvas() {
            // Depth-first search that returns the first PaintCanvas under viewLayout, or null if
            // there is none.
            return find(activity.findViewById(R.id.viewLayout), PaintCanvas.class);
        }

        /** One finger along picture points, sent to the canvas in view pixels; up unless held. */
        public void stroke(boolean hold, float... p) {
            PaintCanvas c = canvas();
            long down = SystemClock.uptimeMillis();
            for (int i = 0; i < p.length; i += 2) {
                // Picture to view pixels: for example, with scale 2 and transX 10, picture x 20
                // becomes 10 + 20 * 2 = 50.
                float x = c.getTransX() + p[i] * c.getScale(), y = c.getTransY() + p[i + 1] * c.getScale();
                // All events share one down time. The first pair is DOWN and the others are MOVE,
                // so a single pair gives DOWN then UP, which is a tap.
                c.dispatchTouchEvent(event(down, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y));
                // With hold set, the finger stays down after the last move, leaving the gesture
                // open for the caller.
                if (i == p.length - 2 && !hold)
                    c.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, x, y));
            }
            idle();
        }

        public int result(int x, int y) {
            // getResultBitmap(true) is indexed in picture pixels, as the tests pass picture
            // coordinates here.
            return canvas().getResultBitmap(true).getPixel(x, y);
        }
    }

    public static void idle() {
        // idleFor advances the looper clock by one second, so tasks posted with a delay up to that
        // time also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static <T extends View> T find(View v, Class<T> type) {
        // The root is checked first, then its children in order, so the first match in pre-order
        // wins.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** A touch event with one pointer per x,y pair. */
    public static MotionEvent event(long down, int action, float... xy) {
        // Each x,y pair becomes one pointer; a trailing odd value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Gives each event a later event time than the one before, so gesture code that measures
        // time between events sees it pass.
        SystemClock.sleep(20);
        // The arguments after the coords are meta state, button state, x and y precision, device
        // id, edge flags, source and flags.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers from the first two points to the last two, in view pixels. */
    public static void pinch(View v, float... xy) {
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, xy[0], xy[1]));
        // The second pointer goes down at index 1, encoded into the action, and the event now
        // carries both pointers.
        v.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, xy[0], xy[1], xy[2], xy[3]));
        for (int s = 1; s <= 4; s++) {
            float[] at = new float[4];
            for (int i = 0; i < 4; i++)
                at[i] = xy[i] + (xy[i + 4] - xy[i]) * s / 4;
            v.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, at));
        }
        // The second finger lifts first, then the first finger lifts at its final point.
        v.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, xy[4], xy[5], xy[6], xy[7]));
        v.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, xy[4], xy[5]));
        idle();
    }

    /** Right-arrow presses on a slider, as a user's key moves it. */
    public static void slide(View panel, int id, int presses) {
        View bar = panel.findViewById(id);
        for (int i = 0; i < presses; i++)
            bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types the text into the text dialog shown and presses OK. */
    public static void type(String text) {
        // Both dialog() calls return the same dialog, the one shown most recently.
        find(dialog().getWindow().getDecorView(), EditText.class).setText(text);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    App app;
    MainActivity activity;

    /** White, with a black square at 90..110 x 40..60. */
    void open() {
        // The loops stop before 110 and 60, so the square covers x 90..109 and y 40..59.
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        for (int x = 90; x < 110; x++)
            for (int y = 40; y < 60; y++)
                picture.setPixel(x, y, Color.BLACK);
        app = new App(picture, R.id.draw_draw);
        activity = app.activity;
    }

    void click(int id) {
        app.click(id);
    }

    void stroke(boolean hold, float... p) {
        app.stroke(hold, p);
    }

    PaintCanvas canvas() {
        return app.canvas();
    }

    DrawFragment draw() {
        return (DrawFragment) app.screen();
    }

    int result(int x, int y) {
        return app.result(x, y);
    }

    @Test
    public void opensAtTheEditorsZoomWithTheLastToolAndHandsItBack() {
        open();
        click(R.id.draw_text);
        // Leaves the draw screen after changing only the tool, to show that the text tool is kept
        // for the next visit.
        app.back();
        TouchImageView view = activity.findViewById(R.id.view);
        // The fingers start 100 pixels apart and end 260 apart, a 2.6-fold spread, which takes the
        // zoom past 2.
        pinch(view, 110, 150, 210, 150, 30, 120, 290, 120);
        float zoom = view.getAbsZoom();
        PointF scroll = view.getAbsScroll();
        assertTrue(zoom > 2f);
        app.tools(R.id.draw_draw);
        assertEquals(zoom, canvas().getAbsZoom(), 0.001f);
        assertEquals(scroll, canvas().getAbsScroll());
        assertEquals(PenType.TEXT, canvas().getPen());
        // The remembered tool is also the processor's selected tool, not just the canvas pen.
        assertEquals(R.id.draw_text, draw().processor.selectedToolId);
        click(R.id.done);
        assertEquals(zoom, ((TouchImageView) activity.findViewById(R.id.view)).getAbsZoom(), 0.001f);
        assertEquals(scroll, ((TouchImageView) activity.findViewById(R.id.view)).getAbsScroll());
    }

    @Test
    public void penDrawsInTheChosenColourSizeAndType() {
        open();
        click(R.id.draw_pen_style);
        View panel = draw().processor.penPopup.getContentView();
        panel.findViewById(R.id.marker).performClick();
        panel.findViewById(R.id.btn4).performClick();
        slide(panel, R.id.brush_size, 3);
        // Three slider steps after choosing the marker give a pen size of 22.
        assertEquals(22, (int) canvas().getSize());
        stroke(false, 20, 50, 180, 50);
        // With size 22 the stroke reaches about 11 pixels from y = 50, so 59 is inside it and 64
        // is outside. x = 5 lies 15 pixels before the stroke's start at 20.
        assertEquals(Color.GREEN, result(30, 50));
        assertEquals(Color.GREEN, result(170, 59));
        // Where the marker crosses the square, the pixel stays black.
        assertEquals(Color.BLACK, result(100, 50));
        assertEquals(Color.WHITE, result(30, 64));
        assertEquals(Color.WHITE, result(5, 50));
    }

    @Test
    public void aWhitePenKeepsItsColourWhenItsTypeIsPickedAgain() {
        open();
        click(R.id.draw_pen_style);
        View panel = draw().processor.penPopup.getContentView();
        panel.findViewById(R.id.btn2).performClick();
        panel.findViewById(R.id.marker).performClick();
        panel.findViewById(R.id.brush).performClick();
        // The stroke runs through the black square, so white at its centre shows that the colour
        // from btn2 outlived two changes of pen type.
        stroke(false, 80, 50, 120, 50);
        assertEquals(Color.WHITE, result(100, 50));
    }

    @Test
    public void textIsPlacedStyledAndEdited() {
        open();
        click(R.id.draw_text);
        // The first click selects the text tool; the second opens its settings popup, which is
        // read next.
        click(R.id.draw_text);
        View panel = draw().processor.textPopup.getContentView();
        panel.findViewById(R.id.btn3).performClick();
        panel.findViewById(R.id.align_right).performClick();
        slide(panel, R.id.brush_size, 1);
        // Back, then reopening the tool, checks that the text settings survive leaving the screen.
        app.back();
        app.tools(R.id.draw_draw);
        // A tap at picture point 150,80 places a text there and shows the text dialog.
        stroke(false, 150, 80);
        type("Hi");
        TextItem text = (TextItem) canvas().items.get(0);
        assertEquals(100, (int) text.size);
        // With right alignment, the text's right edge lands within 2 pixels of the tapped x.
        assertEquals(150, text.bounds.right, 2);
        int red = 0;
        for (int x = 100; x < 150; x++)
            red += result(x, 70) == Color.RED ? 1 : 0;
        assertTrue(red > 0);
        int width = text.bounds.width();
        // After these two taps on the placed text, the dialog that type() fills is showing.
        stroke(false, 140, 70);
        stroke(false, 140, 70);
        type("Hello");
        assertEquals("Hello", text.text);
        assertTrue(text.bounds.width() > width);
    }

    @Test
    public void eraserTakesAStrokeAway() {
        open();
        stroke(false, 20, 20, 60, 20);
        // The default pen leaves a non-white mark.
        assertNotEquals(Color.WHITE, result(40, 20));
        click(R.id.draw_eraser);
        stroke(false, 40, 20);
        // One eraser tap removes the whole stroke item, not only the pixels under the finger.
        assertTrue(canvas().items.isEmpty());
        assertEquals(Color.WHITE, result(40, 20));
    }

    @Test
    public void selectMovesAnItemAndItsMenuDeletesIt() {
        open();
        stroke(false, 20, 20, 60, 20);
        int blue = result(40, 20);
        click(R.id.draw_edit);
        // A tap selects the stroke; the next gesture drags it 60 picture pixels down.
        stroke(false, 40, 20);
        stroke(false, 40, 20, 40, 50, 40, 80);
        assertEquals(Color.WHITE, result(40, 20));
        assertEquals(blue, result(40, 80));
        // A tap on the selected, moved item shows its popup menu, from which delete is picked.
        stroke(false, 40, 80);
        app.pick(R.id.menu_delete);
        assertTrue(canvas().items.isEmpty());
    }

    @Test
    public void twoFingersZoomAndScrollWithoutDrawing() {
        open();
        float zoom = canvas().getAbsZoom();
        // Fingers 100 apart end 200 apart, so the zoom doubles.
        pinch(canvas(), 110, 170, 210, 170, 60, 170, 260, 170);
        assertEquals(zoom * 2, canvas().getAbsZoom(), 0.1f);
        PointF scroll = canvas().getAbsScroll();
        // Same spacing, both fingers 40 view pixels to the right: no zoom change, and the scroll x
        // falls by 40 divided by the zoom.
        pinch(canvas(), 110, 170, 210, 170, 150, 170, 250, 170);
        assertEquals(scroll.x - 40 / canvas().getAbsZoom(), canvas().getAbsScroll().x, 0.5f);
        // Neither pinch leaves a stroke.
        assertTrue(canvas().items.isEmpty());
    }

    @Test
    public void aDoubleTapAndDragZoomsAboutTheTappedPointWithoutDrawing() {
        open();
        PaintCanvas c = canvas();
        float zoom = c.getAbsZoom(), x = c.getTransX() + 60 * c.getScale(), y = c.getTransY() + 50 * c.getScale();
        long down = SystemClock.uptimeMillis();
        c.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, x, y));
        c.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, x, y));
        int items = c.items.size();
        // The second press follows the tap closely enough to count as the second half of a double
        // tap.
        SystemClock.sleep(130);
        down = SystemClock.uptimeMillis();
        c.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, x, y));
        for (int dy = 10; dy <= 120; dy += 10)
            c.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, x, y + dy));
        float grown = c.getAbsZoom();
        assertTrue(grown > zoom * 1.5f);
        // Mapping the first touch point back to picture pixels still gives 60,50, so the zoom kept
        // that point fixed on screen.
        assertEquals(60, (x - c.getTransX()) / c.getScale(), 0.5f);
        assertEquals(50, (y - c.getTransY()) / c.getScale(), 0.5f);
        for (int dy = 110; dy >= 60; dy -= 10)
            c.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, x, y + dy));
        // Dragging back up from +120 to +60 shrinks the zoom again before the finger lifts.
        c.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, x, y + 60));
        idle();
        assertTrue(c.getAbsZoom() < grown);
        assertEquals(items, c.items.size());
        // The drag path below the tap stays white, so no ink was laid.
        assertEquals(Color.WHITE, result(60, 70));
    }

    @Test
    public void magnifierShowsTheSpotUnderTheFingerWhileItIsDown() {
        open();
        Bitmap seen = Bitmap.createBitmap(canvas().getWidth(), canvas().getHeight(), Bitmap.Config.ARGB_8888);
        // For example, on a 480x320 canvas r is 40, and the point read is 430,30 near the top
        // right.
        int r = Math.min(canvas().getWidth(), canvas().getHeight()) / 8;
        int lensX = canvas().getWidth() - r - 10, lensY = r - 10;
        // The finger rests inside the black square; the small move makes the gesture a held move
        // rather than a fresh down.
        stroke(true, 100, 50, 99, 50);
        canvas().draw(new Canvas(seen));
        assertEquals(Color.BLACK, seen.getPixel(lensX, lensY));
        // An UP event ends the held touch; its down time and position do not matter here.
        canvas().dispatchTouchEvent(event(0, MotionEvent.ACTION_UP, 0, 0));
        // Clears the earlier frame, so a white pixel can only come from the new draw.
        seen.eraseColor(Color.WHITE);
        canvas().draw(new Canvas(seen));
        assertEquals(Color.WHITE, seen.getPixel(lensX, lensY));
    }

    @Test
    public void undoAndRedo() {
        open();
        stroke(false, 20, 20, 60, 20);
        int blue = result(40, 20);
        // Undo and redo are options menu items of the activity, not buttons on the screen.
        shadowOf(activity).clickMenuItem(R.id.undo);
        assertEquals(Color.WHITE, result(40, 20));
        shadowOf(activity).clickMenuItem(R.id.redo);
        assertEquals(blue, result(40, 20));
    }

    @Test
    public void doneHandsTheDrawingToTheEditorAndBackAsksFirst() {
        open();
        stroke(false, 20, 20, 60, 20);
        int blue = result(40, 20);
        app.back();
        // The negative button leaves the user on the draw screen with the drawing kept.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(app.screen() instanceof DrawFragment);
        click(R.id.done);
        // The editor's bitmap uses the same coordinates as the picture, so the stroke's pixel is
        // read at the same 40,20.
        assertEquals(blue, ((EditorFragment) app.screen()).bitmap.getPixel(40, 20));
    }

    @Test
    public void itemsHistoryAndBackSurviveARecreation() {
        open();
        stroke(false, 20, 20, 60, 20);
        stroke(false, 20, 80, 60, 80);
        app.recreate();
        // app.recreate() replaced the activity, so shadowOf(activity) below must use the new one.
        activity = app.activity;
        assertEquals(2, canvas().items.size());
        // The up arrow in the action bar is restored along with the items.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(activity).clickMenuItem(R.id.undo);
        // Undo still works after recreation, so the history came through the Parcel too.
        assertEquals(1, canvas().items.size());
        app.back();
        assertTrue(dialog().isShowing());
    }
}
