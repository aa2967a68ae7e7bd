package com.calroren.mycamera3;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import shared.util.bitmap.io.FileUtils;

import app.photo.main.ActionHandle;
import app.photo.main.CropCallback;
import app.camera.CameraModel;
import app.crop.CropFragment;
import app.editor.EditorFragment;
import app.gallery.actions.GalleryFragment;
import editor.share.ShareFragment;

import b.b.k.h;
import b.m.d.a_2;
import b.m.d.r;
import b.m.d.z;
import b.o.y;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Hosts one fragment at a time in R.id.container and keeps the action bar and key handling in step
 * with it.
 */
public class MainActivity extends h implements ActionHandle {
	public CropCallback toolFragment;
	public Fragment currentFragment;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Resetting curZoom to -1 after a rotation tells the camera model to recompute zoom.
		final CameraModel model = new y(this).a(CameraModel.class);
		model.curZoom = -1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		{
			// clean tmp dir
			File tmpdir = new File(getExternalCacheDir(),"Temp");
			if(tmpdir.exists()) {
				File[] files = tmpdir.listFiles();
				final long now = new Date().getTime();
				// listFiles can return null if the directory cannot be read.
				for(int i=0; i<files.length; i++) {
					long lastModified = files[i].lastModified();
					// Files in the temp dir older than 24 hours, 86,400,000 ms, are removed on
					// each start.
					if(now-lastModified>(long)24*3600*1000) {
						// delete
						files[i].delete();
					}
				}
			}
		}
		setContentView(R.layout.main_activity);
		// The gallery fragment is added only on first start; after recreation the fragment manager
		// restores its own fragments.
		if(savedInstanceState==null) {
			r fm = o();
			a_2 transaction = new a_2(fm);
			currentFragment = new GalleryFragment();
			transaction.f(R.id.container, currentFragment);
			// commit right away, without adding to the back stack
			if (transaction.g_2) {
				throw new IllegalStateException("This transaction is already being added to the back stack");
			}
			transaction.h = false;
			// Commits synchronously, so the gallery is in place before the action bar update.
			transaction.r_2.C(transaction, false);
			updateActionBar();
		} else {
			// restore CameraModel state
			CameraModel model = new y(this).a(CameraModel.class);
			model.originUri = (Uri) savedInstanceState.getParcelable("mOriginUri");
			model.finalUri = (Uri) savedInstanceState.getParcelable("mFinalUri");
			Parcelable[] corners = savedInstanceState.getParcelableArray("mCorners");
			if (corners != null) {
				model.corners = new Point[corners.length];
				for (int i = 0; i < corners.length; i++) {
					model.corners[i] = (Point) corners[i];
				}
			} else {
				model.corners = null;
			}
			model.angle = savedInstanceState.getFloat("mAngle");
			model.canCalculate = savedInstanceState.getBoolean("mCanCalculate");
			model.aspectNom = savedInstanceState.getInt("mAspectNom");
			model.aspectDenom = savedInstanceState.getInt("mAspertDenom");
			model.bitmap = FileUtils.restoreBitmap(this, savedInstanceState, "mBitmap");
			model.fromCamera = savedInstanceState.getBoolean("mFromCamera");
			model.undoBitmap = FileUtils.restoreBitmap(this, savedInstanceState, "mUndoBitmap");
			model.redoBitmap = FileUtils.restoreBitmap(this, savedInstanceState, "mRedoBitmap");
			model.curScroll = (PointF) savedInstanceState.getParcelable("mCurScroll");
			model.curZoom = savedInstanceState.getFloat("mCurZoom");
			model.numChanges = savedInstanceState.getInt("mNumChanges");
		}

