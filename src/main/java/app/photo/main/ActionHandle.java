package app.photo.main;

import androidx.fragment.app.Fragment;

/**
 * The host of the app's screens (MainActivity): told when another fragment takes the container.
 */
public interface ActionHandle {
    /**
     * Called with the fragment that now holds the container.
     */
    void onFragmentChanged(Fragment fragment);
}
