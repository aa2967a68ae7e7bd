package app.util;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.preference.PreferenceManager;

import com.calroren.mycamera3.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's static helpers for files, Uris, bitmaps kept across recreation and small view tasks.
 */
public class FileUtils {

    /**
     * Returns its argument, so a check can wrap a value in place.
     */
    public static <T> T checkNotNull(T object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
        return object;
    }

    /**
     * A coordinate on a 0..grid scale (the crop corners' 0..10000) as a pixel of an axis size
     * pixels long, kept within lo..hi.
     */
    public static int gridToPixel(int value, int size, int grid, int lo, int hi) {
        // Int arithmetic truncates, and value * size must fit in an int. With value 5000, size
        // 1080 and grid 10000 the result is 540, kept within lo..hi.
        return Math.min(Math.max(lo, value * size / grid), hi);
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * A new file path in the cache's Temp folder, which MainActivity clears of day-old files. The
     * name holds System.nanoTime(), so paths made in the same millisecond differ.
     */
    public static String createFilePath(Context context, String prefix, String extension) {
        return new File(getTempDir(context), prefix + "_" + System.nanoTime() + extension).getAbsolutePath();
    }

    public static File getTempDir(Context context) {
        File dir = new File(context.getExternalCacheDir(), "Temp");
        dir.mkdirs();
        return dir;
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        // Neither stream is closed here; the caller owns both.
        int len;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
    }

    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * The display name of a content Uri, or the last path segment where the provider has none.
     */
    public static String getFileName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // Any failure, a missing row or a null name falls through to the path segment.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (Exception ignored) {
        }
        return uri.getLastPathSegment();
    }

    /**
     * A copy of the image at uri in the Temp folder under the given name, shared through the
     * FileProvider.
     */
    public static Uri createShareUri(Context context, Uri uri, String name) throws Exception {
        // A later share under the same name overwrites this file.
        File file = new File(getTempDir(context), name + ".jpg");
        ContentResolver resolver = context.getContentResolver();
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        return getUriForFile(context, file);
    }

    /**
     * Keeps a bitmap across recreation: written to a file in the cache, whose path goes in the
     * bundle.
     */
    public static void saveBitmap(Context context, Bundle out, String key, Bitmap bitmap) {
        if (bitmap == null) {
            // A null bitmap stores no key, so restoreBitmap returns null for it.
            return;
        }
        String path = createFilePath(context, key, ".png");
        try (OutputStream stream = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            // Stored only when compress did not throw; a failed write leaves the key out.
            out.putString(key, path);
        } catch (Exception ignored) {
        }
    }

    public static Bitmap restoreBitmap(Context context, Bundle in, String key) {
        String path = in.getString(key);
        if (path == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // copy with true returns a mutable ARGB_8888 bitmap.
        return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * The gallery's sort order setting: 0 oldest first, otherwise (the default) newest first.
     */
    public static int getSortOrder(Context context) {
        // The default is 1, newest first.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sort_order", 1);
    }

    /**
     * The question asked before a screen with unsaved changes is left.
     */
    public static String getExitMessage(Context context) {
        return context.getString(R.string.exit_message);
    }

    /**
     * The maker note that the editor's Done writes into a saved picture, "source uri;pending flag;
     * corners" separated by semicolons, or null where the picture at outputUri holds none.
     */
    public static String getEditUris(Context context, Uri outputUri) {
        try (InputStream in = context.getContentResolver().openInputStream(outputUri)) {
            // Any failure to open or parse the picture gives null, the same as a picture without
            // the tag.
            return new ExifInterface(in).getAttribute(ExifInterface.TAG_MAKER_NOTE);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the picture at outputUri, maker note included, into the document at editUri, so that
     * a later edit can start from that document.
     */
    public static void setEditUri(Context context, Uri outputUri, Uri editUri) {
        ContentResolver resolver = context.getContentResolver();
        try (InputStream in = resolver.openInputStream(outputUri); OutputStream out = resolver.openOutputStream(editUri)) {
            copy(in, out);
        } catch (Exception e) {
            // A failed copy leaves editUri as far as it was written and only shows a toast.
            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A dialog with the image's name, size in pixels and file size.
     */
    public static void showInfo(Context context, Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Stays 0 where the descriptor cannot be opened.
        long length = 0;
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(uri, "r")) {
            BitmapFactory.decodeStream(in, null, options);
            length = fd.getLength();
        } catch (Exception ignored) {
        }
        new AlertDialog.Builder(context)
                .setTitle(getFileName(context, uri))
                .setMessage(context.getString(R.string.image_info, options.outWidth, options.outHeight, length / 1024))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * A new JPEG entry in the media store's images, named after the given time: the editor's scans
     * start with Scan_, the camera's shots with IMG_.
     */
    public static Uri newImageUri(Context context, String prefix, String time) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, prefix + time + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // time must be a decimal long; any other text throws NumberFormatException here.
        values.put(MediaStore.Images.Media.DATE_TAKEN, Long.parseLong(time));
        // insert may return null; saveToGallery checks for that.
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Tells the media store and its observers, such as the gallery, that the image at uri changed.
     */
    public static void notifyMediaStore(Context context, ContentResolver resolver, Uri uri) {
        resolver.notifyChange(uri, null);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }

    /**
     * Forces a file just written to the storage device, so a saved shot outlasts a crash or power
     * loss.
     */
    public static void scanFile(String path) throws IOException {
        // Append mode opens the file without truncating it, so sync flushes the data already
        // there.
        try (FileOutputStream stream = new FileOutputStream(path, true)) {
            stream.getFD().sync();
        }
    }

    /**
     * Copies a jpeg into a new media store image named after the given time, and returns its Uri,
     * or null where it could not be saved.
     */
    public static Uri saveToGallery(Context context, File file, String name) {
        Uri uri = newImageUri(context, "IMG_", name);
        if (uri == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(file); OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            copy(in, out);
        } catch (IOException e) {
            // The entry made above is removed, so a failed copy leaves no empty image behind.
            context.getContentResolver().delete(uri, null, null);
            return null;
        }
        return uri;
    }

    public static void setTooltip(View view, CharSequence text) {
        TooltipCompat.setTooltipText(view, text);
    }

    /**
     * The text with the drawable shown in place of its %s marker.
     */
    public static SpannableString getIconText(Context context, String text, int drawableId) {
        SpannableString result = new SpannableString(text);
        // Only the first %s is replaced, two characters long; the text must contain one.
        int start = text.indexOf("%s");
        result.setSpan(new ImageSpan(context, drawableId, ImageSpan.ALIGN_BOTTOM), start, start + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    public interface TextInputListener {
        void onTextEntered(String text);
    }

    /**
     * Asks for a text in a dialog that starts with the given text (none for null); OK hands the
     * entered text to the listener.
     */
    public static void showTextInput(Context context, String text, final TextInputListener listener) {
        final EditText editText = new EditText(context);
        editText.setText(text);
        new AlertDialog.Builder(context)
                .setView(editText)
                .setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        listener.onTextEntered(editText.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public static void setViewEnabled(View view, boolean enabled) {
        // A null view is ignored.
        if (view == null) {
            return;
        }
        view.setEnabled(enabled);
        // Children are set recursively, so a whole group is enabled or disabled.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setViewEnabled(group.getChildAt(i), enabled);
            }
        }
    }
}
