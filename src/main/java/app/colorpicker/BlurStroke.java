/*
 * Blurs the canvas pixels under a stroke. applyEffect blurs an ARGB_8888 copy of the fragment with
 * RenderScript's intrinsic blur, then puts back the source pixels wherever the stroke mask is
 * zero. The Parcel constructor and CREATOR rebuild the stroke through EffectStroke, which also
 * restores the cached result.
 */
package app.colorpicker;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;

public class BlurStroke extends EffectStroke {
	public BlurStroke(PaintSettings settings) {
		super(settings);
	}

	protected BlurStroke(Parcel in) {
		super(in);
	}

	public static final Creator<BlurStroke> CREATOR = new Creator<BlurStroke>() {
		public BlurStroke createFromParcel(Parcel in) {
			return new BlurStroke(in);
		}

		public BlurStroke[] newArray(int size) {
			return new BlurStroke[size];
		}
	};

	@Override
	public Bitmap applyEffect(PaintSettings settings, Bitmap src, Bitmap mask) {
		final android.renderscript.RenderScript rs = android.renderscript.RenderScript.create(settings instanceof View ? ((View) settings).getContext() : null);
		ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		// The radius grows with strength, so strength 1 gives 3 and strength 2 gives 5.
		float radius = (2 * settings.getStrength() + 1);
		// U8_4 matches the four 8-bit channels of ARGB_8888, and the copy is mutable so copyTo and
		// setPixels can write into it.
		Bitmap dst = src.copy(Bitmap.Config.ARGB_8888, true);
		Allocation in = Allocation.createFromBitmap(rs, dst);
		Allocation out = dst.getHeight() == -1 && dst.getWidth() == -1 ? null : Allocation.createTyped(rs, in.getType());
		blur.setRadius(radius);
		blur.setInput(in);
		blur.forEach(out);
		// The blurred result has to be copied back before the allocations are destroyed.
		out.copyTo(dst);
		in.destroy();
		blur.destroy();
		rs.destroy();
		out.destroy();
		// src, dst and mask have the same size here, because EffectStroke.draw builds the mask at
		// the fragment's width and height.
		int width = src.getWidth();
		int height = src.getHeight();
		int[] pixels_src = new int[width * height];
		int[] pixels_dst = new int[width * height];
		int[] pixels_msk = new int[width * height];
		src.getPixels(pixels_src, 0, width, 0, 0, width, height);
		dst.getPixels(pixels_dst, 0, width, 0, 0, width, height);
		mask.getPixels(pixels_msk, 0, width, 0, 0, width, height);

		// keep the original pixels outside the stroke mask
		for (int i = 0; i < width * height; i += 1) {
			// Any nonzero mask alpha, including faint anti-aliased edges, takes the full blur.
			if (pixels_msk[i] == 0) {
				pixels_dst[i] = pixels_src[i];
			}
		}

		dst.setPixels(pixels_dst, 0, width, 0, 0, width, height);
		return dst;
	}
}
