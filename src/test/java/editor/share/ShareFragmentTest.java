/*
 * Sets up the state the editor's Done leaves: a fresh media store holding a source photo and a
 * scan, an activity whose model carries the scan Uri, bitmap, zoom and scroll, and the share
 * screen. Each test then presses one button and checks the dialog, the started intent, the screen
 * shown, the store rows or the model fields that result. The helpers write pictures into the
 * store, read them back and run the main looper after each click.
 */
package editor.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.ViewModelProvider;

import app.camera.CameraModel;
import app.crop.CropFragment;
import app.gallery.actions.GalleryFragment;
import app.util.FileUtils;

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
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/**
 * The share screen as the editor's Done leaves it: a saved scan whose maker note records its
 * source, handed over with the editor's bitmap and zoom; each job through its button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareFragmentTest {
    Context context = RuntimeEnvironment.getApplication();
    ContentResolver resolver = context.getContentResolver();
    MainActivity activity;
    CameraModel model;
    ShareFragment share;
    Object gallery;
    /**
     * Serves twice: it is compressed into both stored JPEGs and also handed over as the preview,
     * which the first test checks by identity.
     */
    Bitmap bitmap = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
    Uri source;
    Uri picture;

    /** A JPEG of the bitmap in a new media store picture, with the maker note when there is one. */
    Uri store(String prefix, String time, String makerNote) throws Exception {
        // ExifInterface rewrites attributes only in a file it can reopen, so the JPEG goes to a
        // temporary file first and is copied into the store afterwards.
        File file = File.createTempFile("pic", ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        }
        if (makerNote != null) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_MAKER_NOTE, makerNote);
            exif.saveAttributes();
        }
        Uri uri = FileUtils.newImageUri(context, prefix, time);
        try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
            FileUtils.copy(in, out);
        }
        return uri;
    }

    byte[] bytes(Uri uri) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /**
     * Runs the tasks posted to the main looper so that clicks, dialogs and fragment changes have
     * taken effect before anything is asserted.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void open() throws Exception {
        // Each test gets a new, empty store, so row counts start from the two pictures stored
        // below.
        MediaStoreProvider.install();
        // FileProvider keeps the storage roots it first saw; each test has new ones.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Its blue channel, 0xcc, is what the first test reads back from the decoded picture.
        bitmap.eraseColor(0xff3366cc);
        // The plain photo carries no maker note; the scan's maker note starts with this Uri, which
        // the edit test expects to be opened.
        source = store("IMG_", "1700000000000", null);
        picture = store("Scan_", "1700000100000", source + ";1;1000;1000;9000;1000;9000;9000;1000;9000;");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        model = new ViewModelProvider(activity).get(CameraModel.class);
        // Kept so the Done test can show that it gets a new gallery and not this first one.
        gallery = activity.currentFragment;
        model.outputUri = picture;
        model.previewBitmap = bitmap;
        model.curZoom = 1.5f;
        model.curScroll = new PointF(500, 400);
        // Runs while the hand-over fields are set; the cast after idling relies on this call
        // leaving a ShareFragment as the current fragment.
        activity.showPickerFragment();
        idle();
        share = (ShareFragment) activity.currentFragment;
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void opensTheHandedOverPictureAtItsZoomElseTheSavedOne() {
        // Moves the main clock 100 ms on, so work posted with a delay also runs before the view is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertSame(bitmap, ((BitmapDrawable) share.imageView.getDrawable()).getBitmap());
        assertEquals(1.5f, share.imageView.getAbsZoom(), 0);
        assertEquals(new PointF(500, 400), share.imageView.getAbsScroll());
        // The hand-over is used up once: the preview is dropped and zoom goes back to -1.
        assertNull(model.previewBitmap);
        assertEquals(-1, model.curZoom, 0);

        // With nothing handed over now, the second share screen must decode the saved scan. The
        // tolerance of 4 allows for JPEG loss in the blue channel.
        activity.showPickerFragment();
        idle();
        Bitmap saved = ((ShareFragment) activity.currentFragment).bitmap;
        assertEquals(1200, saved.getWidth());
        assertEquals(0xcc, saved.getPixel(600, 400) & 0xff, 4);
    }

    @Test
    public void deleteAsksNoKeepsYesRemovesThePictureAndShowsTheGallery() throws Exception {
        click(R.id.delete);
        // No keeps both the screen and the scan's row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertSame(share, activity.currentFragment);
        assertEquals(1, resolver.query(picture, null, null, null, null).getCount());

        click(R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.currentFragment instanceof GalleryFragment);
        assertEquals(0, resolver.query(picture, null, null, null, null).getCount());
        // After Yes only the source photo is left in the whole images collection.
        assertEquals(1, resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void editOpensTheCropOnTheRecordedSourceWithItsPendingFlag() {
        click(R.id.edit);
        assertTrue(activity.currentFragment instanceof CropFragment);
        // The source comes from the scan's maker note, while outputUri still names the scan.
        assertEquals(source, model.imageUri);
        assertTrue(model.pending);
        assertEquals(picture, model.outputUri);
    }

    @Test
    public void shareOffersACopyThatReadsBackThePicture() throws Exception {
        click(R.id.share);
        // The started activity is a chooser, and the send intent sits in its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must also be in the clip data with the read grant, so the receiving app is
        // allowed to open the content Uri.
        assertEquals(uri, send.getClipData().getItemAt(0).getUri());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Only the bytes are compared: the offered Uri may differ from the scan, but it must read
        // back the same JPEG.
        assertArrayEquals(bytes(picture), bytes(uri));
    }

    @Test
    public void saveAsWritesThePictureIntoTheChosenDocument() throws Exception {
        click(R.id.save);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        // The suggested title is the scan's display name, as built from the prefix and time given
        // to store.
        assertEquals("Scan_1700000100000.jpg", request.getStringExtra(Intent.EXTRA_TITLE));
        File document = File.createTempFile("saved", ".jpg");
        // Answers the document picker with a plain file Uri, so the bytes written can be read
        // straight from the temp file.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        idle();
        try (InputStream in = new FileInputStream(document)) {
            assertArrayEquals(bytes(picture), in.readAllBytes());
        }
    }

    @Test
    public void infoShowsNameSizeAndFileSize() throws Exception {
        click(R.id.info);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Scan_1700000100000.jpg", shadowOf(dialog).getTitle().toString());
        // The size shown is in whole kilobytes, using integer division of the file length by 1024.
        assertEquals(activity.getString(R.string.image_info, 1200, 800, bytes(picture).length / 1024),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void doneClearsTheEditingStateAndOpensANewGallery() {
        click(R.id.done);
        assertTrue(activity.currentFragment instanceof GalleryFragment);
        // It must be a new gallery fragment, and the one now in the container.
        assertNotSame(gallery, activity.currentFragment);
        assertSame(activity.currentFragment, activity.getSupportFragmentManager().findFragmentById(R.id.container));
        assertNull(model.imageUri);
        assertNull(model.outputUri);
        assertNull(model.curScroll);
        assertEquals(-1, model.curZoom, 0);
        assertTrue(model.pending);
        assertFalse(model.canCalculate);
        // Back then finishes the activity rather than returning to the share screen.
        activity.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
    }
}
