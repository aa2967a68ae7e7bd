/*
 * Reacts to a choice in the crop screen's aspect popup by writing aspectNom and aspectDenom into
 * the fragment's CameraModel and then calling applyAspect. Preset items carry their ratio in their
 * title, and "from photo" stores the -1 marker. "Custom" opens a dialog whose OK button hands the
 * typed values to AspectDialogListener, which writes the model and calls applyAspect once more.
 */
package app.crop;

import android.app.AlertDialog;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.PopupMenu;

import com.calroren.mycamera3.R;

public
class AspectMenuListener implements PopupMenu.OnMenuItemClickListener {
     public final CropFragment fragment;
           public AspectMenuListener(CropFragment fragment) {
                this.fragment = fragment;
           }
     @Override public boolean onMenuItemClick(final MenuItem menuItem) {
                switch(menuItem.getItemId()) {
                // The -1 aspectNom marks "from photo". The aspectDenom of 1 is only a placeholder.
                case R.id.from_photo:
                    fragment.m_settings.aspectNom = -1;
                    fragment.m_settings.aspectDenom = 1;
                    break;
                case R.id.custom:
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                        View view = fragment.getActivity().getLayoutInflater().inflate(R.layout.custom_aspect, null);
                        final EditText numeratorInput   = view.findViewById(R.id.nom);
                        final EditText denominatorInput = view.findViewById(R.id.denom);
                        Pair<Integer, Integer> aspect = fragment.m_settings.getAspect();
                        String denominatorText;
                        // The -1 marker is no ratio that can be shown, so both fields start at 1.
                        if (aspect.first == -1) {
                            denominatorText = "1";
                            numeratorInput.setText(denominatorText);
                        }
                        else {
                            numeratorInput.setText(Integer.toString(aspect.first));
                            denominatorText = Integer.toString(aspect.second);
                        }
                        denominatorInput.setText(denominatorText);
                        builder.setView(view);
                        builder.setPositiveButton(android.R.string.ok, new AspectDialogListener(fragment, numeratorInput, denominatorInput));
                        builder.show();
                    }
                    break;
                default:
                    {
                        // Every item other than the two above needs a title of the form "W:H" with
                        // two integers, so "16:9" gives 16 and 9; any other title makes parsing
                        // throw.
                        String[] parts = menuItem.getTitle().toString().split(":");
                        int width = Integer.parseInt(parts[0]);
                        int height = Integer.parseInt(parts[1]);
                        fragment.m_settings.aspectNom = width;
                        fragment.m_settings.aspectDenom = height;
                    }
                }
                // This also runs for the custom item before the dialog is answered, so at that
                // point the unchanged ratio is simply applied again.
                fragment.applyAspect();
                return false;
           }
}
