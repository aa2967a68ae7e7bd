/*
 * Orders MediaStoreData items by dateModified: newest first, except that sortOrder 0 gives oldest
 * first.
 */
package app.gallery.actions;

import java.util.Comparator;

public final class DateModifiedComparator implements Comparator {

    public final int sortOrder;

    public DateModifiedComparator(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public int compare(Object o1, Object o2) {
        Long t1 = ((MediaStoreData) o1).dateModified;
        Long t2 = ((MediaStoreData) o2).dateModified;
        // With t1=100 and t2=200, res is 1, so o2, the newer item, sorts first; sortOrder 0 flips
        // the sign.
        int res = t2.compareTo(t1);
        return sortOrder == 0 ? -res : res;
    }
}
