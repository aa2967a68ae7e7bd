// Stand-in for the device's media store (the provider behind MediaStore.AUTHORITY), which
// Robolectric does not have. Its images table lives in SQLite and each picture in a file under
// the Pictures folder; it holds only what the app reads and writes: insert, query, update,
// delete (which removes the file) and openFile for reading and writing. It makes no thumbnails,
// as a device that has made none yet, so a thumbnail query finds no rows.
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MediaStoreProvider extends ContentProvider {

    private static final int IMAGES = 1;
    private static final int IMAGE = 2;
    private static final int THUMBNAILS = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media", IMAGES);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media/#", IMAGE);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/images/thumbnails", THUMBNAILS);
    }

    private SQLiteDatabase db;

    /** Registers a new, empty store with Robolectric under MediaStore.AUTHORITY, as the device has it. */
    public static MediaStoreProvider install() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " mime_type TEXT, datetaken INTEGER, date_added INTEGER, date_modified INTEGER,"
                + " orientation INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, image_id INTEGER,"
                + " kind INTEGER, width INTEGER, height INTEGER)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != IMAGES) {
            throw new IllegalArgumentException("not an images collection: " + uri);
        }
        ContentValues row = new ContentValues(values);
        long now = System.currentTimeMillis() / 1000;
        if (!row.containsKey(MediaStore.Images.Media.DATE_ADDED)) {
            row.put(MediaStore.Images.Media.DATE_ADDED, now);
        }
        if (!row.containsKey(MediaStore.Images.Media.DATE_MODIFIED)) {
            row.put(MediaStore.Images.Media.DATE_MODIFIED, now);
        }
        String name = row.getAsString(MediaStore.Images.Media.DISPLAY_NAME);
        if (name == null) {
            name = "IMG_" + now + ".jpg";
            row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        }
        if (!row.containsKey("_data")) {
            row.put("_data", newFile(name).getAbsolutePath());
        }
        // SQLiteDatabase.insert gives -1 when values name a column this table lacks, such as
        // relative_path or is_pending, so this stub's insert then returns null; the device's store
        // accepts those columns.
        long id = db.insert("images", null, row);
        if (id < 0) {
            return null;
        }
        Uri item = ContentUris.withAppendedId(uri, id);
        notifyChange(uri, item);
        return item;
    }

    /** A file of that name in the Pictures folder, numbered like "a (1).jpg" where the name is taken. */
    private static File newFile(String name) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        int dot = name.lastIndexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        String ext = dot < 0 ? "" : name.substring(dot);
        File file = new File(dir, name);
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + " (" + i + ")" + ext);
        }
        return file;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String table = MATCHER.match(uri) == THUMBNAILS ? "thumbnails" : "images";
        Where where = new Where(uri, selection, args);
        Cursor cursor = db.query(table, projection, where.selection, where.args, null, null, order);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        imagesOnly(uri);
        Where where = new Where(uri, selection, args);
        int count = db.update("images", values, where.selection, where.args);
        if (count > 0) {
            notifyChange(collection(uri), uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        imagesOnly(uri);
        Where where = new Where(uri, selection, args);
        try (Cursor cursor = db.query("images", new String[]{"_data"}, where.selection, where.args, null, null, null)) {
            while (cursor.moveToNext()) {
                if (cursor.getString(0) != null) {
                    new File(cursor.getString(0)).delete();
                }
            }
        }
        int count = db.delete("images", where.selection, where.args);
        if (count > 0) {
            notifyChange(collection(uri), uri);
        }
        return count;
    }

    /**
     * The picture's file, for reading ("r") or writing ("w", "wt", "rw", "wa"). When a writer
     * closes it, the row's date_modified is brought up to date and observers are told, as the
     * device's scan after a write does.
     */
    @Override
    public ParcelFileDescriptor openFile(final Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != IMAGE) {
            throw new FileNotFoundException("not an image: " + uri);
        }
        String path;
        try (Cursor cursor = db.query("images", new String[]{"_data"}, "_id = ?",
                new String[]{uri.getLastPathSegment()}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException("no such image: " + uri);
            }
            path = cursor.getString(0);
        }
        int flags = ParcelFileDescriptor.parseMode(mode);
        if (flags == ParcelFileDescriptor.MODE_READ_ONLY) {
            return ParcelFileDescriptor.open(new File(path), flags);
        }
        try {
            return ParcelFileDescriptor.open(new File(path), flags, new Handler(Looper.getMainLooper()),
                    new ParcelFileDescriptor.OnCloseListener() {
                        @Override
                        public void onClose(IOException e) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
                            update(uri, values, null, null);
                        }
                    });
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        if (MATCHER.match(uri) != IMAGE) {
            return "vnd.android.cursor.dir/image";
        }
        try (Cursor cursor = db.query("images", new String[]{"mime_type"}, "_id = ?",
                new String[]{uri.getLastPathSegment()}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private static void imagesOnly(Uri uri) {
        if (MATCHER.match(uri) != IMAGES && MATCHER.match(uri) != IMAGE) {
            throw new IllegalArgumentException("not images: " + uri);
        }
    }

    private static Uri collection(Uri uri) {
        return MATCHER.match(uri) == IMAGE ? uri.buildUpon().path(uri.getPath().substring(0,
                uri.getPath().lastIndexOf('/'))).build() : uri;
    }

    private void notifyChange(Uri collection, Uri item) {
        getContext().getContentResolver().notifyChange(collection, null);
        if (!item.equals(collection)) {
            getContext().getContentResolver().notifyChange(item, null);
        }
    }

    /** The caller's selection, narrowed to the one row where the Uri names an image. */
    private static class Where {
        final String selection;
        final String[] args;

        Where(Uri uri, String selection, String[] args) {
            int match = MATCHER.match(uri);
            if (match == UriMatcher.NO_MATCH) {
                throw new IllegalArgumentException("unknown Uri: " + uri);
            }
            if (match != IMAGE) {
                this.selection = selection;
                this.args = args;
                return;
            }
            this.selection = selection == null || selection.isEmpty() ? "_id = ?" : "_id = ? AND (" + selection + ")";
            int n = args == null ? 0 : args.length;
            this.args = new String[n + 1];
            this.args[0] = uri.getLastPathSegment();
            for (int i = 0; i < n; i++) {
                this.args[i + 1] = args[i];
            }
        }
    }
}
