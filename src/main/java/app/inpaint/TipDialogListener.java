/*
 * On the tip dialog's OK button, reads the dontshow checkbox from the dialog view and saves its
 * state as the "inpaint_dontshowtip" preference that InpaintFragment checks before showing the
 * tip.
 */
package app.inpaint;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

import androidx.preference.PreferenceManager;

import com.calroren.mycamera3.R;

public class TipDialogListener implements android.content.DialogInterface.OnClickListener
{
  public final InpaintFragment fragment;
  public final View view;
  
  public TipDialogListener(InpaintFragment fragment, View view)
  {
    this.fragment = fragment;
    this.view = view;
  }
  
  @Override
  public void onClick(DialogInterface arg0, int arg1)
  {
    Context context = fragment.getContext();
    CheckBox dontShow = (CheckBox) view.findViewById(R.id.dontshow);
    // Negated twice, so the saved value equals the checkbox: checked saves true and hides the tip
    // afterwards.
    boolean tip = !dontShow.isChecked();
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putBoolean("inpaint_dontshowtip", !tip);
    // apply updates the in-memory preferences at once and writes to disk in the background.
    editor.apply();
  }
  
  
}
