package app.colorpicker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.preference.PreferenceManager;

import com.calroren.mycamera3.R;

/**
 * The inpaint screen's controller: its canvas draws with the mask pen only, and
 * R.id.inpaint_settings opens the mask's settings with the "precise" choice that InpaintTask reads.
 */
public class InpaintProcessor extends PaintToolController {
	/**
	 * The key as stored in the default preferences; changing its text drops choices already saved.
	 */
	public static final String PRECISE = "inpaint_precize";

	public void init(Activity activity, boolean singleMode) {
		setActivity(activity, singleMode);
	}

	/**
	 * The mask pen is chosen now and again when the canvas gets its size, in place of the
	 * retouch screen's stored tool.
	 */
	@Override
	public void setupCanvas(RelativeLayout container, Bitmap buffer, UndoRedoHistory.UndoStateListener undoListener) {
		super.setupCanvas(container, buffer, undoListener);
		selectMaskTool();
		canvas.setupCallback = new CanvasSetupCallback() {
			@Override
			public void configure(PaintSettings pSettings) {
				// Runs when the canvas first gets its size; the magnifier scale comes from
				// brushSettings.
				pSettings.setZoomerScale(brushSettings.zoomerScale);
				selectMaskTool();
			}
		};
	}

	@Override
	public boolean onToolSelected(int id) {
		if (id != R.id.inpaint_settings)
			return super.onToolSelected(id);
		showRetouchSettings("mask");
		// Where no popup is open, the click is still taken as handled.
		if (penPopup != null) {
			CheckBox precise = penPopup.getContentView().findViewById(R.id.precise);
			precise.setVisibility(View.VISIBLE);
			// Starts from the saved choice, false where none; each change is saved at once.
			precise.setChecked(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(PRECISE, false));
			precise.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(PRECISE, checked).apply();
				}
			});
		}
		return true;
	}
}
