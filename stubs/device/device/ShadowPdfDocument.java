// Stand-in for the device's PDF backend behind android.graphics.pdf.PdfDocument, which
// Robolectric lacks ("document is closed!"): each page's canvas draws into a bitmap of the page's
// size, one point a pixel, and writeTo writes a valid PDF with one page per finished page, each
// at its page's size and showing that bitmap (white paper under it) as a Flate-compressed RGB
// image. Registered as a shadow in src/test/resources/robolectric.properties. Only the members
// the app calls.
package device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

/**
 * Unlike the platform class, which records each page's drawing as vector commands in native code,
 * this stub keeps every finished page's bitmap in two index-paired lists and builds the whole file
 * in memory before it copies any byte to the stream.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    @RealObject
    private PdfDocument real;

    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    private final List<Bitmap> pictures = new ArrayList<>();
    private PdfDocument.Page current;
    private Bitmap currentPicture;
    private boolean closed;

    private void throwIfClosed() {
        if (closed) {
            throw new IllegalStateException("document is closed!");
        }
    }

    private void throwIfCurrentPageNotFinished() {
        if (current != null) {
            throw new IllegalStateException("Current page not finished!");
        }
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        throwIfClosed();
        throwIfCurrentPageNotFinished();
        if (info == null) {
            throw new IllegalArgumentException("page cannot be null");
        }
        currentPicture = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(currentPicture);
        Rect content = info.getContentRect();
        canvas.clipRect(content);
        canvas.translate(content.left, content.top);
        current = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
        return current;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        throwIfClosed();
        if (page == null) {
            throw new IllegalArgumentException("page cannot be null");
        }
        if (page != current) {
            throw new IllegalStateException("invalid page");
        }
        pages.add(page.getInfo());
        pictures.add(currentPicture);
        current = null;
        currentPicture = null;
        ReflectionHelpers.callInstanceMethod(page, "finish");
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        // The platform returns an unmodifiable view of its page list, but this stub returns a
        // modifiable copy: edits to it raise no error and do not reach the document.
        return new ArrayList<>(pages);
    }

    @Implementation
    protected void close() {
        throwIfCurrentPageNotFinished();
        if (!closed) {
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(real, "mCloseGuard"), "close");
        }
        closed = true;
        pictures.clear();
    }

    /** Objects: 1 catalog, 2 page tree, then for page i: 3+3i page, 4+3i contents, 5+3i image. */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        // The platform throws IllegalArgumentException at once when out is null, but this stub has
        // no such check, so it builds the whole file first and then fails with a
        // NullPointerException at the final copy.
        throwIfClosed();
        throwIfCurrentPageNotFinished();
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        ascii(pdf, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(i == 0 ? "" : " ").append(3 + 3 * i).append(" 0 R");
        }
        offsets.add(pdf.size());
        ascii(pdf, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        offsets.add(pdf.size());
        ascii(pdf, "2 0 obj\n<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>\nendobj\n");
        for (int i = 0; i < pages.size(); i++) {
            int w = pages.get(i).getPageWidth();
            int h = pages.get(i).getPageHeight();
            int page = 3 + 3 * i;
            offsets.add(pdf.size());
            ascii(pdf, page + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "]"
                    + " /Resources << /XObject << /Im0 " + (page + 2) + " 0 R >> >> /Contents " + (page + 1)
                    + " 0 R >>\nendobj\n");
            byte[] content = ("q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q\n").getBytes(StandardCharsets.US_ASCII);
            offsets.add(pdf.size());
            stream(pdf, page + 1, "", content);
            Bitmap picture = pictures.get(i);
            offsets.add(pdf.size());
            stream(pdf, page + 2, " /Type /XObject /Subtype /Image /Width " + picture.getWidth() + " /Height "
                    + picture.getHeight() + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode",
                    rgbOnWhite(picture));
        }
        int xref = pdf.size();
        ascii(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            ascii(pdf, String.format("%010d 00000 n \n", offset));
        }
        ascii(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    /** The page's pixels over white paper, deflated, three bytes a pixel, top row first. */
    private static byte[] rgbOnWhite(Bitmap picture) throws IOException {
        int w = picture.getWidth();
        int h = picture.getHeight();
        int[] row = new int[w];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(bytes)) {
            byte[] rgb = new byte[w * 3];
            for (int y = 0; y < h; y++) {
                picture.getPixels(row, 0, w, 0, y, w, 1);
                for (int x = 0; x < w; x++) {
                    int a = row[x] >>> 24;
                    for (int c = 0; c < 3; c++) {
                        int v = (row[x] >> (16 - 8 * c)) & 0xff;
                        rgb[x * 3 + c] = (byte) ((v * a + 255 * (255 - a) + 127) / 255);
                    }
                }
                deflate.write(rgb);
            }
        }
        return bytes.toByteArray();
    }

    private static void stream(ByteArrayOutputStream pdf, int object, String dictionary, byte[] data) throws IOException {
        ascii(pdf, object + " 0 obj\n<<" + dictionary + " /Length " + data.length + " >>\nstream\n");
        pdf.write(data);
        ascii(pdf, "\nendstream\nendobj\n");
    }

    private static void ascii(ByteArrayOutputStream pdf, String text) throws IOException {
        pdf.write(text.getBytes(StandardCharsets.ISO_8859_1));
    }
}
