package app.gallery.actions;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util.FileUtils;

public class MediaStoreLoader extends AsyncTaskLoader<List<MediaStoreData>> {

    public boolean observing = false;
    /**
     * One observer instance is registered for both the image and video URIs.
     */
    public final Loader<List<MediaStoreData>>.ForceLoadContentObserver observer = new ForceLoadContentObserver();
    // The Loader's custom ContentObserver

    public String selection;
    public String[] selectionArgs;
    public static final String orientationColumn;
    public static final String[] projection;
    public List<MediaStoreData> items;

    /**
     * Data is passed on only while the loader is started and not reset; otherwise it is dropped.
     */
    @Override
    public void deliverResult(@Nullable List<MediaStoreData> data) {
        if (!isReset() && isStarted()) {
            super.deliverResult(data);
        }
    }

    /**
     * The observing flag makes this safe to call repeatedly: the observer is unregistered at most
     * once.
     */
    @Override
    public void onAbandon() {
        if (observing) {
            observing = false;
            getContext().getContentResolver().unregisterContentObserver(observer);
        }
    }

    /**
     * Clears the cached list so the next onStartLoading reloads, then stops observing.
     */
    @Override
    public void onReset() {
        cancelLoad();
        this.items = null;
        if (observing) {
            observing = false;
            getContext().getContentResolver().unregisterContentObserver(observer);
        }
    }

    /**
     * Any cached list is delivered first. A reload follows only if content changed or nothing is
     * cached.
     */
    @Override
    public void onStartLoading() {
        if (this.items != null && !isReset() && isStarted()) {
            super.deliverResult(items);
        }
        // The change flag is cleared, but the loader keeps processing the change so it is not lost.
        if (takeContentChanged() || this.items == null) {
            forceLoad();
        }
        // Registration happens once; onAbandon and onReset reset observing so a later
        // onStartLoading registers again.
        if (!observing) {
            final ContentResolver contentResolver = getContext().getContentResolver();

            contentResolver.registerContentObserver(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    false, observer);
            contentResolver.registerContentObserver(
                    android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    false, observer);
            observing = true;
        }
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
    }

    public MediaStoreLoader(@NonNull Context context, String selection, String... selectionArgs) {
        super(context);
        this.selection = selection;
        this.selectionArgs = selectionArgs;
    }

    /**
     * Queries the media store's images matching the selection, sorted by the gallery's sort order,
     * and keeps the list for the next start.
     */
    @Override
    public List<MediaStoreData> loadInBackground() {
        List<MediaStoreData> data = new ArrayList<>();
        Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, selection, selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                data.add(new MediaStoreData(id, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id),
                        cursor.getString(3), cursor.getLong(1), cursor.getLong(2), cursor.getInt(4),
                        MediaStoreData.MediaType.IMAGE));
            }
            cursor.close();
        }
        sortByDateModified(getContext(), data);
        items = data;
        return data;
    }

    /**
     * Sorts the given list in place. Collections.sort is stable, so items with equal dates keep
     * their order.
     */
    public static void sortByDateModified(Context context, List<MediaStoreData> items) {
        int sortOrder = FileUtils.getSortOrder(context);
        Collections.sort(items, new DateModifiedComparator(sortOrder));
    }

    static {
        // Before Android Q this is the literal 0 aliased as orientation, so a query using it still
        // yields an orientation column.
        orientationColumn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Images.Media.ORIENTATION : "0 AS orientation";
        projection = new String[]{
                MediaStore.Files.FileColumns._ID,
                MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.ORIENTATION};
    }
}
