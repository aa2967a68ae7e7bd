/*
 * Applies the custom aspect ratio typed into the two fields of the dialog that AspectMenuListener
 * builds, once its OK button is pressed. It writes both terms to the fragment's shared CameraModel
 * and then calls applyAspect so the view takes them up.
 */
package app.crop;

import android.content.DialogInterface;
import android.widget.EditText;

import app.camera.CameraModel;

public
class AspectDialogListener
 implements
    DialogInterface.OnClickListener {
     public final EditText        numeratorInput;
     public final EditText        denominatorInput;
     public final CropFragment    fragment;
           public AspectDialogListener(CropFragment fragment, EditText numerator, EditText denominator) {
                this.fragment = fragment;
                numeratorInput = numerator;
                denominatorInput = denominator;
           }
     @Override public void onClick(DialogInterface dialog, int which) {
                String nom = numeratorInput.getText().toString();
                String denom = denominatorInput.getText().toString();
                // An empty, non-numeric or too long field leaves the ratio, as a zero does.
                if(!nom.matches("[0-9]{1,9}") || !denom.matches("[0-9]{1,9}"))
                    return;
                int numerator = Integer.parseInt(nom);
                int denominator = Integer.parseInt(denom);
                // The pattern allows no sign and at most nine digits, so parsing cannot overflow,
                // and only a zero can reach this check.
                if(numerator < 1 || denominator < 1)
                    return;
                CameraModel settings = fragment.m_settings;
                settings.aspectNom = numerator;
                settings.aspectDenom = denominator;
                fragment.applyAspect();
           }
}
