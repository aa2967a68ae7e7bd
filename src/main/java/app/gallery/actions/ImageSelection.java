/*
 * Adapter that shows media-store thumbnails in a RecyclerView and tracks which rows are selected
 * in a map keyed by row id. A long click turns on selection mode; clicks then toggle items, and
 * deselecting the last selected item turns the mode off again. Outside selection mode, a click
 * loads the tapped image into the fragment's camera model and opens either the crop or the result
 * screen. The listener is cast to GalleryFragment whenever it is used. Binding draws padding and
 * the check mark from selectionMode and selectedItems, so each change is followed by
 * notifyDataSetChanged.
 */
package app.gallery.actions;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.RecyclerView;

import app.camera.CameraModel;
import app.util.FileUtils;

import com.calroren.mycamera3.MainActivity;
import com.calroren.mycamera3.R;

import com.bumptech.glide.signature.MediaStoreSignature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageSelection
        extends RecyclerView.Adapter<ImageSelection.ItemViewHolder>
        implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Declares no methods; the code casts any non-null listener to GalleryFragment.
     */
    public interface SelectionListener {
    }

    public final ImageRequestBuilder<Drawable> thumbnailRequest;
    public final List<MediaStoreData> items;
    /**
     * Keyed by MediaStoreData row id, true meaning selected; every item given to the constructor
     * starts as false, and later items are added lazily during binding or in getSelectedUris.
     */
    public HashMap<Long, Boolean> selectedItems;
    /**
     * While this is null, onCreateViewHolder registers a PreDrawSizeListener on every newly
     * created view.
     */
    public int[] itemSizes;

    public boolean selectionMode = false;
    public RecyclerView recyclerView;
    public SelectionListener listener = null;

    public ImageSelection(Context context, List<MediaStoreData> items, ImageRequestManager glide, RecyclerView recyclerView) {
        this.items = items;
        this.recyclerView = recyclerView;
        selectedItems = new HashMap<>();
        for (MediaStoreData item : this.items) {
            selectedItems.put(item.rowId, false);
        }
        // Shared base thumbnail request; onBindViewHolder clones it for each item so the per-item
        // signature is set on a copy.
        thumbnailRequest = (ImageRequestBuilder<Drawable>) glide
                .as(Drawable.class)
                .fitCenter();

        // Stable ids come from getItemId, which returns the row id, letting RecyclerView match
        // existing views to items across full rebinds.
        setHasStableIds(true);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        FileUtils.checkNotNull(wm, "Argument must not be null");
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.recycler_item, parent, false);
        // Once itemSizes is set, new views are created without the size listener.
        if (this.itemSizes == null) {
            view.getViewTreeObserver().addOnPreDrawListener(
                    new PreDrawSizeListener(this, view));
        }
        view.setLongClickable(true);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);

        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        final MediaStoreData item = items.get(position);
        // The holder's key records position and row id; getSelectionKey exposes the row id.
        holder.key.position = position;
        holder.key.id = item.rowId;
        if (selectedItems != null) {
            // The bottom padding stays 5 dp in both modes; only the left, top and right padding
            // change, from 5 dp to 15 dp in selection mode.
            float paddingBottom = FileUtils.dpToPx(holder.itemView.getContext(), 5);
            int padding;
            if (!selectionMode) {
                holder.checkMark.setVisibility(View.INVISIBLE);
                padding = (int) FileUtils.dpToPx(holder.itemView.getContext(), 5);
                holder.image.setPadding(
                        padding,
                        padding,
                        padding,
                        (int) paddingBottom);
            } else {
                holder.checkMark.setVisibility(View.VISIBLE);
                padding = (int) FileUtils.dpToPx(holder.itemView.getContext(), 15);
                // Rows added after construction have no entry yet; they default to false here,
                // because unboxing a null Boolean below would throw a NullPointerException.
                if (selectedItems.get(item.rowId) == null) {
                    selectedItems.put(item.rowId, false);
                }
                holder.checkMark.setImageResource(selectedItems.get(item.rowId)
                        ? R.drawable.gallery_check_on
                        : R.drawable.gallery_check_off);
                holder.image.setPadding(padding, padding, padding, (int) paddingBottom);
            }
        }

        // Mime type, modification date and orientation form the cache key, so an edited file at
        // the same URI gets a fresh thumbnail instead of a cached one.
        final MediaStoreSignature key = new MediaStoreSignature(item.mimeType, item.dateModified, item.orientation);
        ImageRequestBuilder<Drawable> request = thumbnailRequest
                .clone()
                .signature(key);
        request.load(item.uri);
        request.into(holder.image);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).rowId;
    }

    @Override
    public void onClick(View v) {
        // Returns a negative value (NO_POSITION) when the view no longer maps to an adapter
        // position, for example during a pending layout.
        int itemPosition = recyclerView.getChildAdapterPosition(
                v);
        if (itemPosition < 0) { // invalid view
            return;
        }
        MediaStoreData item = items.get(itemPosition);
        if (selectionMode) {
            selectedItems.put(item.rowId, !selectedItems.get(item.rowId));
            // Clearing the last selected item ends selection mode; e.g. with one item selected,
            // clicking it leaves every entry false and the mode switches off.
            if (!hasSelection()) {
                selectionMode = false;
                if (listener != null) {
                    ((GalleryFragment) listener).setSelectMode(false);
                }
            }
            // A full rebind is needed because the mode and the check marks affect every visible
            // item, not only the clicked one.
            notifyDataSetChanged();
        } else {
            if (listener != null) {
                Uri uri = items.get(itemPosition).uri;
                GalleryFragment fragment = (GalleryFragment) listener;
                CameraModel model = fragment.cameraModel;
                // The pending result is cleared before either path. In pick mode the image is
                // loaded and flagged as picked; otherwise it is loaded too, which drops an earlier
                // picture's crop, and the flag is cleared.
                model.outputUri = null;
                if (fragment.pickMode) {
                    model.setImageUri(uri);
                    fragment.cameraModel.pending = true;
                    ((MainActivity) fragment.getActivity()).showCropFragment();
                } else {
                    model.setImageUri(uri);
                    model.pending = false;
                    ((MainActivity) fragment.getActivity()).showResultFragment();
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Only the first long click enters selection mode; in selection mode false is returned,
        // leaving the long press unconsumed, so on release the view can still receive it as an
        // ordinary click, which toggles the item.
        if (!selectionMode) {
            selectionMode = true;
            notifyDataSetChanged();
            if (listener != null) {
                ((GalleryFragment) listener).setSelectMode(true);
            }
            return true;
        }
        return false;
    }

    /**
     * Scans every entry and stops at the first true one; an empty map gives false.
     */
    public boolean hasSelection() {
        for (Boolean sel : selectedItems.values()) {
            if (sel) {
                return true;
            }
        }
        return false;
    }

    /**
     * Result follows the adapter's item order, not the order of selection: with items A, B, C and
     * C then A selected, the list is [A, C].
     */
    public ArrayList<Uri> getSelectedUris() {
        ArrayList<Uri> uris = new ArrayList<>();
        for (MediaStoreData item : items) {
            // An item added after construction and not bound in selection mode since is unselected.
            selectedItems.putIfAbsent(item.rowId, false);
            if (selectedItems.get(item.rowId)) {
                uris.add(item.uri);
            }
        }
        return uris;
    }

    /**
     * Looks up the image and check-mark views once per holder so binding does not search the
     * layout again.
     */
    public static final class ItemViewHolder extends RecyclerView.ViewHolder {
        public final ImageView checkMark;
        public final ImageView image;
        public ItemKey key;

        public ItemViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            checkMark = view.findViewById(R.id.check_mark);
            key = new ItemKey();
        }
    }

    /**
     * Item details for the recyclerview-selection library; the selection key is the row id, boxed
     * as a Long.
     */
    public static class ItemKey extends ItemDetailsLookup.ItemDetails {
        public int position;
        public long id;

        public ItemKey() {
        }

        @Override
        public Object getSelectionKey() {
            return id;
        }
    }
}
