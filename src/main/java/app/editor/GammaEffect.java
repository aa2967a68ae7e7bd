/*
 * Previews gamma by rewriting the shown bitmap from a private copy of the original in a background
 * task. originalBitmap keeps the untouched pixels and sourceBitmap receives each preview. render
 * hands out a copy of the preview, and reset draws the original back.
 */
package app.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.calroren.cameralib.CameraLib;

public class GammaEffect extends ImageEffect {
	public Bitmap originalBitmap;
	public float gamma = 1.0f;

	/**
	 * Writes the gamma result into target off the UI thread, then invalidates the view on the UI
	 * thread so the new pixels appear.
	 */
	public static class GammaTask extends AsyncTask<Void, Void, Void> {
		public Bitmap source;
		public Bitmap target;
		public View view;
		public float gamma;

		@Override
		public Void doInBackground(Void... dummy) {
			CameraLib.gamma(source, target, gamma);
			return null;
		}

		@Override
		public void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			view.invalidate();
		}

		public GammaTask(Bitmap source, Bitmap target, View view, float gamma) {
			this.source = source;
			this.target = target;
			this.view = view;
			this.gamma = gamma;
		}
	}

	@Override
	public Bitmap render() {
		// Копируем результат и возвращаем исходное изображение в показываемый Bitmap
		Bitmap res = sourceBitmap.copy(sourceBitmap.getConfig(), true);
		Canvas cv = new Canvas(sourceBitmap);
		cv.drawBitmap(originalBitmap, 0, 0, null);
		return res;
	}

	@Override
	public void setProgress(int item, int progress, boolean fromUser) {
		// Gamma uses only the first slider; moving the hidden second one must not change it.
		if (item != 0)
			return;
		// Slider position 30 is neutral: 30 gives 1.0, 80 gives 2.0 and 0 gives 0.4.
		float g = (progress - 30)/50.0f + 1.0f;

		new GammaTask(originalBitmap, sourceBitmap, imageView, g).execute();
	    // gamma is stored before the task finishes, so isModified reflects the new value at once.
	    gamma = g;
		cachedValue0 = cachedValue1 = -1;
	}

	public GammaEffect(Bitmap source, AppCompatImageView target, EditorFragment editor) {
		super(source, target, editor);
		originalBitmap = source.copy(source.getConfig(), true);
	}

	@Override
	public int[] getProgress() {
		// Reverses the slider formula with rounding, so a measured 1.5 gives 55. Slider 1 is
		// always reported as 50.
		float value = CameraLib.gammacalc(originalBitmap);
		value -= 1;
		value *= 50;
		value += 30;
		if (value < 0)
			value = 0;
		if (value > 100)
			value = 100;
		return new int[] {(int)(value + 0.5f), 50};
	}

	@Override
	public void reset() {
		Canvas cv = new Canvas(sourceBitmap);
		cv.drawBitmap(originalBitmap, 0, 0, null);
	}

	@Override
	public int[] getDefaultProgress() {
		return new int[] {30, 50};
	}

	@Override
	public boolean isModified() {
		return gamma != 1;
	}
}
