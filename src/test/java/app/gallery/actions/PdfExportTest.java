/*
 * Checks the gallery's PDF actions on three scans, two of them selected: share hands a chooser an
 * application/pdf stream, and export writes to a document the user picks. The test polls by
 * sleeping briefly and advancing the main looper's clock, because the PDF is built on a background
 * executor. The bytes are read as ISO-8859-1 text so the structure can be checked with plain
 * string searches. The last part holds the PDF task's work back until the activity is destroyed,
 * then runs it.
 */
package app.gallery.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.calroren.mycamera3.MainActivity;
import com.calroren.mycamera3.MainActivityTest;
import com.calroren.mycamera3.R;

import device.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

import app.util.FileUtils;

/** The gallery's PDF share and PDF export of the selected pictures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfExportTest {

    /**
     * The real sleep gives background threads time to run; idleFor then moves the looper clock 20
     * ms forward, so delayed posts run as well.
     */
    void settle() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * ISO-8859-1 maps every byte to exactly one char, so binary stream data cannot break the
     * searches in assertTwoPages.
     */
    String read(MainActivity activity, Uri uri) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            FileUtils.copy(in, bytes);
        }
        return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** A PDF of two A4 pages. */
    void assertTwoPages(String pdf) {
        assertTrue(pdf.startsWith("%PDF-"));
        assertTrue(pdf.trim().endsWith("%%EOF"));
        // Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one is
        // the match count; two pages give three parts. The pattern skips the /Type /Pages tree
        // node.
        assertEquals(2, pdf.split("/Type /Page\\b(?!s)", -1).length - 1);
        // 595×842 points is A4; one MediaBox per page is expected.
        assertEquals(2, pdf.split("/MediaBox \\[0 0 595 842\\]", -1).length - 1);
    }

    @Test
    public void pdfShareAndExportHoldOnePagePerSelectedPicture() throws Exception {
        MediaStoreProvider.install();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        MainActivityTest.addScan(activity, "1700000000000", 0xff2060a0);
        MainActivityTest.addScan(activity, "1700000100000", 0xffa03020);
        MainActivityTest.addScan(activity, "1700000200000", 0xff20a040);
        GalleryFragment gallery = (GalleryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Waits until all three cells are laid out, so indexes 0 and 2 exist.
        for (int i = 0; i < 300 && (gallery.selection == null || gallery.recyclerView.getChildCount() < 3); i++) {
            settle();
        }
        // The long press enters select mode; the taps then select children 0 and 2 and skip 1.
        assertTrue(gallery.recyclerView.getChildAt(0).performLongClick());
        settle();
        gallery.recyclerView.getChildAt(0).performClick();
        settle();
        gallery.recyclerView.getChildAt(2).performClick();
        settle();
        assertEquals(2, gallery.selection.getSelectedUris().size());

        shadowOf(activity).clickMenuItem(R.id.share_pdf);
        Intent chooser = null;
        // The chooser appears only after the PDF is built, so the next started activity is polled
        // until it is non-null.
        for (int i = 0; i < 300 && chooser == null; i++) {
            settle();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        assertTwoPages(read(activity, (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));

        shadowOf(activity).clickMenuItem(R.id.save_pdf);
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The picked document is a plain file in the cache dir, reached through its file Uri.
        File target = new File(activity.getCacheDir(), "Images.pdf");
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        // The file can be non-empty before writing ends, so one more settle follows before it is
        // read.
        for (int i = 0; i < 300 && target.length() == 0; i++) {
            settle();
        }
        settle();
        assertTwoPages(read(activity, Uri.fromFile(target)));

        // Back leaves the app while a PDF is being made: the finished task does not crash.
        ArrayList<Runnable> work = new ArrayList<>();
        // Background work from AsyncTask is queued in the list instead of running, so it can be
        // finished after the activity is gone.
        ShadowPausedAsyncTask.overrideExecutor(work::add);
        shadowOf(activity).clickMenuItem(R.id.share_pdf);
        activity.onBackPressed();
        controller.pause().stop().destroy();
        // Runs the PDF work held back from the share, then delivers its result on the main looper
        // to the destroyed activity.
        work.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
