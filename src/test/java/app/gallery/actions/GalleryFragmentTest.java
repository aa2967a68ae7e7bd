package app.gallery.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.lifecycle.ViewModelProvider;

import app.camera.CameraModel;
import app.camera.preview.CameraFragment;
import app.crop.CropFragment;
import app.editor.EditorFragment;

import com.calroren.mycamera3.MainActivity;
import com.calroren.mycamera3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * The gallery as a user meets it, over a small media store of its own: what it lists, what a tap
 * opens, and its way into the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryFragmentTest {

    /** The media store's images table in an in-memory database; files are served from _data. */
    public static class MediaProvider extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, datetaken INTEGER, date_modified INTEGER,"
                    + " mime_type TEXT, orientation INTEGER, _display_name TEXT, _data TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getPath().contains("thumbnails")) {
                return new MatrixCursor(projection);
            }
            return db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try (Cursor c = db.query("images", new String[]{"_data"}, "_id = ?",
                    new String[]{uri.getLastPathSegment()}, null, null, null)) {
                c.moveToFirst();
                return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }
    }

    MediaProvider media;

    @Before
    public void setUp() {
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    Uri addImage(String name, long modified, int color) throws Exception {
        File file = File.createTempFile(name, ".png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put("_display_name", name);
        values.put("datetaken", modified * 1000);
        values.put("date_modified", modified);
        values.put("mime_type", "image/png");
        values.put("orientation", 0);
        values.put("_data", file.getAbsolutePath());
        return media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    GalleryFragment gallery(MainActivity activity) {
        return (GalleryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Waits for the loader's background query, then lays the grid out. */
    void settle(GalleryFragment gallery, int count) throws InterruptedException {
        for (int i = 0; i < 200 && (gallery.selection == null || gallery.selection.getItemCount() != count); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        layout(gallery.recyclerView);
    }

    void layout(RecyclerView grid) {
        shadowOf(Looper.getMainLooper()).idle();
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
    }

    @Test
    public void listsScansNewestFirstAndOpensATappedScanInTheEditor() throws Exception {
        Uri older = addImage("Scan_1.jpg", 100, 0xff0000ff);
        addImage("IMG_2.jpg", 300, 0xff00ff00);
        Uri newer = addImage("Scan_3.jpg", 200, 0xffff0000);
        MainActivity activity = start();
        GalleryFragment gallery = gallery(activity);
        settle(gallery, 2);

        ImageSelection grid = gallery.selection;
        assertEquals(2, grid.getItemCount());
        assertEquals(newer, grid.items.get(0).uri);
        assertEquals(older, grid.items.get(1).uri);
        ImageView thumbnail = gallery.recyclerView.getChildAt(1).findViewById(R.id.image);
        for (int i = 0; i < 200 && thumbnail.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(thumbnail.getDrawable());

        gallery.recyclerView.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.currentFragment instanceof EditorFragment);
        CameraModel model = new ViewModelProvider(activity).get(CameraModel.class);
        assertEquals(older, model.imageUri);
        assertFalse(model.pending);
    }

    @Test
    public void originalsListEveryImageAndATapPicksItForTheCrop() throws Exception {
        addImage("Scan_1.jpg", 100, 0xff0000ff);
        Uri photo = addImage("IMG_2.jpg", 300, 0xff00ff00);
        MainActivity activity = start();
        GalleryFragment gallery = gallery(activity);
        shadowOf(activity).clickMenuItem(R.id.view_originals);
        settle(gallery, 2);
        assertEquals(2, gallery.selection.getItemCount());

        // a long press selects nothing yet: it only starts the selection mode
        assertTrue(gallery.recyclerView.getChildAt(0).performLongClick());
        assertTrue(gallery.selectMode);
        layout(gallery.recyclerView);
        gallery.recyclerView.getChildAt(0).performClick();
        assertEquals(1, gallery.selection.getSelectedUris().size());
        layout(gallery.recyclerView);
        gallery.recyclerView.getChildAt(0).performClick();
        assertFalse(gallery.selectMode);
        layout(gallery.recyclerView);

        CameraModel model = new ViewModelProvider(activity).get(CameraModel.class);
        model.outputUri = Uri.parse("content://media/external/images/media/99");
        gallery.selection.onClick(gallery.recyclerView.getChildAt(0));
        assertEquals(photo, model.imageUri);
        assertEquals(null, model.outputUri);
        assertTrue(model.pending);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CropFragment);
    }

    @Test
    public void cameraItemOpensTheCameraAndBackReturnsToTheGallery() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.camera);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CameraFragment);

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.currentFragment instanceof GalleryFragment);
        assertFalse(activity.isFinishing());
    }
}
