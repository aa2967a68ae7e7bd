package app.gallery.actions;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.util.Collections;
import java.util.List;

import shared.util.io.helpers.FileUtils;

public class MediaStoreLoader extends AsyncTaskLoader<List<MediaStoreData>> {

    public boolean observing = false;
    /**
     * One observer instance is registered for both the image and video URIs.
     */
    public final Loader<List<MediaStoreData>>.ForceLoadContentObserver observer = new ForceLoadContentObserver();
    // The Loader's custom ContentObserver

    public String selection;
    public static final String orientationColumn;
    public static final String[] projection;
    public List<MediaStoreData> items;

    /**
     * Data is passed on only while f_3 is false and d is true; otherwise it is dropped.
     */
    @Override
    public void a(@Nullable List<MediaStoreData> data) {
        if (!this.f_3 && this.d) {
            super.a(data);
        }
    }

    /**
     * The observing flag makes this safe to call repeatedly: the observer is unregistered at most
     * once.
     */
    @Override
    public void c() {
        if (observing) {
            observing = false;
            c_4.getContentResolver().unregisterContentObserver(observer);
        }
    }

    /**
     * Clears the cached list so the next g reloads, then stops observing.
     */
    @Override
    public void f() {
        d();
        this.items = null;
        if (observing) {
            observing = false;
            c_4.getContentResolver().unregisterContentObserver(observer);
        }
    }

    /**
     * Any cached list is delivered first. A reload follows only if content changed or nothing is
     * cached.
     */
    @Override
    public void g() {
        if (this.items != null && !this.f_3 && this.d) {
            super.a(items);
        }
        // The change flag is cleared, but its old value is OR'd into h so the change is not lost.
        boolean oldContentChanged = this.g;
        this.g = false;
        this.h |= oldContentChanged;

        if (oldContentChanged || this.items == null) {
            e();
        }
        // Registration happens once; c and f reset observing so a later g registers again.
        if (!observing) {
            final ContentResolver contentResolver = c_4.getContentResolver();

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
    public void h() {
        d();
    }

    public MediaStoreLoader(@NonNull Context context, String selection) {
        super(context);
        this.selection = selection;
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
