package app.camera;

import androidx.fragment.app.Fragment;

/**
 * The base of the app's screens.
 */
public class BaseCameraFragment extends Fragment {
}
