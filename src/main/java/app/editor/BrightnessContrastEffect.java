/*
 * Previews and applies brightness and contrast through one color matrix. Each slider move rebuilds
 * the matrix and sets it as the image view's filter, so the bitmap stays untouched until render
 * draws it into a new bitmap and clears that filter. getProgress estimates slider positions from
 * the image itself.
 */
package app.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import androidx.appcompat.widget.AppCompatImageView;

import util.ImageMath;
import com.calroren.cameralib.CameraLib;

public class BrightnessContrastEffect extends ImageEffect {
	public float contrast = 1.0f;
	public float brightness = 0;
	public float saturation = 1.0f;
	public ColorMatrix matrix;

	public void setProgress(int item, int progress, boolean fromUser) {
		float lumR = 0.3086f;
		float lumG = 0.6094f;
		float lumB = 0.0820f;
		// Slider values are centred on 50. Progress 80 gives p = 30, so slider 0 sets brightness
		// to 90 and slider 1 sets contrast to 1.6.
		float p = progress - 50;
		if (item == 0) {
			brightness = 3.0f * p;
		} else {
			contrast = 1.0f + p/50.0f;
		}
		// The offset column adds (1 - contrast) * 127.5 so mid-gray stays fixed. With contrast
		// 1.6: 127.5 * 1.6 - 76.5 = 127.5.
		float[] mat = new float[] {
				contrast*((1-saturation)*lumR+saturation), contrast*(1-saturation)*lumG, contrast*(1-saturation)*lumB, 0, brightness+(1-contrast)*255.0f/2,
				contrast*(1-saturation)*lumR, contrast*((1-saturation)*lumG+saturation), contrast*(1-saturation)*lumB, 0, brightness+(1-contrast)*255.0f/2,
				contrast*(1-saturation)*lumR, contrast*(1-saturation)*lumG, contrast*((1-saturation)*lumB+saturation), 0, brightness+(1-contrast)*255.0f/2,
				0, 0, 0, 1, 0
		};
		matrix.set(mat);
		imageView.setColorFilter(new ColorMatrixColorFilter(matrix));
		imageView.invalidate();
		cachedValue1 = cachedValue0 = -1;
	}

	public BrightnessContrastEffect(Bitmap source, AppCompatImageView target, EditorFragment editor) {
		super(source, target, editor);
		matrix = new ColorMatrix();
	}

	@Override
	public Bitmap render() {
		Bitmap res = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(res);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		Matrix mat = new Matrix();
		mat.reset();
		cv.drawBitmap(sourceBitmap, mat, paint);
		// Removes the preview filter, because the returned bitmap already carries the effect.
		imageView.setColorFilter(null);
		return res;
	}

	@Override
	public int[] getProgress() {
		float[] result = new float[2];
		CameraLib.brcontcalc(sourceBitmap, result);
		// Removes the mid-gray term from the offset, then reverses brightness = 3p. For example,
		// result {1.0, 30} leaves 30, which gives slider position 60.
		result[1] -= 127.5 - 127.5 * result[0];
		int brightness = (int) (50 + result[1]/3.0f);
		int contrast = (int) ImageMath.scale(result[0], 1.0f, 50.0f, 50.0f);
		// Both positions are clamped to 0..100.
		if(brightness > 100) brightness = 100;
		if(brightness < 0) brightness = 0;
		if(contrast > 100) contrast = 100;
		if(contrast < 0) contrast = 0;
		return new int[] {brightness, contrast};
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
		return brightness != 0 || contrast != 1;
	}
}
