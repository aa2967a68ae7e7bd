// Stand-in for androidx.recyclerview:recyclerview-selection, which is not served here. It holds
// only the members this app uses.
package androidx.recyclerview.selection;

public abstract class ItemDetailsLookup<K> {

    /**
     * Unlike the library's ItemDetails, no abstract getPosition().
     */
    public abstract static class ItemDetails<K> {
        public abstract K getSelectionKey();
    }
}
