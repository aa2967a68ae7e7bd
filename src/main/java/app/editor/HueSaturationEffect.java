/*
 * Previews saturation and hue as a color matrix filter on the image view. Each slider move
 * rebuilds the matrix from scratch, with saturation first and a hue rotation after it, and render
 * bakes the matrix into a new bitmap. getProgress always reports neutral positions, so a reset
 * puts both sliders at 50.
 */
package app.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import androidx.appcompat.widget.AppCompatImageView;

public class HueSaturationEffect extends ImageEffect {
	public float hue = 0;
	public float saturation = 1.0f;
	public ColorMatrix matrix;

	public void setProgress(int item, int progress, boolean fromUser) {
		if(item == 0) {
			// Slider 0 maps 0..100 to saturation 0..2, where 0 is grayscale and 50 leaves colors
			// unchanged. Slider 1 maps to -180..180 degrees, so 75 gives 90.
			saturation = progress/50.0f;
		} else {
			hue = 180.0f*(progress - 50)/50.0f;
		}
		// saturation
		ColorMatrix cm = matrix;
		float h = hue;
		cm.reset();
		cm.setSaturation(saturation);
		// Hue is clamped to ±180 degrees and converted to radians. A zero angle skips the
		// rotation.
		h = Math.min(180, Math.max(-180, h))/180f *(float)Math.PI;
		// hue
		if (h != 0) {
			float cosVal = (float)Math.cos(h);
			float sinVal = (float)Math.sin(h);
			float lumR = 0.213f;
			float lumG = 0.715f;
			float lumB = 0.072f;
			float[] mat = new float[] {
					lumR+cosVal*(1-lumR)+sinVal*(-lumR),lumG+cosVal*(-lumG)+sinVal*(-lumG),lumB+cosVal*(-lumB)+sinVal*(1-lumB), 0,0,
					lumR+cosVal*(-lumR)+sinVal*(0.143f),lumG+cosVal*(1-lumG)+sinVal*(0.140f),lumB+cosVal*(-lumB)+sinVal*(-0.283f), 0,0,
					lumR+cosVal*(-lumR)+sinVal*(-(1-lumR)),lumG+cosVal*(-lumG)+sinVal*(lumG),lumB+cosVal*(1-lumB)+sinVal*(lumB), 0,0,
					0f,0f,0f,1f,0f,
					0f,0f,0f,0f,1f};
			// postConcat applies the rotation after the saturation step.
			cm.postConcat(new ColorMatrix(mat));
		}
		imageView.setColorFilter(new ColorMatrixColorFilter(matrix));
		imageView.invalidate();
		cachedValue0 = -1;
		cachedValue1 = -1;
	}

	public HueSaturationEffect(Bitmap source, AppCompatImageView target, EditorFragment editor) {
		super(source, target, editor);
		matrix = new ColorMatrix();
	}

	@Override
	public Bitmap render() {
		// Draws through the preview's matrix onto a new bitmap, then removes the preview filter.
		Bitmap res = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(res).drawBitmap(sourceBitmap, 0, 0, paint);
		imageView.setColorFilter(null);
		return res;
	}

	@Override
	public int[] getProgress() {
		return new int[] {50, 50};
	}

	@Override
	public void reset() {
		imageView.setColorFilter(null);
	}

	@Override
	public int[] getDefaultProgress() {
		return new int[] {50, 50};
	}

	@Override
	public boolean isModified() {
		// With both sliders at 50, both fields keep their neutral values and this returns false.
		return hue != 0 || saturation != 1.0f;
	}
}
