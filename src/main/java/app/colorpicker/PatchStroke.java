package app.colorpicker;

import android.graphics.Bitmap;
import android.os.Parcel;

import com.calroren.cameralib.CameraLib;

/**
 * The patch pen's stroke: the picture under it is repaired from its surroundings.
 */
public class PatchStroke extends EffectStroke {
	public PatchStroke(PaintSettings settings) {
		super(settings);
	}

	/**
	 * Reads back only what EffectStroke wrote; this class adds no fields.
	 */
	protected PatchStroke(Parcel in) {
		super(in);
	}

	public static final Creator<PatchStroke> CREATOR = new Creator<PatchStroke>() {
		public PatchStroke createFromParcel(Parcel in) {
			return new PatchStroke(in);
		}

		public PatchStroke[] newArray(int size) {
			return new PatchStroke[size];
		}
	};

	/**
	 * The bitmap passed in is not written: only its mutable copy is patched, and that copy is
	 * returned.
	 */
	@Override
	public Bitmap applyEffect(PaintSettings settings, Bitmap src, Bitmap mask) {
		// As with SharpenStroke, patch changes src in place, which becomes the cache.
		src = src.copy(Bitmap.Config.ARGB_8888, true); // in its place a mutable copy: the fragment is immutable and the native code writes through setPixels
		CameraLib.patch(src, mask, settings.getStrength());
		return src;
	}
}
