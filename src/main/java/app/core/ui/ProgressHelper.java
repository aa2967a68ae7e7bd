package app.core.ui;

import android.view.View;

import androidx.fragment.app.Fragment;

import app.util.FileUtils;

import com.calroren.mycamera3.R;

/**
 * Shows the activity's progress indicator while a fragment's task runs, and blocks the fragment's
 * views meanwhile.
 */
public class ProgressHelper {
    public static void showProgress(Fragment fragment, boolean busy) {
        // Without an activity nothing changes, not even the views' enabled state.
        if (fragment.getActivity() == null) {
            return;
        }
        fragment.getActivity().findViewById(R.id.progress).setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
        FileUtils.setViewEnabled(fragment.getView(), !busy);
    }
}
