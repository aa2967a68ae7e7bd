package app.gallery.actions;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Deletes every selected gallery item from the adapter list and from its content provider.
 */
public class DeleteSelectedListener implements DialogInterface.OnClickListener {
    public final GalleryFragment fragment;

    public DeleteSelectedListener(GalleryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ImageSelection adapter = fragment.selection;
        Context context = fragment.getContext();
        // Collect the selected items first, then drop them from the list and delete their content
        ArrayList<MediaStoreData> selectedItems = new ArrayList<>();
        for (MediaStoreData item : adapter.items) {
            // An item added after the adapter was made may have no entry yet: it is unselected.
            adapter.selectedItems.putIfAbsent(item.rowId, false);
            if (adapter.selectedItems.get(item.rowId).booleanValue()) {
                selectedItems.add(item);
            }
        }
        ContentResolver resolver = context.getContentResolver();
        // Selected items are gathered first because removing from adapter.items while iterating it
        // would throw a concurrent modification error.
        for (MediaStoreData item : selectedItems) {
            int size = adapter.items.size();
            for (int i = 0; i < size; i++) {
                if (adapter.items.get(i).rowId == item.rowId) {
                    adapter.items.remove(i);
                    break;
                }
            }
            adapter.selectedItems.remove(Long.valueOf(item.rowId));
            // The content is deleted one item at a time after its list entry is gone, so an
            // exception here leaves earlier items already removed.
            resolver.delete(item.uri, null, null);
        }
        // One change notification after the whole batch, rather than one per item.
        adapter.notifyDataSetChanged();
    }
}
