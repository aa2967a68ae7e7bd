/*
 * Hosts one fragment container and switches it between gallery, editor, share and crop screens,
 * keeping currentFragment in step through each show method, the back stack listener and
 * onFragmentChanged. After every change updateActionBar derives toolFragment from currentFragment;
 * back presses and the Home item go to toolFragment, key events to currentFragment, before default
 * handling. CameraModel, a ViewModel shared with the screens, is written field by field into the
 * saved-state Bundle and read back in onCreate, with bitmaps passed through FileUtils. Startup
 * also deletes temp cache files older than a day.
 */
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import app.util.FileUtils;

import app.photo.main.ActionHandle;
import app.photo.main.CropCallback;
import app.camera.CameraModel;
import app.crop.CropFragment;
import app.editor.EditorFragment;
import app.gallery.actions.GalleryFragment;
import editor.share.ShareFragment;

import java.io.File;
import java.util.Date;

public class MainActivity extends AppCompatActivity implements ActionHandle {
	public CropCallback toolFragment;
	public Fragment currentFragment;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		final CameraModel model = new ViewModelProvider(this).get(CameraModel.class);
		// The same CameraModel instance keeps its fields across this call, so without resetting
		// curZoom to -1 the zoom from before the change would stay.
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
				// listFiles returns null on an I/O error; the empty array lets the loop simply do
				// nothing.
				if(files==null) files = new File[0];
				for(int i=0; i<files.length; i++) {
					long lastModified = files[i].lastModified();
					// 24*3600*1000 = 86,400,000 ms, one day; the long cast keeps the product in
					// long arithmetic, and a failed delete is ignored.
					if(now-lastModified>(long)24*3600*1000) {
						// delete
						files[i].delete();
					}
				}
			}
		}
		setContentView(R.layout.main_activity);
		// A null Bundle means a fresh start and the gallery is installed; otherwise the fragment
		// manager restores its screens itself and only CameraModel needs refilling.
		if(savedInstanceState==null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			currentFragment = new GalleryFragment();
			transaction.replace(R.id.container, currentFragment);
			// commit right away, without adding to the back stack
			// Commits synchronously, so the gallery is in place before the action bar update.
			transaction.commitNow();
			updateActionBar();
		} else {
			// restore CameraModel state
			CameraModel model = new ViewModelProvider(this).get(CameraModel.class);
			// Every key must match its counterpart in onSaveInstanceState character for character,
			// or the value reads back as null, 0 or false.
			model.imageUri = (Uri) savedInstanceState.getParcelable("mOriginUri");
			model.outputUri = (Uri) savedInstanceState.getParcelable("mFinalUri");
			Parcelable[] corners = savedInstanceState.getParcelableArray("mCorners");
			if (corners != null) {
				// The returned array is a Parcelable[] and cannot be cast to Point[] as a whole,
				// so each element is cast on its own.
				model.points = new Point[corners.length];
				for (int i = 0; i < corners.length; i++) {
					model.points[i] = (Point) corners[i];
				}
			} else {
				model.points = null;
			}
			model.angle = savedInstanceState.getFloat("mAngle");
			model.canCalculate = savedInstanceState.getBoolean("mCanCalculate");
			model.aspectNom = savedInstanceState.getInt("mAspectNom");
			model.aspectDenom = savedInstanceState.getInt("mAspertDenom");
			model.previewBitmap = FileUtils.restoreBitmap(this, savedInstanceState, "mBitmap");
			model.pending = savedInstanceState.getBoolean("mFromCamera");
			model.undoBitmap = FileUtils.restoreBitmap(this, savedInstanceState, "mUndoBitmap");
			model.redoBitmap = FileUtils.restoreBitmap(this, savedInstanceState, "mRedoBitmap");
			model.curScroll = (PointF) savedInstanceState.getParcelable("mCurScroll");
			model.curZoom = savedInstanceState.getFloat("mCurZoom");
			model.changeCount = savedInstanceState.getInt("mNumChanges");
			// The fragment manager has put the screen back: the keys and the Up arrow follow it again.
			currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
			updateActionBar();
		}

		FragmentManager fm = getSupportFragmentManager();
		// Fires after pushes and pops alike, so a back press that removes a screen re-reads the
		// container and updates the Up arrow.
		FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {

			@Override
			public void onBackStackChanged() {
				// get current fragment
				currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
				updateActionBar();

			}

		};
		fm.addOnBackStackChangedListener(backStackListener);
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		// save CameraModel state
		final CameraModel model = new ViewModelProvider(this).get(CameraModel.class);
		out.putParcelable("mOriginUri", model.imageUri);
		out.putParcelable("mFinalUri", model.outputUri);
		out.putParcelableArray("mCorners", model.points);
		out.putFloat("mAngle", model.angle);
		out.putBoolean("mCanCalculate", model.canCalculate);
		out.putInt("mAspectNom", model.aspectNom);
		out.putInt("mAspertDenom", model.aspectDenom);
		FileUtils.saveBitmap(this, out, "mBitmap", model.previewBitmap);
		out.putBoolean("mFromCamera", model.pending);
		FileUtils.saveBitmap(this, out, "mUndoBitmap", model.undoBitmap);
		FileUtils.saveBitmap(this, out, "mRedoBitmap", model.redoBitmap);
		out.putParcelable("mCurScroll", model.curScroll);
		out.putFloat("mCurZoom", model.curZoom);
		out.putInt("mNumChanges", model.changeCount);
	}

	/**
	 * Pops one pushed screen if any exist; with an empty stack, as on the gallery, the press goes
	 * to the OnBackPressedDispatcher.
	 */
	public void navigateBack() {
		// if fragment manager has an entry in back stack - pop it
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		} else {
			getOnBackPressedDispatcher().onBackPressed();
		}
	}

	/**
	 * currentFragment and the action bar change before the asynchronous commit runs;
	 * addToBackStack lets back return to the previous screen, and the back stack listener sets
	 * currentFragment again once the commit lands.
	 */
	public void showResultFragment() {
		// replace fragment
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		currentFragment = new EditorFragment();
		transaction.replace(R.id.container, currentFragment);
		transaction.addToBackStack(null);
    // TRANSIT_FRAGMENT_FADE is the fade-style open animation used by all three screens.
    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    transaction.commit();
		updateActionBar();
	}

	/**
	 * Same sequence as showResultFragment, for the share screen.
	 */
	public void showPickerFragment() {
		// replace fragment
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		currentFragment = new ShareFragment();
		transaction.replace(R.id.container, currentFragment);
		transaction.addToBackStack(null);
    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    transaction.commit();
		updateActionBar();
	}

	/**
	 * Same sequence, but commitAllowingStateLoss does not throw after state has been saved; such a
	 * transaction can then be missing from the restored state.
	 */
	public void showCropFragment() {
		// replace fragment
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		currentFragment = new CropFragment();
		transaction.replace(R.id.container, currentFragment);
		transaction.addToBackStack(null);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// a shot saved after the app went to the background still opens its crop
		transaction.commitAllowingStateLoss();
		updateActionBar();
	}

	@Override
	public void onFragmentChanged(Fragment fragment) {
		currentFragment = fragment;
		updateActionBar();
	}

	/**
	 * Only a CropCallback whose hasUpButton returns true shows the Up arrow; any other fragment,
	 * or a null currentFragment, clears toolFragment and hides it.
	 */
	public final void updateActionBar() {
		// get current fragment
		toolFragment = currentFragment instanceof CropCallback ? (CropCallback)currentFragment : null;
		// if the current tool asks for it - enable up button
		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			if(toolFragment!=null&&toolFragment.hasUpButton())  {
				actionbar.setHomeButtonEnabled(true);
				actionbar.setDisplayHomeAsUpEnabled(true);
			} else {
				actionbar.setHomeButtonEnabled(false);
				actionbar.setDisplayHomeAsUpEnabled(false);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The tool gets the first chance; if there is none, or handleBack returns false, one
		// screen is popped or the press is passed on.
		if(toolFragment==null||!toolFragment.handleBack(this)) {
			navigateBack();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  boolean handled = false;
		if(currentFragment instanceof View.OnKeyListener) {
		  // The key comes from the activity, not a view, hence the null View; true skips the
		  // default handling.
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
				// With a tool present Home is always consumed, by handleHomeUp or else as a back
				// press; with none the case falls through to the default handling.
				if(toolFragment!=null) {
					if(toolFragment.handleHomeUp(this)) return true;
					onBackPressed();
					return true;
				}
		}
		return super.onOptionsItemSelected(item);
	}
}
