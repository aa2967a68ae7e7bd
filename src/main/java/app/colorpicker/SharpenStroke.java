package app.colorpicker;

import android.graphics.Bitmap;
import android.os.Parcel;

import com.calroren.cameralib.CameraLib;

public class SharpenStroke extends EffectStroke {
	public SharpenStroke(PaintSettings settings) {
		super(settings);
	}

	protected SharpenStroke(Parcel in) {
		super(in);
	}

	public static final Creator<SharpenStroke> CREATOR = new Creator<SharpenStroke>() {
		public SharpenStroke createFromParcel(Parcel in) {
			return new SharpenStroke(in);
		}

		public SharpenStroke[] newArray(int size) {
			return new SharpenStroke[size];
		}
	};

	@Override
	public Bitmap applyEffect(PaintSettings settings, Bitmap src, Bitmap mask) {
		// The fragment itself is returned as the cache, so the result is whatever unsharpmaskM
		// leaves in src.
		src = src.copy(Bitmap.Config.ARGB_8888, true); // in its place a mutable copy: the fragment is immutable and the native code writes through setPixels
		CameraLib.unsharpmaskM(src, mask, settings.getStrength());
		return src;
	}
}
