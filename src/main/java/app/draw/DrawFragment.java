/*
 * Shows a drawing screen that edits a mutable copy of the shared CameraModel's preview bitmap
 * through a PaintToolController and, on done, writes the drawn result back as the preview.
 * onActivityCreated builds the controller, binds it to the activity's views, restores saved state
 * and applies a pending zoom handoff from the model. Clicks and options items go to the controller
 * first, and only ids it does not handle reach this fragment. Leaving by done, back or home-up
 * stores scroll and zoom in the model, and back asks for confirmation only when the drawing was
 * modified.
 */
package app.draw;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.lifecycle.ViewModelProvider;

import app.photo.main.ActionHandle;
import app.photo.main.CropCallback;
import app.camera.BaseCameraFragment;
import app.camera.CameraModel;
import app.colorpicker.MagnifierSettings;
import app.colorpicker.PaintToolController;
import app.colorpicker.UndoRedoHistory;
import app.util.FileUtils;

import com.calroren.mycamera3.R;

public class DrawFragment extends BaseCameraFragment implements View.OnClickListener, CropCallback
{
	/**
	 * Created in onActivityCreated; onDestroy, onSaveInstanceState and the click handlers use it
	 * without a null check, so they rely on that having run first.
	 */
	public PaintToolController processor;
	public CameraModel model;
	/**
	 * Set while the options menu exists and cleared in onDestroyOptionsMenu, so undo state
	 * reported before the menu is created is not shown.
	 */
	public Menu optionsMenu = null;
	
	/**
	 * A disabled item gets a transparent drawable in place of its icon, so it keeps its slot but
	 * shows nothing.
	 */
	private void update_undo_redo(boolean undo, boolean redo)
	{
		if(optionsMenu == null)
			return;
		MenuItem undoItem = optionsMenu.findItem(R.id.undo);
		MenuItem redoItem = optionsMenu.findItem(R.id.redo);
		if(undoItem != null)
		{
			undoItem.setEnabled(undo);
			if(undo)
				undoItem.setIcon(R.drawable.undo);
			else
				undoItem.setIcon(new ColorDrawable(Color.TRANSPARENT));
		}
		if(redoItem != null)
		{
			redoItem.setEnabled(redo);
			if(redo)
				redoItem.setIcon(R.drawable.redo);
			else
				redoItem.setIcon(new ColorDrawable(Color.TRANSPARENT));
		}
	}
	
	/**
	 * Passed to startEditing so the controller can report whether undo and redo are currently
	 * possible.
	 */
	public UndoRedoHistory.UndoStateListener undoListener = new UndoRedoHistory.UndoStateListener()
	{
		@Override
		public void onUndoRedoChanged(boolean undo, boolean redo)
		{
			update_undo_redo(undo, redo);
		}	
	};	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this call, Android does not call this fragment's onCreateOptionsMenu and
		// onOptionsItemSelected.
		setHasOptionsMenu(true);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.draw_fragment, container, false);
    }
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		processor.dismissPopups();
	}	
		
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	

		
		model = new ViewModelProvider(requireActivity()).get(CameraModel.class);
		processor = new PaintToolController();
		processor.setActivity(getActivity(), false);
		FrameLayout viewContainer = (FrameLayout)getActivity().findViewById(R.id.viewContainer);
		RelativeLayout viewLayout = (RelativeLayout)getActivity().findViewById(R.id.viewLayout);
		// Strokes go onto a mutable copy, so model.previewBitmap stays unchanged unless done
		// replaces it; getConfig keeps the same pixel format.
		Bitmap bitmap = model.previewBitmap.copy(model.previewBitmap.getConfig(), true);
		processor.startEditing(viewLayout, bitmap, undoListener);
		// Restoring comes after startEditing, so the saved state is applied over the fresh copy.
		if(savedInstanceState != null)
		{
			processor.restoreState(savedInstanceState);
		}
		// A positive curZoom is a one-time zoom handoff; -1 marks it as used.
		if(model.curZoom > 0f)
		{
			processor.setViewTransform(model.curZoom, model.curScroll);
			model.curZoom = -1;
			
		}
		
		getActivity().findViewById(R.id.draw_edit).setOnClickListener(this);
	    getActivity().findViewById(R.id.draw_pen_style).setOnClickListener(this);
	    getActivity().findViewById(R.id.draw_eraser).setOnClickListener(this);
	    getActivity().findViewById(R.id.draw_text).setOnClickListener(this);
		getActivity().findViewById(R.id.done).setOnClickListener(this);
		processor.canvas.magnifierEnabled = MagnifierSettings.isMagnifierEnabled(getContext());
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		processor.saveState(outState);
	}	
	@Override
	public boolean handleBack(ActionHandle handle)
	{		
		// With no changes the transform is handed back and false lets default back handling leave;
		// otherwise true marks back as handled, and the screen is left only through the yes
		// button.
		if(!processor.modified)
		{
			model.curScroll = processor.getScroll();
			model.curZoom = processor.getZoom();	
			return false;
		}
			
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setMessage(FileUtils.getExitMessage(getContext()));
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){@Override
			public void onClick(DialogInterface arg0, int arg1) {
			model.curScroll = processor.getScroll();
			model.curZoom = processor.getZoom();
			getActivity().getSupportFragmentManager().popBackStack();
			
		}});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){@Override
			public void onClick(DialogInterface arg0, int arg1) {
				
		}});
		builder.show();
		return true;		
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();

		// onToolSelected returns true for ids it handled, so tool buttons never reach the done
		// check below.
		if(processor.onToolSelected(id)) return;
		
	    if(id == R.id.done)
	    {
	    	if(processor.modified)
	    	{
	    		// The previous preview is kept as the undo bitmap before being replaced with
	    		// the drawn result.
	    		model.setUndoBitmap(model.previewBitmap);
	    		model.previewBitmap = processor.canvas.getResultBitmap(true);

	    	}
	    	// The transform is handed back whether or not anything was drawn; an unmodified
	    	// drawing leaves the preview and undo bitmap as they were.
	    	model.curScroll = processor.getScroll();
	    	model.curZoom = processor.getZoom();
			getActivity().getSupportFragmentManager().popBackStack();
	    	
	    }
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		optionsMenu = menu;
		inflater.inflate(R.menu.painter, menu);
		optionsMenu.findItem(R.id.magnifier).setChecked(MagnifierSettings.isMagnifierEnabled(getContext()));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every item id, undo and redo included, goes to the controller first; the magnifier item
		// also flips the stored setting, the canvas flag and the check mark together. Returning
		// false does not mark the item as consumed.
		processor.onToolSelected(item.getItemId());
		if(item.getItemId() == R.id.magnifier)
	    {
			boolean m = !MagnifierSettings.isMagnifierEnabled(getContext());
			MagnifierSettings.setMagnifierEnabled(getContext(), m);
			processor.canvas.magnifierEnabled = m;
			optionsMenu.findItem(R.id.magnifier).setChecked(m);
	    }
		return false;
	}
	@Override
	public void onDestroyOptionsMenu()
	{
		optionsMenu = null;
	}
	
	@Override
	public boolean handleHomeUp(ActionHandle handle)
	{
		// Home-up behaves exactly like back, including the unsaved-changes confirmation.
		return handleBack(handle);
	}

	@Override
	public boolean hasUpButton()
	{
		return true;
	}

}
