/*
 * Shows an inpainting screen where the user marks areas on a copy of the CameraModel's preview
 * bitmap through an InpaintProcessor; done starts InpaintTask, which fills the masked areas in the
 * model's preview bitmap itself and then returns to the previous screen. Setup restores saved
 * state, applies a one-time zoom handoff and wires the buttons, and clicks and menu items go to
 * the processor before the fragment's own handling. Undo and redo menu items follow the
 * processor's listener. A tip dialog appears on creation until the "inpaint_dontshowtip"
 * preference is true, which TipDialogListener writes on OK.
 */
package app.inpaint;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import app.photo.main.ActionHandle;
import app.photo.main.CropCallback;
import app.core.ui.ProgressHelper;
import app.camera.BaseCameraFragment;
import app.camera.CameraModel;
import app.colorpicker.MagnifierSettings;
import app.colorpicker.InpaintProcessor;
import app.colorpicker.UndoRedoHistory;
import app.util.FileUtils;

import com.calroren.cameralib.CameraLib;
import com.calroren.mycamera3.R;

public class InpaintFragment extends BaseCameraFragment implements View.OnClickListener, CropCallback
{
	/**
	 * Created in onActivityCreated and read by InpaintTask when it finishes, so it must exist for
	 * the task's whole run.
	 */
	public InpaintProcessor processor;
	public CameraModel model;
	/**
	 * Non-null only between onCreateOptionsMenu and onDestroyOptionsMenu; update_undo_redo skips
	 * all work outside that span.
	 */
	public Menu optionsMenu = null;
	
	/**
	 * A disabled item shows a transparent drawable instead of its icon, so it stays in place but
	 * is blank.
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
	 * Given to startEditing so the processor can report undo and redo availability after changes.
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
		// Required for Android to deliver options menu callbacks to this fragment.
		setHasOptionsMenu(true);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_inpaint, container, false);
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
		processor = new InpaintProcessor();
		processor.init(getActivity(), true);
		FrameLayout viewContainer = (FrameLayout)getActivity().findViewById(R.id.viewContainer);
		RelativeLayout viewLayout = (RelativeLayout)getActivity().findViewById(R.id.viewLayout);
		// Only this copy is used for drawing the mask; the model's preview bitmap is not touched
		// until the inpaint task fills it.
		Bitmap bitmap = model.previewBitmap.copy(model.previewBitmap.getConfig(), true);
		processor.startEditing(viewLayout, bitmap, undoListener);
		if(savedInstanceState != null)
		{
			processor.restoreState(savedInstanceState);
		}
		// A positive curZoom is a zoom handed over from the previous screen; resetting it to -1
		// makes it apply once, not on every recreation.
		if(model.curZoom > 0f)
		{
			processor.setViewTransform(model.curZoom, model.curScroll);
			model.curZoom = -1;
			
		}
		
		getActivity().findViewById(R.id.inpaint_settings).setOnClickListener(this);
		getActivity().findViewById(R.id.done).setOnClickListener(this);
		processor.canvas.magnifierEnabled = MagnifierSettings.isMagnifierEnabled(getContext());
		
		// The check runs on every creation, including recreation; leaving the dialog without
		// pressing OK writes nothing, so the tip appears again next time.
		if(!PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("inpaint_dontshowtip", false))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View view = inflater.inflate(R.layout.inpaint_tip, null);
			TextView textView = (TextView)view.findViewById(R.id.text);
			textView.setText(FileUtils.getIconText(getContext(), getActivity().getText(R.string.inpaint_tip).toString(), R.drawable.done_white));
			
			builder.setView(view)
			.setPositiveButton(android.R.string.ok, new TipDialogListener(this, view));
			builder.show();
		}
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		processor.saveState(outState);
	}	
	@Override
	public boolean handleBack(ActionHandle handle)
	{		
		// No changes: hand back the transform and return false so default back handling leaves;
		// otherwise return true and leave only if the user confirms.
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
	
	// Runs the native inpainting of the masked area off the UI thread.
	public static class InpaintTask extends AsyncTask<Void, Void, Void> 
	{
		/**
		 * Holds the fragment so onPostExecute can update its model and processor and pop the back
		 * stack.
		 */
		public InpaintFragment fragment;
		/**
		 * The model's preview bitmap at the time done was pressed; doInBackground fills it in
		 * place.
		 */
		public Bitmap image;
		public Bitmap mask;

		public InpaintTask(InpaintFragment fragment, Bitmap image, Bitmap mask) {
			this.fragment = fragment;
			this.image = image;
			this.mask = mask;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the background work starts.
			ProgressHelper.showProgress(fragment, true);
	    
		} 

	    @Override
	    public Void doInBackground(Void... params)
	    {
	    	// The precise flag comes from default shared preferences under
	    	// InpaintProcessor.PRECISE and is false when unset.
	    	CameraLib.inpaint(image, mask, PreferenceManager.getDefaultSharedPreferences(fragment.getContext()).getBoolean(InpaintProcessor.PRECISE, false));
	    	return null;
	    }
	    
	    @Override 
	    public void onPostExecute(Void result) 
	    { 
	      super.onPostExecute(result);
	      ProgressHelper.showProgress(fragment, false);
	      
	      // The bitmap filled in place becomes the preview again, and scroll and zoom are handed
	      // over before the screen is popped.
	      fragment.model.previewBitmap = image;
	      fragment.model.curScroll = fragment.processor.getScroll();
	      fragment.model.curZoom = fragment.processor.getZoom();
	      fragment.getActivity().getSupportFragmentManager().popBackStack();	      
	      
	      fragment.processor.canvas.setBitmap(image);
	    }		
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		// Ids the processor handles return here, so only unhandled ids reach the done branch.
		if(processor.onToolSelected(id)) return;
		
	    if(id == R.id.done)
	    {
	    	// The preview before inpainting is stored as the undo bitmap, then the same
	    	// bitmap object is passed to the task and changed in place.
	    	model.setUndoBitmap(model.previewBitmap);
	    	
	    	// The mask is taken when done is pressed; unlike the drawing screen, done starts the
	    	// task even when processor.modified is false.
	    	new InpaintTask(this, model.previewBitmap, processor.canvas.getMask()).execute();
	    }
		
	}



	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		optionsMenu = menu;
		inflater.inflate(R.menu.retouch, menu);
		optionsMenu.findItem(R.id.magnifier).setChecked(MagnifierSettings.isMagnifierEnabled(getContext()));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every item goes to the processor first; the magnifier item also flips the stored
		// setting, the canvas flag and the check mark together, and false leaves the item
		// unconsumed.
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
		// Home-up gets the same confirmation logic as back.
		return handleBack(handle);
	}

	@Override
	public boolean hasUpButton()
	{
		return true;
	}

}