		r fm = o();
		// After a pop or a new transaction the current fragment is reread from the container,
		// since the saved reference may be stale.
		r.e backStackListener = new r.e() {

			@Override
			public void a() {
				// get current fragment
				currentFragment = o().G(R.id.container);
				updateActionBar();

			}

		};
		// The listener list is created lazily, so it may still be null here.
		if (fm.j == null) {
			fm.j = new ArrayList<>();
		}
		fm.j.add(backStackListener);
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		// save CameraModel state
		final CameraModel model = new y(this).a(CameraModel.class);
		out.putParcelable("mOriginUri", model.originUri);
		out.putParcelable("mFinalUri", model.finalUri);
		out.putParcelableArray("mCorners", model.corners);
		out.putFloat("mAngle", model.angle);
		out.putBoolean("mCanCalculate", model.canCalculate);
		out.putInt("mAspectNom", model.aspectNom);
		out.putInt("mAspertDenom", model.aspectDenom);
		FileUtils.saveBitmap(this, out, "mBitmap", model.bitmap);
		out.putBoolean("mFromCamera", model.fromCamera);
		FileUtils.saveBitmap(this, out, "mUndoBitmap", model.undoBitmap);
		FileUtils.saveBitmap(this, out, "mRedoBitmap", model.redoBitmap);
		out.putParcelable("mCurScroll", model.curScroll);
		out.putFloat("mCurZoom", model.curZoom);
		out.putInt("mNumChanges", model.numChanges);
	}

	public void navigateBack() {
		// if fragment manager has an entry in back stack - pop it
		if ((o().d != null ? o().d.size() : 0) > 0) {
			o().V();
		} else {
			g_2.a();
		}
	}

	public void showResultFragment() {
		// replace fragment
		r fm = o();
		// Each screen replaces the container and is added to the back stack so Back returns to the
		// previous one.
		z transaction = new a_2(fm);
		currentFragment = new EditorFragment();
		transaction.f(R.id.container, currentFragment);
		transaction.c(null);
    // 4099 is the transition code for a fade-style open animation used by all three screens.
    transaction.f = 4099;
    transaction.d();
		updateActionBar();
	}

	public void showPickerFragment() {
		// replace fragment
		r fm = o();
		z transaction = new a_2(fm);
		currentFragment = new ShareFragment();
		transaction.f(R.id.container, currentFragment);
		transaction.c(null);
    transaction.f = 4099;
    transaction.d();
		updateActionBar();
	}

	public void showCropFragment() {
		// replace fragment
		r fm = o();
		z transaction = new a_2(fm);
		currentFragment = new CropFragment();
		transaction.f(R.id.container, currentFragment);
		transaction.c(null);
		transaction.f = 4099;
		transaction.d();
		updateActionBar();
	}

	@Override
	public void onFragmentChanged(Fragment fragment) {
		currentFragment = fragment;
		updateActionBar();
	}

	/**
	 * Only fragments implementing CropCallback can turn on the up button; any other fragment turns
	 * it off.
	 */
	public final void updateActionBar() {
		// get current fragment
		toolFragment = currentFragment instanceof CropCallback ? (CropCallback)currentFragment : null;
		// if the current tool asks for it - enable up button
		b.b.k.a_2 actionbar = t();
		if (actionbar != null) {
			if(toolFragment!=null&&toolFragment.hasUpButton())  {
				actionbar.i(true);
				actionbar.j(true);
			} else {
				actionbar.i(false);
				actionbar.j(false);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The tool fragment gets the first chance at Back; if it declines, the back stack is
		// popped.
		if(toolFragment==null||!toolFragment.handleBack(this)) {
			navigateBack();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  boolean handled = false;
		if(currentFragment instanceof View.OnKeyListener) {
		  // Key events go first to a fragment implementing View.OnKeyListener, with a null view.
		  handled = ((View.OnKeyListener)currentFragment).onKey(null,keyCode,event);
		}
		if(!handled) {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				// Without a tool fragment, home falls through to the default handling.
				if(toolFragment!=null) {
					if(toolFragment.handleHomeUp(this)) return true;
					onBackPressed();
					return true;
				}
		}
		return super.onOptionsItemSelected(item);
	}
}
