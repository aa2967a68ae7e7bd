/*
 * Drives the gallery screen of MainActivity end to end under Robolectric, with MediaStoreProvider
 * installed before each test so pictures inserted through the content resolver reach the grid.
 * Each test seeds rows with add, launches with start, then acts only through the grid's cells and
 * the fragment's menu. Loading, thumbnails and menu tasks finish on other threads, so the helpers
 * alternate short sleeps with idling the main looper in bounded loops. A stuck load then fails on
 * the next assertion rather than hanging. The export test registers Folder under the authority
 * "folder" to receive documents created in a picked tree.
 */
package app.gallery.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;

import app.camera.CameraModel;
import app.camera.preview.CameraFragment;
import app.crop.CropFragment;
import app.editor.EditorFragment;

import com.calroren.mycamera3.MainActivity;
import com.calroren.mycamera3.R;

import device.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.ZipInputStream;

/**
 * The gallery as a user meets it, over the media store stand-in: what it lists, its selection and
 * the actions on it, what a tap opens, and its way into the camera.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryFragmentTest {

    /** The folder a user picks for an export: new documents are files in dir. */
    public static class Folder extends ContentProvider {
        /**
         * Backs every document Uri this provider hands out; static so the test can set it before
         * Robolectric constructs the provider instance.
         */
        static File dir;

        /**
         * Answers DocumentsContract's create-document call with a document Uri whose id is the
         * requested display name, ignoring the parent, so creating "Scan_1.jpg" later opens
         * dir/Scan_1.jpg.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUri("folder",
                    extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)));
            return out;
        }

        /**
         * Maps the document id to a file in dir, opened with the parsed mode such as "w"; the
         * checked exception from open is wrapped because this override declares none.
         */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                return ParcelFileDescriptor.open(new File(dir, DocumentsContract.getDocumentId(uri)),
                        ParcelFileDescriptor.parseMode(mode));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Required abstract members of ContentProvider, kept inert: they answer true, null or 0.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        public String getType(Uri u) { return null; }
    }

    /**
     * Used by the helpers to seed and read pictures; it reaches the same registered providers the
     * app's activity does.
     */
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    MainActivity activity;
    /**
     * Set by start; a test must read it again after navigating back, because the gallery shown
     * then is a new fragment instance.
     */
    GalleryFragment gallery;

    @Before
    public void setUp() throws Exception {
        // Registers the media store provider for this test's fresh application before any picture
        // is added or the activity starts.
        MediaStoreProvider.install();
        // FileProvider keeps the storage roots it first saw; each test has new ones.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is opened by reflection and read with a null
        // receiver.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Adds a picture as an app does: a new row, its bytes written through the resolver. */
    Uri add(String name, long modified, int color) throws Exception {
        // The row is inserted first, so the resolver has a Uri to write the JPEG bytes to.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Each picture is a 40×30 fill of its own colour, so the tests can tell pictures apart by
        // comparing bytes.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        idle();
        // The modified time is set last, through update, once the bytes are written and queued
        // work has run; the tests' orderings rely on these values, e.g. 200 listing before 100.
        values.put(MediaStore.Images.Media.DATE_MODIFIED, modified);
        resolver.update(uri, values, null, null);
        return uri;
    }

    /**
     * Closes the given stream itself, so callers can pass a freshly opened one inline.
     */
    static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    byte[] bytes(Uri uri) throws Exception {
        return read(resolver.openInputStream(uri));
    }

    /**
     * Runs every task due now on the main looper without advancing its clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app on the gallery and waits until its grid shows count pictures, laid out. */
    void start(int count) throws Exception {
        // setup takes the activity through create, start and resume; the gallery is expected to be
        // the first fragment shown.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        gallery = (GalleryFragment) activity.currentFragment;
        settle(count);
    }

    void settle(int count) throws Exception {
        // Polls for at most 300 rounds of 10 ms, about three seconds, until the adapter exists and
        // holds exactly count items; the assertion below then reports the count actually reached.
        for (int i = 0; i < 300 && (gallery.selection == null || gallery.selection.getItemCount() != count); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(count, gallery.selection.getItemCount());
    }

    /** The grid's cell at position, laid out as last bound. */
    View cell(int position) {
        idle();
        // Measuring and laying out at a fixed 480×800 makes the RecyclerView bind its children;
        // with the grid unscrolled, child index 0 is the first item, so an index equals an adapter
        // position.
        gallery.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        gallery.recyclerView.layout(0, 0, 480, 800);
        return gallery.recyclerView.getChildAt(position);
    }

    /** Picks the item of the gallery's menu, as from the action bar, and waits for its task. */
    void menu(int id) throws Exception {
        idle();
        // Runs the item as if tapped, and tasks then waits for any work it started.
        gallery.menu.performIdentifierAction(id, 0);
        tasks();
    }

    /** Waits while a task shows the progress indicator. */
    void tasks() throws Exception {
        idle();
        // Waits up to 1000 rounds of 10 ms, about ten seconds; if the indicator is not visible
        // after the first idle, it returns at once.
        for (int i = 0; i < 1000 && activity.findViewById(R.id.progress).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    boolean offered(int id) {
        idle();
        // Idles first, so posted work has run before the item's visibility is read.
        return gallery.menu.findItem(id).isVisible();
    }

    /** Long press, then a tap on each picture given. */
    void select(int... positions) {
        // The long press on cell 0 only enters select mode and selects nothing, as the selection
        // test shows; each tap then toggles one position, so select(0, 1) selects both.
        assertTrue(cell(0).performLongClick());
        for (int position : positions) {
            cell(position).performClick();
        }
    }

    /** The picker's answer to the last export: the document or folder Uri. */
    void answer(String action, Uri target) throws Exception {
        // Consumes the next request the activity started for a result, so each call pairs with the
        // one export just started; RESULT_OK with target as data stands for the user's pick.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, new Intent().setData(target));
        tasks();
    }

    /** The streams of the chooser started last. */
    ArrayList<Uri> shared() {
        // Consumes the next started activity, a chooser wrapping the real send intent in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // ACTION_SEND carries one stream, and SEND_MULTIPLE a list; both come back as a list.
        if (Intent.ACTION_SEND.equals(send.getAction())) {
            ArrayList<Uri> one = new ArrayList<>();
            one.add(send.getParcelableExtra(Intent.EXTRA_STREAM));
            return one;
        }
        return send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    /** The zip's entries' bytes, in order. */
    static ArrayList<byte[]> unzip(InputStream in) throws Exception {
        ArrayList<byte[]> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            while (zip.getNextEntry() != null) {
                // readAllBytes on a ZipInputStream reads only the current entry, up to its end.
                entries.add(zip.readAllBytes());
            }
        }
        return entries;
    }

    @Test
    public void scansAreTheEditorsNamesNewestFirstWithThumbnailsOriginalsAreAll() throws Exception {
        // Six rows: two named Scan_ plus digits and .jpg, and four that differ in case, extension
        // or prefix; only the two are expected in the scans view, 200 before 100.
        Uri older = add("Scan_1700000000000.jpg", 100, 0xff0000ff);
        Uri photo = add("IMG_1700000200000.jpg", 300, 0xff00ff00);
        Uri newer = add("Scan_1700000100000.jpg", 200, 0xffff0000);
        add("SCANX.jpg", 50, 0xff000000);
        add("scan.png", 50, 0xff000000);
        add("Scanner_receipt.jpg", 50, 0xff000000);
        start(2);
        assertEquals(newer, gallery.selection.items.get(0).uri);
        assertEquals(older, gallery.selection.items.get(1).uri);
        // Thumbnails decode asynchronously, so cell 1's image is polled until it has a drawable.
        ImageView thumbnail = cell(1).findViewById(R.id.image);
        for (int i = 0; i < 300 && thumbnail.getDrawable() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertNotNull(thumbnail.getDrawable());

        // The originals view lists all six rows; IMG_ has the highest modified time, 300, so it
        // comes first, and the menu item shows as checked.
        menu(R.id.view_originals);
        settle(6);
        assertEquals(photo, gallery.selection.items.get(0).uri);
        assertTrue(gallery.menu.findItem(R.id.view_originals).isChecked());
        menu(R.id.view_scans);
        settle(2);
    }

    @Test
    public void actionsOnTheSelectionAreOfferedOnlyWhilePicturesAreSelected() throws Exception {
        add("Scan_1.jpg", 100, 0xff0000ff);
        add("Scan_2.jpg", 200, 0xff00ff00);
        start(2);
        // Camera is offered outside select mode and hidden inside it.
        assertTrue(offered(R.id.camera));
        select();
        assertTrue(gallery.selectMode);
        assertFalse(offered(R.id.camera));
        assertFalse(offered(R.id.gallery_share) || offered(R.id.gallery_export) || offered(R.id.gallery_delete));
        // Selecting a picture brings the share, export and delete actions.
        cell(1).performClick();
        assertTrue(offered(R.id.gallery_share) && offered(R.id.gallery_export) && offered(R.id.gallery_delete));
        // Tapping the only selected picture again empties the selection, which ends select mode
        // and brings camera back.
        cell(1).performClick();
        assertFalse(gallery.selectMode);
        assertTrue(offered(R.id.camera));
        assertFalse(offered(R.id.gallery_share));
    }

    @Test
    public void deleteAsksNoKeepsYesRemovesRowsAndFiles() throws Exception {
        Uri kept = add("Scan_1.jpg", 100, 0xff0000ff);
        Uri gone = add("Scan_2.jpg", 200, 0xff00ff00);
        File file;
        // The _data column gives the file behind the row, so the test can check the deletion on
        // disk, not just in the list.
        try (Cursor c = resolver.query(gone, new String[]{"_data"}, null, null, null)) {
            c.moveToFirst();
            file = new File(c.getString(0));
        }
        start(2);
        select(0);
        // The first dialog is answered with its negative button, after which the file must still
        // exist.
        menu(R.id.gallery_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(file.exists());
        menu(R.id.gallery_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the positive answer the list reloads to the one remaining picture.
        settle(1);
        assertFalse(file.exists());
        assertEquals(kept, gallery.selection.items.get(0).uri);
        // A query of the whole collection confirms the row is gone too, not just hidden from the
        // grid.
        try (Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void shareSendsTheSelectedPicturesAsJpgsAndAsZip() throws Exception {
        Uri a = add("Scan_1.jpg", 100, 0xff0000ff);
        Uri b = add("Scan_2.jpg", 200, 0xff00ff00);
        start(2);
        // Positions follow newest first, so 0 is b (modified 200) and 1 is a; the shares are
        // therefore expected in the order b, a.
        select(0, 1);
        // A picture added to the list after the grid was laid out, not bound since: not selected.
        idle();
        gallery.selection.items.add(new MediaStoreData(99, Uri.parse("content://media/external/images/media/99"),
                "image/jpeg", 0, 0, 0, MediaStoreData.MediaType.IMAGE));
        // The expected count of two checks that row 99 is not shared.
        menu(R.id.share_jpg);
        ArrayList<Uri> jpgs = shared();
        assertEquals(2, jpgs.size());
        assertArrayEquals(bytes(b), bytes(jpgs.get(0)));
        assertArrayEquals(bytes(a), bytes(jpgs.get(1)));

        // The zip arrives as a single stream, with its entries in the same order as the JPEGs.
        menu(R.id.share_zip);
        ArrayList<byte[]> entries = unzip(resolver.openInputStream(shared().get(0)));
        assertEquals(2, entries.size());
        assertArrayEquals(bytes(b), entries.get(0));
        assertArrayEquals(bytes(a), entries.get(1));
    }

    @Test
    public void exportWritesTheSelectedPicturesToADocumentAFolderAndAZip() throws Exception {
        Uri a = add("Scan_1.jpg", 100, 0xff0000ff);
        Uri b = add("Scan_2.jpg", 200, 0xff00ff00);
        // The bytes are read now, because the move at the end removes these pictures.
        byte[] bytesA = bytes(a);
        byte[] bytesB = bytes(b);
        Folder.dir = Files.createTempDirectory("folder").toFile();
        Robolectric.setupContentProvider(Folder.class, "folder");
        // The root document id is not used: Folder places every created document directly in dir.
        Uri tree = DocumentsContract.buildTreeDocumentUri("folder", "root");
        start(2);

        // Position 1 is a, the older picture, so the single document must hold bytesA.
        select(1);
        menu(R.id.gallery_export);
        assertTrue(offered(R.id.save_jpg));
        // With one picture selected, the export offers a single JPEG but not many.
        assertFalse(offered(R.id.save_jpg_mult));
        File document = File.createTempFile("picked", ".jpg");
        menu(R.id.save_jpg);
        answer(Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(document));
        assertArrayEquals(bytesA, read(new FileInputStream(document)));

        // Adds b, so two are selected and the zip holds b, then a.
        cell(0).performClick();
        menu(R.id.save_zip);
        File zip = File.createTempFile("picked", ".zip");
        answer(Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(zip));
        menu(R.id.gallery_export);
        // With two pictures selected, the export offers JPEGs into a folder.
        assertTrue(offered(R.id.save_jpg_mult));
        ArrayList<byte[]> entries = unzip(new FileInputStream(zip));
        assertArrayEquals(bytesB, entries.get(0));
        assertArrayEquals(bytesA, entries.get(1));

        // Each picture becomes a document named after its display name in the picked tree, so the
        // files land as Folder.dir/Scan_1.jpg and Scan_2.jpg.
        menu(R.id.save_jpg_mult);
        answer(Intent.ACTION_OPEN_DOCUMENT_TREE, tree);
        assertArrayEquals(bytesA, read(new FileInputStream(new File(Folder.dir, "Scan_1.jpg"))));
        assertArrayEquals(bytesB, read(new FileInputStream(new File(Folder.dir, "Scan_2.jpg"))));
        // Copying to a folder leaves the gallery unchanged.
        assertEquals(2, gallery.selection.getItemCount());

        // Scan_1.jpg is removed first, so its reappearance shows the move wrote it.
        new File(Folder.dir, "Scan_1.jpg").delete();
        menu(R.id.move_jpg);
        answer(Intent.ACTION_OPEN_DOCUMENT_TREE, tree);
        assertArrayEquals(bytesA, read(new FileInputStream(new File(Folder.dir, "Scan_1.jpg"))));
        // After the move, the gallery is expected to be empty.
        settle(0);
    }

    @Test
    public void tapOpensAScanInTheEditorAndAnOriginalInTheCrop() throws Exception {
        Uri scan = add("Scan_1.jpg", 100, 0xff0000ff);
        Uri photo = add("IMG_2.jpg", 300, 0xff00ff00);
        start(1);
        // Scoped to the activity, so this is the same model instance the gallery and editor use.
        CameraModel model = new ViewModelProvider(activity).get(CameraModel.class);
        cell(0).performClick();
        idle();
        assertTrue(activity.currentFragment instanceof EditorFragment);
        assertEquals(scan, model.imageUri);
        // A scan opens directly in the editor on its own Uri, with no crop pending.
        assertFalse(model.pending);

        activity.onBackPressed();
        idle();
        // Back creates a new gallery fragment, so the field is read again.
        gallery = (GalleryFragment) activity.currentFragment;
        menu(R.id.view_originals);
        settle(2);
        // Set beforehand so the next assertion can show that opening an original clears it.
        model.outputUri = scan;
        cell(0).performClick();
        idle();
        assertTrue(activity.currentFragment instanceof CropFragment);
        assertEquals(photo, model.imageUri);
        assertEquals(null, model.outputUri);
        // An original goes to the crop with pending set and outputUri null.
        assertTrue(model.pending);

        // A scan tapped after leaving that crop with Back is shown as it is, not cut by its corners.
        tasks();
        activity.onBackPressed();
        idle();
        gallery = (GalleryFragment) activity.currentFragment;
        menu(R.id.view_scans);
        settle(1);
        cell(0).performClick();
        // Waits for the editor's load task before its bitmap is read.
        tasks();
        EditorFragment editor = (EditorFragment) activity.currentFragment;
        // The editor's bitmap must equal the full decoded scan.
        assertTrue(editor.bitmap.sameAs(BitmapFactory.decodeStream(resolver.openInputStream(scan))));
    }

    @Test
    public void cameraItemOpensTheCameraAndBackReturnsToTheGallery() throws Exception {
        // An empty gallery is enough, since only the menu is used.
        start(0);
        menu(R.id.camera);
        assertTrue(activity.currentFragment instanceof CameraFragment);
        activity.onBackPressed();
        idle();
        assertTrue(activity.currentFragment instanceof GalleryFragment);
        // Back from the camera returns to the gallery instead of finishing the activity.
        assertFalse(activity.isFinishing());
    }
}
