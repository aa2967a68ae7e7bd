/*
 * Declares native bitmap operations from the stcamera3 library, plus a Java helper that colorizes
 * only when the two model files in the app's external files directory exist and reach a minimum
 * length. When they do not, it shows a download prompt on the UI thread; accepting passes a
 * callback to the download listener that colorizes the bitmap and then applies it to the editor
 * fragment on the UI thread. The native methods return booleans or ints whose meaning is set by
 * the native code.
 */
package com.calroren.cameralib;

import android.app.AlertDialog;
import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;

import app.photo.download.DownloadCancelListener;
import app.photo.download.DownloadConfirmListener;
import app.photo.download.ModelDownloader;

import com.calroren.mycamera3.R;

import java.io.File;

public class CameraLib {


	// Loads the native image processing library.
	static {
		System.loadLibrary("stcamera3");
	}

	public native static boolean inpaint(Bitmap orig, Bitmap mask, boolean full);
	public native static boolean colorize(String path, Bitmap input);
	public native static boolean gamma(Bitmap grey, Bitmap orig, float gamma);

	public native static float gammacalc(Bitmap bitmapGrey);

	public native static boolean selectAreaOld(Bitmap bm, int[] pix, int cor);

	public native static boolean patch(Bitmap image, Bitmap patch, float smooth);

	public native static boolean unsharpmask(Bitmap bitmap);
	public native static boolean unsharpmaskM(Bitmap orig, Bitmap copy, float intensity);

	public native static int dust(Bitmap image);
	public native static int scratch(Bitmap image);
	public native static int median(Bitmap image);

	public native static int auto(Bitmap image);

	public native static int nativeDenoiseBm(Bitmap image, int h, int hBW);
	public native static boolean ocvdenoise(Bitmap image);

	public native static int brightnesscontrast(Bitmap image, int brightness, int contrast);

	public native static int brcontcalc(Bitmap image, float param[]);

	/**
	 * The fragment must be attached, since getContext and getActivity are used without null checks
	 * at the start, and it is cast to EditorFragment once the download finishes; colorize runs on
	 * the calling thread here, or on whichever thread calls onDownloaded.
	 */
	public static void colorizeAfterModelCheck(Fragment f, Bitmap bitmap) {

		File dir = f.getContext().getExternalFilesDir(null);
		File config = new File(dir, "colorization_deploy_v2.prototxt");
		File model = new File(dir, "colorization_release_v2.caffemodel");

		// A missing file, or one shorter than its fixed byte length below, sends control to the
		// download prompt instead of colorize.
		boolean needModel = !config.exists() || !model.exists();
		if(!needModel) {
			if(config.length()<9900)
				needModel = true;
			if(model.length()<128946700)
				needModel = true;
		}
		if (needModel) {
			f.getActivity().runOnUiThread(() -> {
				// ask for download
				final ModelDownloader downloader = new ModelDownloader();
				ModelDownloader.DownloadCallback callback = new ModelDownloader.DownloadCallback() {
					@Override public void onDownloaded() {
						colorize(dir.getAbsolutePath(), bitmap);
						// FilterTask drew this copy in before the download: draw the coloured copy into the shown picture.
						if (f.getActivity() != null)
							f.getActivity().runOnUiThread(() -> app.editor.EditorFragment.applyResult((app.editor.EditorFragment) f, bitmap));
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(f.getActivity());
				builder.setMessage(R.string.askdownload_colorize);
				builder.setPositiveButton(android.R.string.yes, new DownloadConfirmListener(downloader, f, dir, callback));
				builder.setNegativeButton(android.R.string.no, new DownloadCancelListener(downloader));
				builder.show();
			});
		} else {
			// model files seems to be good - try to use it
			colorize(dir.getAbsolutePath(), bitmap);
		}

	}

}
