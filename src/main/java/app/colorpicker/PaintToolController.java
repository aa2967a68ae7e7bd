/*
 * Drives a drawing and retouch editor: it builds the PaintCanvas with its selection controller and
 * gesture detector, switches tools from toolbar button ids, and opens floating panels for pen,
 * text and retouch settings. Each tool choice is stored as a pen through MagnifierSettings and
 * copied into the canvas settings, then refreshToolIcons swaps the toolbar icons from
 * toolIconTable. setActivity must run before startEditing, and startEditing before any tool,
 * popup, undo or state method, because canvas, settings and selection stay null until setupCanvas.
 * Undo and redo swap whole item-list snapshots between the canvas list and the history stacks, and
 * saveState and restoreState carry those stacks through a Bundle.
 */
package app.colorpicker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.widget.PopupMenu;
import androidx.preference.PreferenceManager;

import app.util.FileUtils;

import com.calroren.mycamera3.R;
import com.calroren.superpainter.FontView;
import com.calroren.superpainter.PenSizeView;

import java.util.ArrayList;
import java.util.List;

public class PaintToolController {
	/**
	 * Set by setActivity; every stored-setting lookup and every popup inflation goes through it.
	 */
	public Activity activity;
	public boolean needsRedraw;

	/**
	 * After setupCanvas this is the same object as settings; before that it is null, so tool and
	 * popup methods need startEditing to have run.
	 */
	public PaintCanvas canvas;

	/**
	 * The constructor fills in defaults, but only zoomerScale is read in this class, by the canvas
	 * setup callback.
	 */
	public BrushSettings brushSettings = null;
	/**
	 * penPopup holds either the brush panel or a retouch panel, and textPopup holds the text
	 * panel. Each show method dismisses the other one before opening, so at most one of them stays
	 * showing.
	 */
	public PopupWindow penPopup = null;
	public PopupWindow textPopup = null;
	/**
	 * Custom color picker opened from the pen or text panel; its dismiss listener sets this back
	 * to null.
	 */
	public ColorPickerPopup colorPopup = null;

    public boolean modified = false;
	/**
	 * Toolbar button id of the active tool. It decides which icon refreshToolIcons highlights, and
	 * whether a second tap on a tool button opens that tool's panel instead of reselecting the
	 * tool.
	 */
	public int selectedToolId;

    public SelectionController selection;
	public PaintSettings settings;
    /**
     * Selects which stored pen slot MagnifierSettings reads and writes; it also makes setActivity
     * fall back to PATCH rather than BRUSH.
     */
    public boolean isSingleMode;

	/**
	 * Flat triples of button id, normal icon and selected icon. refreshToolIcons steps through it
	 * three entries at a time, so entries must stay in groups of three.
	 */
	public final int[] toolIconTable =
	{
		R.id.draw_edit,	R.drawable.arrow,	R.drawable.arrow_sel,
		R.id.draw_pen_style,	R.drawable.brush,	R.drawable.brush_sel,
		R.id.draw_eraser,	R.drawable.eraser,	R.drawable.eraser_sel,
		R.id.draw_text,	R.drawable.text,	R.drawable.text_sel,
		R.id.retouch_smooth,	R.drawable.smooth,	R.drawable.smooth_sel,
		R.id.retouch_sharp,	R.drawable.sharpen,	R.drawable.sharpen_sel,
		R.id.retouch_patch,	R.drawable.patch,	R.drawable.patch_sel,
	};

	/**
	 * Starting state before setActivity: brush defaults and the brush button as the active tool
	 * id.
	 */
	public PaintToolController()
	{
		brushSettings = new BrushSettings();
		brushSettings.showCursor = true;
		brushSettings.type = "";
		brushSettings.size = 6.0f;
		brushSettings.color = 0xffff0000;
		brushSettings.antialias = true;
		brushSettings.zoomerScale = 2.0f;
		selectedToolId = R.id.draw_pen_style;
	}

	/**
	 * For each row, the button matching selectedToolId gets its third entry and every other button
	 * gets its second. Example: with selectedToolId set to R.id.draw_text, row 3 reads
	 * toolIconTable[9], which matches, so that button shows toolIconTable[11]. Buttons that are
	 * not in the current layout are skipped by the null check.
	 */
	public void refreshToolIcons()
	{
		for (int i = 0; i < toolIconTable.length / 3; i++)
		{
			int buttonId = toolIconTable[i * 3];
			ImageButton b = activity.findViewById(buttonId);
			if (b != null)
			{
				int resId;
				if (buttonId == selectedToolId)
					resId = toolIconTable[i * 3 + 2];
				else
					resId = toolIconTable[i * 3 + 1];
				b.setImageResource(resId);
			}
		}
	}

	/**
	 * Copies the stored brush type, size and color onto the selected stroke so that panel edits
	 * restyle it. It returns without effect when nothing, or a non-stroke item, is selected.
	 * Values are read from MagnifierSettings for the current brush type, not from settings, so
	 * callers store their change there first.
	 */
	public static void applySettingsToSelection(PaintToolController c)
	{
		SelectableItem selected = c.selection.selected;
		if (selected == null || !(selected instanceof StrokeItem))
			return;

		String type = MagnifierSettings.getBrushType(c.activity);
		int size = MagnifierSettings.getSize(c.activity, type);
		int color = MagnifierSettings.getColor(c.activity, type);

		StrokeItem item = (StrokeItem)selected;
		item.setColor(new ColorValue(color));
		item.toolType = type;

		// Only marker sets a DARKEN transfer mode; the other types draw normally.
		if (type.compareTo("marker") == 0)
			item.xferMode = new PorterDuffXfermode(PorterDuff.Mode.DARKEN);
		else
			item.xferMode = null;
		item.setStrokeWidth(size);

		// settings is the PaintCanvas itself once setupCanvas has run, which is what makes this
		// cast hold.
		PaintCanvas canvas  = (PaintCanvas) c.settings;
		canvas.redraw();
	}

	/**
	 * Returns true for every tool button, whether or not the tool changed. Undo and redo break out
	 * to a shared icon refresh and return false; unknown ids return false with no refresh. A tap
	 * on the already active pen, text or retouch button toggles that tool's panel. The eraser has
	 * no panel, so a repeat tap on it does nothing.
	 */
	public boolean onToolSelected(int id) {
		switch (id) {
			// Unlike the other tools, edit is reselected on every tap and leaves any open popups
			// in place.
			case R.id.draw_edit:
				selectEditTool();
				MagnifierSettings.setPen(activity, PenType.NO, isSingleMode);
				refreshToolIcons();
				return true;

			case R.id.draw_eraser: {
				if (selectedToolId != id) {
					dismissPopups();
					selectEraserTool();
					MagnifierSettings.setPen(activity, PenType.OBJ_ERASER, isSingleMode);
					refreshToolIcons();
				}
				return true;
			}

			case R.id.draw_pen_style: {
				if (selectedToolId == id) {
					showPenSettings();
				} else {
					dismissPopups();
					selectBrushTool();
					MagnifierSettings.setPen(activity, PenType.BRUSH, isSingleMode);
					refreshToolIcons();
				}
				return true;
			}

			case R.id.draw_text: {
				if (selectedToolId == id) {
					showTextSettings();
				} else {
					dismissPopups();
					selectTextTool();
					MagnifierSettings.setPen(activity, PenType.TEXT, isSingleMode);
					refreshToolIcons();
				}
				return true;
			}

			case R.id.retouch_smooth:
				if (selectedToolId == id) {
					showRetouchSettings("smooth");
				} else {
					dismissPopups();
					selectSmoothTool();
					MagnifierSettings.setPen(activity, PenType.SMOOTH, isSingleMode);
					refreshToolIcons();
				}
				return true;
			case R.id.retouch_sharp:
				if (selectedToolId == id) {
					showRetouchSettings("sharp");
				} else {
					dismissPopups();
					selectSharpTool();
					MagnifierSettings.setPen(activity, PenType.SHARP, isSingleMode);
					refreshToolIcons();
				}
				return true;
			case R.id.retouch_patch:
				if (selectedToolId == id) {
					showRetouchSettings("patch");
				} else {
					dismissPopups();
					selectPatchTool();
					MagnifierSettings.setPen(activity, PenType.PATCH, isSingleMode);
					refreshToolIcons();
				}
				return true;
			case R.id.undo:
				undo();
				break;
			case R.id.redo:
				redo();
				break;
			default:
				return false;
		}
		// Only undo and redo reach this line.
		refreshToolIcons();
		return false;
	}

    /**
     * Wraps the undo listener in a ToolbarHistoryCallback before building the canvas; setupCanvas
     * depends on that wrapper type. Always returns false.
     */
    public boolean startEditing(RelativeLayout container, Bitmap buffer, UndoRedoHistory.UndoStateListener listener) {
        setupCanvas(container, buffer, new ToolbarHistoryCallback(this, listener));
		refreshToolIcons();
		return false;
    }

    /**
     * A stored pen of OBJ_ERASER or NO is replaced with BRUSH (PATCH in single mode). A new session therefore starts in
     * the eraser or edit tool never, only in a drawing or retouch tool.
     */
    public boolean setActivity(Activity activity, boolean isSingleMode) {
		// Both fields must be set before startEditing, because setupCanvas and every tool method
		// read activity and isSingleMode.
		this.activity = activity;
		this.isSingleMode = isSingleMode;
		if (MagnifierSettings.getPen(activity, isSingleMode) == PenType.OBJ_ERASER ||
				MagnifierSettings.getPen(this.activity, this.isSingleMode) == PenType.NO)
			MagnifierSettings.setPen(this.activity, isSingleMode ? PenType.PATCH : PenType.BRUSH, this.isSingleMode);
		return true;
	}

    /**
     * Writes zoom and scroll directly onto the canvas and marks it transformed. getScroll and
     * getZoom read back through getAbsScroll and getAbsZoom rather than through these fields.
     */
    public void setViewTransform(float zoom, PointF scroll) {
        canvas.scroll = scroll;
        canvas.zoom = zoom;
		canvas.transformed = true;
    }

    public PointF getScroll() {
		return canvas.getAbsScroll();
    }

	public float getZoom() {
		return canvas.getAbsZoom();
    }

	/**
	 * Keys written: ITEMS for the live list, UNDO_SIZE with UNDO_i item lists and UNDO_SELECTED_i
	 * selection indices, and the same pattern for REDO. Example: two undo levels give UNDO_SIZE =
	 * 2, UNDO_0, UNDO_1, UNDO_SELECTED_0 and UNDO_SELECTED_1. restoreState passes the same bundle
	 * to the history, which reads these keys.
	 */
	public void saveState(Bundle currentState) {
		PaintCanvas paintCanvas = (PaintCanvas) this.settings;
		currentState.putParcelableArrayList("ITEMS", paintCanvas.items);
		UndoRedoHistory history = paintCanvas.history;

		final String UNDO_SIZE = "UNDO_SIZE";
		final String UNDO_ = "UNDO_";
		final String UNDO_SELECTED = "UNDO_SELECTED_";

		// undoSelections is read at the same indices as undoStack, so the two lists must have
		// equal length; the same holds for the redo pair.
		int undoStackSize = history.undoStack.size();
		currentState.putInt(UNDO_SIZE, undoStackSize);
		for (int i = 0; i < undoStackSize; i++) {
			currentState.putParcelableArrayList(UNDO_ + i, history.undoStack.get(i));
			currentState.putInt(UNDO_SELECTED + i, history.undoSelections.get(i));
		}

		final String REDO_SIZE = "REDO_SIZE";
		final String REDO_ = "REDO_";
		final String REDO_SELECTED = "REDO_SELECTED_";
		int redoStackSize = history.redoStack.size();
		currentState.putInt(REDO_SIZE, redoStackSize);
		for (int i = 0; i < redoStackSize; i++) {
			currentState.putParcelableArrayList(REDO_ + i, history.redoStack.get(i));
			currentState.putInt(REDO_SELECTED + i, history.redoSelections.get(i));
		}
	}

	/**
	 * Runs while holding the canvas monitor, so other code that synchronizes on the canvas waits
	 * until the whole restore is done. Every restored item, both live ones and those in each undo
	 * and redo level, is given this canvas as owner before the redraw.
	 */
	public void restoreState(Bundle savedInstanceState) {
		PaintCanvas paintCanvas = (PaintCanvas)this.settings;
		synchronized (paintCanvas) {
			paintCanvas.items = savedInstanceState.getParcelableArrayList("ITEMS");
			paintCanvas.history.restoreState(savedInstanceState);
			// Runs after the history restore and before the owners are set.
			paintCanvas.refreshItems();
			for (PaintItem i : paintCanvas.items) {
				i.setOwner(null);
				if (i.getOwner() == null)
					i.setOwner(paintCanvas);
			}
			// The undo and redo levels hold items of their own, which need the canvas too.
			for (List<ArrayList<PaintItem>> stack : java.util.Arrays.asList(paintCanvas.history.undoStack,
					paintCanvas.history.redoStack))
				for (ArrayList<PaintItem> level : stack)
					for (PaintItem i : level)
						i.setOwner(paintCanvas);
			// The item cache is rebuilt only when the canvas already has one.
			if (paintCanvas.itemCache != null)
				paintCanvas.restoreItems(paintCanvas.items);
			paintCanvas.redraw();
		}
	}

	/**
	 * Dismisses only the popups that are showing and clears their references; a popup that exists
	 * but is not showing keeps its reference. The canvas popup link is cleared in every case.
	 */
	public final void dismissPopups() {
		if (penPopup != null && penPopup.isShowing()) {
			penPopup.dismiss();
			penPopup = null;
		}
		if (textPopup != null && textPopup.isShowing()) {
			textPopup.dismiss();
			textPopup = null;
		}
		if (colorPopup != null && colorPopup.isShowing()) {
			colorPopup.dismiss();
			colorPopup = null;
		}
		canvas.setPopup(null);
	}

	/**
	 * The only tool that turns edit mode on. Every other select method calls setEditMode(false),
	 * which also clears the selection.
	 */
	public final void selectEditTool() {
		setEditMode(true);
		settings.setPen(PenType.NO);
		settings.setShape(StrokeShape.HAND_WRITE);
		selectedToolId = R.id.draw_edit;
	}

	/**
	 * Opens text input prefilled with the item's text and hands the result to TextEditCallback for
	 * that item. Non-text items are ignored, and nothing opens while the activity is finishing.
	 */
	public final void showTextEditor(SelectableItem selItem) {
		if (!(selItem instanceof TextItem))
			return;
		TextItem ti = (TextItem) selItem;
		if (!activity.isFinishing())
			if (ti != null)
				FileUtils.showTextInput(activity, ti.text, new TextEditCallback(this, ti));
	}

	/**
	 * Builds the canvas, selection controller and gesture detector, then adds the canvas to
	 * container. The cast needs a ToolbarHistoryCallback listener, which is what startEditing
	 * passes, and the first call reports no undo and no redo. The stored pen is applied again at
	 * the end, once selection exists, because setEditMode(false) calls into the selection.
	 */
	public void setupCanvas(RelativeLayout container, Bitmap buffer, UndoRedoHistory.UndoStateListener undoListener) {

		((ToolbarHistoryCallback) undoListener).onUndoRedoChanged(false, false);

		final CanvasSetupCallback setupCallback = new CanvasSetupCallback() {
			@Override
			public void configure(PaintSettings pSettings) {
				// Seeds brush values first, so the pen switch that follows overrides them for the
				// text and retouch tools.
				pSettings.setSize(MagnifierSettings.getSize(activity, MagnifierSettings.getBrushType(activity)));
				pSettings.setType(MagnifierSettings.getBrushType(activity));
				pSettings.setPen(PenType.BRUSH);
				pSettings.setShape(StrokeShape.HAND_WRITE);
				pSettings.setColor(new ColorValue(MagnifierSettings
						.getColor(activity, MagnifierSettings.getBrushType(activity))));
				pSettings.setZoomerScale(brushSettings.zoomerScale);
				switch (MagnifierSettings.getPen(activity, isSingleMode)) {
					case OBJ_ERASER:
						selectEraserTool();
						break;
					case NO:
						selectEditTool();
						break;
					case BRUSH:
						selectBrushTool();
						break;
					case TEXT:
						selectTextTool();
						break;
					case SMOOTH:
						selectSmoothTool();
						break;
					case SHARP:
						selectSharpTool();
						break;
					case PATCH:
						selectPatchTool();
						break;
					case MASK:
						selectMaskTool();
						break;
					default:
						selectEditTool();
				}
			}
		};

		// From here on settings and canvas are one object; the PaintCanvas casts elsewhere rely on
		// this.
		settings = canvas = new PaintCanvas(activity, buffer, true, setupCallback, null, undoListener);
		// With the eraser, selecting an item removes it. For other pens, a touch on the current
		// selection opens either the text editor (text pen) or an item menu.
		SelectionController.SelectionListener selListener = new SelectionController.SelectionListener() {
			@Override
			public void onSelectionChanged(PaintSettings currentSettings, SelectableItem item, boolean
                selected, boolean touched) {
				// With the eraser, an item is deleted as soon as it is selected, and the canvas
				// redraws.
				if (currentSettings.getPen() == PenType.OBJ_ERASER && selected) {
					PaintCanvas paintCanvas = (PaintCanvas) currentSettings;
					paintCanvas.removeItem(item, false);
					paintCanvas.redraw();
				} else if (selected && item == selection.selected && touched) {
					if (settings.getPen() == PenType.TEXT) {
						showTextEditor(item);
					} else {
						List<PaintItem> items = settings.getAllItem();
						final int itemPos = items.indexOf(item);

						// A small inflated view is added to the canvas to anchor the menu.
						// MenuDismissListener receives it together with the controller.
						final View menuAnchor = ((LayoutInflater) activity.getSystemService
							(Context.LAYOUT_INFLATER_SERVICE)).inflate(R
							.layout.dummy, null);
						canvas.addView(menuAnchor, ViewGroup.LayoutParams
							.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						menuAnchor.setRight(canvas.getWidth() / 2);
						menuAnchor.setTop(canvas.getWidth() / 2);

						PopupMenu popupMenu = new PopupMenu(activity, menuAnchor);
						popupMenu.setGravity(Gravity.TOP);
						android.view.MenuInflater inflater = popupMenu.getMenuInflater();
						inflater.inflate(R.menu.edit_item, popupMenu.getMenu());

						// Reorder entries are dropped at the ends of the list: the first item
						// loses down and the last loses up. Example: with three items, itemPos 0
						// keeps up and drops down; a single item drops both. Non-text items also
						// lose edit.
						final boolean isLast = itemPos == settings.getAllItem().size() - 1;
						final boolean isFirst = itemPos == 0;
						final boolean isNotText = !(item instanceof TextItem);

						if (isFirst)
							popupMenu.getMenu().removeItem(R.id.menu_down);

						if (isLast)
							popupMenu.getMenu().removeItem(R.id.menu_up);

						if (isNotText)
							popupMenu.getMenu().removeItem(R.id.menu_edit);

						popupMenu.setOnMenuItemClickListener(new ItemMenuListener(PaintToolController.this, item));
						popupMenu.setOnDismissListener(new MenuDismissListener(PaintToolController.this, menuAnchor));
						popupMenu.show();
					}
				}
			}

			// With the text pen, a tap on empty canvas opens empty text input, and
			// TextPlaceCallback gets the tap coordinates for placing the new item. The brush
			// branch does nothing.
			@Override
			public void onCanvasTap(PaintSettings currentSettings, float
                x0, float y0) {
				if (settings.getPen() == PenType.TEXT) {
					if (!activity.isFinishing())
						FileUtils.showTextInput(activity, null, new
                            TextPlaceCallback(PaintToolController.this, x0, y0));
				} else if (settings.getPen() == PenType.BRUSH) {
				}
			}
		};
		// The selection controller must exist before the gesture detector, which is built around
		// it.
		selection = new SelectionController(canvas, selListener);
		PaintGestureDetector defaultDetector = new PaintGestureDetector(activity.getApplicationContext(), selection);
		canvas.setDefaultTouchDetector(defaultDetector);
		container.addView(canvas, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Same pen-to-tool mapping as in configure; any pen value not listed falls back to the
		// edit tool.
		switch (MagnifierSettings.getPen(activity, isSingleMode)) {
			case OBJ_ERASER:
				selectEraserTool();
				break;
			case NO:
				selectEditTool();
				break;
			case BRUSH:
				selectBrushTool();
				break;
			case TEXT:
				selectTextTool();
				break;
			case SMOOTH:
				selectSmoothTool();
				break;
			case SHARP:
				selectSharpTool();
				break;
			case PATCH:
				selectPatchTool();
				break;
			case MASK:
				selectMaskTool();
				break;
			default:
				selectEditTool();
		}
	}

	/**
	 * Leaving edit mode also clears the selection without notifying through a touch.
	 */
	public final void setEditMode(boolean editMode)
	{
		canvas.setEditMode(editMode);
		if (!editMode)
			selection.select(null, false);
	}

	public final void selectEraserTool()
	{
		setEditMode(false);
		settings.setPen(PenType.OBJ_ERASER);
		selectedToolId = R.id.draw_eraser;
	}

	/**
	 * Loads text size, color, font, underline, alignment and style from stored settings.
	 * st_text_align 1 maps to CENTER, 2 to RIGHT, and any other value to LEFT.
	 */
	public final void selectTextTool() {
		setEditMode(false);
		settings.setPen(PenType.TEXT);
		settings.setSize(MagnifierSettings.getTextSize(activity));
		settings.setColor(new ColorValue(MagnifierSettings.getTextColor(activity)));
		settings.setFontFamily(MagnifierSettings.getFontFamily(activity));
		settings.setUnderlined(MagnifierSettings.isUnderlined(activity));
		int align = PreferenceManager.getDefaultSharedPreferences(activity).getInt("st_text_align", 0);
		settings.setAlign(align == 1 ? Paint.Align.CENTER : align == 2 ? Paint.Align.RIGHT : Paint.Align.LEFT);

		int style = Typeface.NORMAL;
		boolean isBold = MagnifierSettings.isBold(activity);
		boolean isItalic = MagnifierSettings.isItalic(activity);
		// Example: bold and italic both stored give BOLD_ITALIC; italic alone gives ITALIC;
		// neither gives NORMAL.
		if (isItalic && isBold)
			style = Typeface.BOLD_ITALIC;
		else if (isBold)
			style = Typeface.BOLD;
		else if (isItalic)
			style = Typeface.ITALIC;
		settings.setFontStyle(style);
		selectedToolId = R.id.draw_text;
	}

	/**
	 * The retouch tools follow one pattern: default stroke color, size and strength stored under
	 * the type name, and that name set as the type.
	 */
	public final void selectPatchTool()
	{
		setEditMode(false);
		settings.setPen(PenType.PATCH);
		settings.setColor(StrokeItem.defaultColor(settings));
		settings.setSize(MagnifierSettings.getSize(activity, "patch"));
		settings.setStrength(MagnifierSettings.getStrength(activity, "patch"));
		settings.setType("patch");
		settings.setShape(StrokeShape.HAND_WRITE);
		selectedToolId = R.id.retouch_patch;
	}

	public final void selectSmoothTool()
	{
		setEditMode(false);
		settings.setPen(PenType.SMOOTH);
		settings.setColor(StrokeItem.defaultColor(settings));
		settings.setSize(MagnifierSettings.getSize(activity, "smooth"));
		settings.setStrength(MagnifierSettings.getStrength(activity, "smooth"));
		settings.setType("smooth");
		settings.setShape(StrokeShape.HAND_WRITE);
		selectedToolId = R.id.retouch_smooth;
	}

	public final void selectSharpTool() {
		setEditMode(false);
		settings.setPen(PenType.SHARP);
		settings.setColor(StrokeItem.defaultColor(settings));
		settings.setSize(MagnifierSettings.getSize(activity, "sharp"));
		settings.setStrength(MagnifierSettings.getStrength(activity, "sharp"));
		settings.setType("sharp");
		settings.setShape(StrokeShape.HAND_WRITE);
		selectedToolId = R.id.retouch_sharp;
	}

	/**
	 * Uses a fixed color and sets selectedToolId to the patch button id, so the patch icon shows
	 * as selected; toolIconTable has no mask row.
	 */
	public void selectMaskTool()
	{
		setEditMode(false);
		settings.setPen(PenType.MASK);
		settings.setColor(new ColorValue(0x7fff0000));
		settings.setSize(MagnifierSettings.getSize(activity, "mask"));
		settings.setStrength(MagnifierSettings.getStrength(activity, "mask"));
		settings.setType("mask");
		settings.setShape(StrokeShape.HAND_WRITE);
		selectedToolId = R.id.retouch_patch;
	}

	/**
	 * Size and color are read for the stored brush type, so each brush type keeps its own size and
	 * color.
	 */
	public final void selectBrushTool() {
		setEditMode(false);
		settings.setSize(MagnifierSettings.getSize(activity, MagnifierSettings.getBrushType(activity)));
		settings.setType(MagnifierSettings.getBrushType(activity));
		settings.setPen(PenType.BRUSH);
		settings.setShape(StrokeShape.HAND_WRITE);
		settings.setColor(new ColorValue(MagnifierSettings
				.getColor(activity, MagnifierSettings.getBrushType(activity))));
		selectedToolId = R.id.draw_pen_style;
	}

	/**
	 * Pushes the current item list onto the undo stack, with the selected item replaced by a copy
	 * and its index saved alongside. It then replaces the list with the top redo level and selects
	 * the item at that level's saved index. The list snapshot is shallow; copying the selected
	 * item keeps later in-place edits to the live object out of the saved level.
	 */
	public void redo() {
		SelectableItem selItem = selection.selected;
		{
			int pos = -1;
			PaintCanvas paintCanvas  = (PaintCanvas) settings;
			UndoRedoHistory undoRedoHistory = paintCanvas.history;
			List<PaintItem> items = paintCanvas.items;
			if (undoRedoHistory.redoStack.size() > 0) {
				ArrayList<PaintItem> saved = new ArrayList<>(items);
				if (selItem != null)
					pos = saved.indexOf(selItem);
				if (pos >= 0)
					saved.set(pos, selItem.copy());
				undoRedoHistory.undoStack.add(saved);
				undoRedoHistory.undoSelections.add(pos);
				// Keeps the five newest undo levels. Example: pushing a sixth level removes index
				// 0 from both undoStack and undoSelections.
				if (undoRedoHistory.undoStack.size() > 5) {
					undoRedoHistory.undoStack.remove(0);
					undoRedoHistory.undoSelections.remove(0);
				}
				items.clear();
				items.addAll(undoRedoHistory.redoStack.remove(undoRedoHistory.redoStack.size() - 1));
				UndoRedoHistory.UndoStateListener listener = undoRedoHistory.listener;
				if (listener != null)
					listener.onUndoRedoChanged(undoRedoHistory.undoStack.size() > 0, undoRedoHistory.redoStack.size()
							> 0);
				// pos now holds the selection index saved with the restored level, which may be
				// -1.
				pos = undoRedoHistory.redoSelections.remove(undoRedoHistory.redoSelections
						.size() - 1);
			}
			// When no index was saved and the old selection is no longer in the list, the
			// selection is cleared.
			if (pos == -1 && selItem != null && settings.getAllItem().indexOf(selItem) == -1)
				selection.select(null, true);
			if (pos != -1) {
				selItem = null;
				List<PaintItem> its = settings.getAllItem();
				// An index past the end of the restored list selects nothing.
				if (pos < its.size())
					selItem = (SelectableItem) its.get(pos);
				selection.select(selItem, true);
			}
		}
		PaintCanvas canvas  = (PaintCanvas) settings;
		canvas.setMode(2);
		canvas.redraw();
	}

	/**
	 * Mirror image of redo, with the two stacks swapped. This method places no size limit on the
	 * redo stack it pushes to.
	 */
	public void undo() {
		SelectableItem selItem = selection.selected;
		{
			int pos = -1;
			PaintCanvas paintCanvas = (PaintCanvas) settings;
			UndoRedoHistory undoRedoHistory = paintCanvas.history;
			List<PaintItem> items = paintCanvas.items;
			if (undoRedoHistory.undoStack.size() > 0) {
				ArrayList<PaintItem> saved = new ArrayList<>(items);
				if (selItem != null)
					pos = saved.indexOf(selItem);
				if (pos >= 0)
					saved.set(pos, selItem.copy());
				undoRedoHistory.redoStack.add(saved);
				undoRedoHistory.redoSelections.add(pos);
				items.clear();
				items.addAll(undoRedoHistory.undoStack.remove(undoRedoHistory.undoStack.size() - 1));
				UndoRedoHistory.UndoStateListener listener = undoRedoHistory.listener;
				if (listener != null)
					listener.onUndoRedoChanged(undoRedoHistory.undoStack.size() > 0, undoRedoHistory.redoStack.size()
							> 0);
				pos = undoRedoHistory.undoSelections.remove(undoRedoHistory.undoSelections
						.size() - 1);
			}
			if (pos == -1 && selItem != null && settings.getAllItem().indexOf(selItem) == -1)
				selection.select(null, true);
			if (pos != -1) {
				selItem = null;
				List<PaintItem> its = settings.getAllItem();
				if (pos < its.size())
					selItem = (SelectableItem) its.get(pos);
				selection.select(selItem, true);
			}
		}
		PaintCanvas canvas  = (PaintCanvas) settings;
		canvas.setMode(2);
		canvas.redraw();
	}

	/**
	 * Marks with done every preset whose background color equals color and clears the mark on the
	 * others. If no preset matches, the last button, which opens the custom picker, gets the mark
	 * instead. Example: a color equal to btn3's background marks btn3 and clears btn8. Presets
	 * without a ColorDrawable background are left unchanged.
	 */
	public final void updateColorButtons(int color, View view)
	{
		final int[] buttonTable =
				{
						R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7,
                        R.id.btn8
				};
		boolean selected = false;
		for (int i = 0; i < buttonTable.length - 1; i++)
		{
			ImageButton btn = view.findViewById(buttonTable[i]);
			Drawable d = btn.getBackground();
			if (d instanceof ColorDrawable)
			{
				if (color == ((ColorDrawable) d).getColor())
				{
					selected = true;
					btn.setImageResource(R.drawable.done);
				}
				else
					btn.setImageDrawable(null);
			}
		}
		ImageButton custBtn = view.findViewById(buttonTable[buttonTable.length - 1]);
		if (selected)
			custBtn.setImageDrawable(null);
		else
			custBtn.setImageResource(R.drawable.done);
	}

	/**
	 * Highlights the button for the stored brush type; any other type leaves all three icons
	 * unchanged.
	 */
	public final void updateBrushTypeButtons(Activity activity, View view)
	{
		ImageButton btnPen = view.findViewById(R.id.brush);
		ImageButton btnMarker = view.findViewById(R.id.marker);
		ImageButton btnAirbrush = view.findViewById(R.id.airbrush);

		String type = MagnifierSettings.getBrushType(activity);
		switch (type)
		{
			case "brush":
				btnPen.setImageResource(R.drawable.brush_sel);
				btnMarker.setImageResource(R.drawable.marker);
				btnAirbrush.setImageResource(R.drawable.airbrush);
				break;
			case "marker":
				btnPen.setImageResource(R.drawable.brush);
				btnMarker.setImageResource(R.drawable.marker_sel);
				btnAirbrush.setImageResource(R.drawable.airbrush);
				break;
			case "airbrush":
				btnPen.setImageResource(R.drawable.brush);
				btnMarker.setImageResource(R.drawable.marker);
				btnAirbrush.setImageResource(R.drawable.airbrush_sel);
				break;
		}
	}

	/**
	 * Rebuilds the preview from stored text settings, combining bold and italic into one typeface
	 * style the same way selectTextTool does.
	 */
	public final void updateFontView(View view) {
		FontView fontView = (FontView) view.findViewById(R.id.font_view);
		fontView.fontColor = MagnifierSettings.getTextColor(fontView.getContext());
		fontView.fontFamily = MagnifierSettings.getFontFamily(fontView.getContext());
		fontView.underlined = MagnifierSettings.isUnderlined(fontView.getContext());
		int style = Typeface.NORMAL;
		boolean isBold = MagnifierSettings.isBold(fontView.getContext());
		boolean isItalic = MagnifierSettings.isItalic(fontView.getContext());
		if (isItalic && isBold)
			style = Typeface.BOLD_ITALIC;
		else if (isBold)
			style = Typeface.BOLD;
		else if (isItalic)
			style = Typeface.ITALIC;
		fontView.fontStyle = style;
		fontView.invalidate();
	}

	/**
	 * The underline icon is always refreshed. Bold and italic are shown and refreshed only for a
	 * known font position; -1 leaves their visibility and icons as they are.
	 */
	public final void updateTextStyleButtons(View view, int fontPosition) {
		ImageButton btnBold = view.findViewById(R.id.bold);
		ImageButton btnItalic = view.findViewById(R.id.italic);
		ImageButton btnUnderlined = view.findViewById(R.id.underlined);
		btnUnderlined.setImageResource(MagnifierSettings.isUnderlined(activity) ? R.drawable
				.underlined_sel : R.drawable.underlined);
		if (fontPosition != -1) {
			btnBold.setVisibility(View.VISIBLE);
			btnBold.setImageResource(
					MagnifierSettings.isBold(activity) ? R.drawable.bold_sel : R.drawable.bold);
			btnItalic.setVisibility(View.VISIBLE);
			btnItalic.setImageResource(
					MagnifierSettings.isItalic(activity) ? R.drawable.italic_sel : R.drawable.italic);
		}
	}

	/**
	 * Maps st_text_align in the same way as selectTextTool, with unknown values treated as LEFT.
	 */
	public final void updateAlignButtons(View view) {
		ImageButton btnAlignLeft = view.findViewById(R.id.align_left);
		ImageButton btnAlignCenter = view.findViewById(R.id.align_center);
		ImageButton btnAlignRight = view.findViewById(R.id.align_right);
		Paint.Align align = Paint.Align.LEFT;
		int alignPref  = PreferenceManager.getDefaultSharedPreferences(activity).getInt("st_text_align", 0);
		if (alignPref != 0) {
			if (alignPref != 1) {
				if (alignPref == 2) {
					align = Paint.Align.RIGHT;
				}
			} else {
				align = Paint.Align.CENTER;
			}
		}
		switch (align) {
			case LEFT:
				btnAlignLeft.setImageResource(R.drawable.align_left_sel);
				btnAlignCenter.setImageResource(R.drawable.align_center);
				btnAlignRight.setImageResource(R.drawable.align_right);
				break;
			case CENTER:
				btnAlignLeft.setImageResource(R.drawable.align_left);
				btnAlignCenter.setImageResource(R.drawable.align_center_sel);
				btnAlignRight.setImageResource(R.drawable.align_right);
				break;
			case RIGHT:
				btnAlignLeft.setImageResource(R.drawable.align_left);
				btnAlignCenter.setImageResource(R.drawable.align_center);
				btnAlignRight.setImageResource(R.drawable.align_right_sel);
				break;
		}
	}

	/**
	 * Works as a toggle: if penPopup is showing, it is closed and nothing opens. Otherwise any
	 * text or color popup is closed and a retouch panel for type is built into penPopup, so
	 * retouch panels and the brush panel share that slot.
	 */
	public void showRetouchSettings(final String type) {
		if (penPopup != null && penPopup.isShowing()) {
			penPopup.dismiss();
			penPopup = null;
			canvas.setPopup(null);
			return;
		}
		if (textPopup != null && textPopup.isShowing()) {
			textPopup.dismiss();
			textPopup = null;
			canvas.setPopup(null);
		}
		if (colorPopup != null && colorPopup.isShowing()) {
			colorPopup.dismiss();
			colorPopup = null;
		}
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService
			(Context.LAYOUT_INFLATER_SERVICE);

		final View panelView = layoutInflater.inflate(R.layout.sp_retouch_settings, null);
		penPopup = new PopupWindow(activity);
		penPopup.setContentView(panelView);

		penPopup.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
		penPopup.setHeight(1);
		penPopup.setWidth(1);

		final SeekBar	seekBar = panelView.findViewById(R.id.brush_size);
		final SeekBar	strengthBar = panelView.findViewById(R.id.strength);
		// Patch and mask have no strength control. The bar and its label are made INVISIBLE, so
		// they still take their layout space.
		if (type.compareTo("patch") == 0 || type.compareTo("mask") == 0)
		{
			strengthBar.setVisibility(View.INVISIBLE);
			panelView.findViewById(R.id.strength_text).setVisibility(View.INVISIBLE);
		}
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.close:
					penPopup.dismiss();
					penPopup = null;
					canvas.setPopup(null);
					break;
				}
			}
		};
		panelView.findViewById(R.id.close).setOnClickListener(listener);

		// Range 0..100 maps to sizes 1..101 through the +1 in the listener, which is why the
		// stored size is shown as size - 1.
		seekBar.setMax(100);
		seekBar.setProgress(MagnifierSettings.getSize(activity, type) - 1);

		// Strength 0..5 is stored as it stands, with no offset.
		strengthBar.setMax(5);
		strengthBar.setProgress(MagnifierSettings.getStrength(activity, type));

		final PenSizeView penSizeView = panelView.findViewById(R.id.brush_size_view);
		penSizeView.strokeWidth = MagnifierSettings.getSize(activity, type);
		penSizeView.invalidate();
		penSizeView.penColor = 0xffff0000;
		penSizeView.invalidate();

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
				// Only user drags write settings; the setProgress calls above arrive with the flag
				// false and are ignored.
				if (arg2) {
					// The slider runs 0..100 and the stored size is progress + 1, so the size is
					// never 0. For example, progress 5 stores size 6.
					progress++;
					penSizeView.strokeWidth = progress;
					penSizeView.invalidate();
					settings.setSize(progress);
					MagnifierSettings.setSize(activity, type, progress);
					applySettingsToSelection(PaintToolController.this);
				}
			}
		});
		strengthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
				if (arg2) {
					settings.setStrength(progress);
					// Stored under st_<type>_strength, for example st_smooth_strength for the
					// smooth tool.
					PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("st_" + type +
							"_strength", progress).apply();
				}
			}
		});

		penPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});
		// The negative y offset of the canvas height lifts the drop-down from the canvas bottom to
		// its top, so the panel sits 50 px in from the canvas's top-left corner.
		penPopup.showAsDropDown(canvas, 50, -canvas.getHeight() + 50);
		canvas.setPopup(penPopup);
		// Dragging the panel moves its window. The offset is the raw screen position minus the
		// down point inside the panel, so the grab point stays under the finger. Example: down at
		// (20, 10) and finger at raw (300, 400) place the window at (280, 390), and the canvas
		// gets the same dragX and dragY. Returning true consumes every touch on the panel.
		panelView.setOnTouchListener(new View.OnTouchListener() {
			private int startX;
			private int startY;
			private int offsetX;
			private int offsetY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        startX = (int) event.getX();
                        startY = (int) event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE: {
                        offsetX = (int) event.getRawX() - startX;
                        offsetY = (int) event.getRawY() - startY;
                        penPopup.update(offsetX,offsetY,-1,-1,true);
                        canvas.dragX = offsetX;
                        canvas.dragY = offsetY;
                        break;
                    }
				}
				return true;
			}
		});
	}

	/**
	 * Closes the pen and color popups before the toggle check. A tap while the text panel is
	 * showing only closes it.
	 */
	public final void showTextSettings()
	{
		if (penPopup != null && penPopup.isShowing())
		{
			penPopup.dismiss();
			penPopup = null;
			canvas.setPopup(null);
		}
		if (colorPopup != null && colorPopup.isShowing())
		{
			colorPopup.dismiss();
			colorPopup = null;
		}

		if (textPopup != null && textPopup.isShowing())
		{
			textPopup.dismiss();
			textPopup = null;
			canvas.setPopup(null);
			return;
		}

		LayoutInflater layoutInflater = (LayoutInflater)activity
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View panelView = layoutInflater.inflate(R.layout.sp_text_settings, null);
		textPopup = new PopupWindow(activity);
		textPopup.setContentView(panelView);

		textPopup.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		textPopup.setHeight(1);
		textPopup.setWidth(1);

		final Spinner	fontSpinner = (Spinner)panelView.findViewById(R.id.fonts);
		// Spinner entries come from this list in order, so a spinner position indexes both
		// fontNames and fontList.
		final	List<FontRegistry.FontEntry>	fontList = FontRegistry.getFonts();

		//	setup controls
		View.OnClickListener listener = new TextSettingsClickListener(this, panelView, fontSpinner,
				fontList);
		panelView.findViewById(R.id.close).setOnClickListener(listener);
		panelView.findViewById(R.id.btn1).setOnClickListener(listener);
		panelView.findViewById(R.id.btn2).setOnClickListener(listener);
		panelView.findViewById(R.id.btn3).setOnClickListener(listener);
		panelView.findViewById(R.id.btn4).setOnClickListener(listener);
		panelView.findViewById(R.id.btn5).setOnClickListener(listener);
		panelView.findViewById(R.id.btn6).setOnClickListener(listener);
		panelView.findViewById(R.id.btn7).setOnClickListener(listener);
		panelView.findViewById(R.id.btn8).setOnClickListener(listener);
		panelView.findViewById(R.id.bold).setOnClickListener(listener);
		panelView.findViewById(R.id.italic).setOnClickListener(listener);
		panelView.findViewById(R.id.underlined).setOnClickListener(listener);
		panelView.findViewById(R.id.align_left).setOnClickListener(listener);
		panelView.findViewById(R.id.align_center).setOnClickListener(listener);
		panelView.findViewById(R.id.align_right).setOnClickListener(listener);

		//	font family selection
		final ArrayList<String>	fontNames = new ArrayList<String>();
		int fontCount = fontList.size();
		for (int i = 0; i < fontCount; i++)
		{
			fontNames.add(fontList.get(i).name);
		}
		FontNameAdapter adapter = new FontNameAdapter(activity, android.R.layout.simple_spinner_item, fontNames);
		fontSpinner.setAdapter(adapter);
		//	default font
		String defFamily = MagnifierSettings.getFontFamily(activity);
		// If the stored family is not in the list, the spinner keeps its default selection and the
		// style buttons are not refreshed.
		int pos = fontNames.indexOf(defFamily);

		if (pos != -1)
		{
			fontSpinner.setSelection(pos);
			updateTextStyleButtons(panelView, pos);
		}
		updateColorButtons(MagnifierSettings.getTextColor(activity), panelView);
		updateAlignButtons(panelView);
		updateFontView(panelView);
		// A chosen font is stored under sp_fontfamily and applied, with the current style, to a
		// selected text item.
		fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
				settings.setFontFamily(fontNames.get(position));
				PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("sp_fontfamily", fontNames
					.get(position)).apply();
				updateTextStyleButtons(panelView, position);
				SelectableItem selItem = selection.selected;
				if (selItem != null && selItem instanceof TextItem)
					((TextItem)selItem).setFont(fontNames.get(position), settings.getFontStyle());
				updateFontView(panelView);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		final SeekBar	seekBar = panelView.findViewById(R.id.brush_size);
		// Range 0..400 maps to text sizes 2..402 through the +2 in the listener, so the stored
		// size is shown as size - 2.
		seekBar.setMax(400);
		seekBar.setProgress(MagnifierSettings.getTextSize(activity) - 2);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser)
				{
					// Example: progress 10 stores text size 12. The smallest possible size is 2.
					progress += 2;
					settings.setSize(progress);
					PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("st_text_size", progress)
						.apply();
					SelectableItem selItem = selection.selected;
					if (selItem != null && selItem instanceof TextItem)
						((TextItem)selItem).setTextSize(settings.getSize());
				}
			}
		});
		// Closing the text panel also closes a color picker that was opened from it.
		textPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (colorPopup != null && colorPopup.isShowing()) {
					colorPopup.dismiss();
					colorPopup = null;
				}
			}
		});
		textPopup.showAsDropDown(canvas, 50, -canvas.getHeight() + 50);
		canvas.setPopup(textPopup);
		panelView.setOnTouchListener(new View.OnTouchListener() {
			private	int startX;
			private	int startY;
			private	int offsetX;
			private	int offsetY;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        startX = (int) event.getX();
                        startY = (int) event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE: {
                        offsetX = (int) event.getRawX() - startX;
                        offsetY = (int) event.getRawY() - startY;
                        textPopup.update(offsetX, offsetY, -1, -1, true);
                        canvas.dragX = offsetX;
                        canvas.dragY = offsetY;
                        break;
                    }
				}
				return true;
			}
		});
	}

	/**
	 * Toggles the brush panel in penPopup; opening it closes any text and color popups. Presets,
	 * the custom color button, the brush type buttons and close all go to one
	 * PenSettingsClickListener, which shares the preview, the panel and the size bar.
	 */
	public final void	showPenSettings()
	{
		if (penPopup != null && penPopup.isShowing()) {
			penPopup.dismiss();
			penPopup = null;
			canvas.setPopup(null);
			return;
		}
		if (textPopup != null && textPopup.isShowing())
		{
			textPopup.dismiss();
			textPopup = null;
			canvas.setPopup(null);
		}
		if (colorPopup != null && colorPopup.isShowing()) {
			colorPopup.dismiss();
			colorPopup = null;
		}

		LayoutInflater layoutInflater = (LayoutInflater)activity
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View panelView = layoutInflater.inflate(R.layout.sp_pen_settings, null);
		penPopup = new PopupWindow(activity);
		penPopup.setContentView(panelView);

		penPopup.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		penPopup.setHeight(1);
		penPopup.setWidth(1);

		//	base stroke width
		final SeekBar	seekBar = panelView.findViewById(R.id.brush_size);

		final PenSizeView penSizeView = panelView.findViewById(R.id.brush_size_view);
		penSizeView.strokeWidth = MagnifierSettings.getSize(activity, MagnifierSettings.getBrushType(activity));
		penSizeView.invalidate();
		penSizeView.penColor = MagnifierSettings.getColor(activity, MagnifierSettings.getBrushType(activity));
		penSizeView.invalidate();

		PenSettingsClickListener listener = new PenSettingsClickListener(this, penSizeView,
				panelView, seekBar);
		panelView.findViewById(R.id.close).setOnClickListener(listener);
		panelView.findViewById(R.id.btn1).setOnClickListener(listener);
		panelView.findViewById(R.id.btn2).setOnClickListener(listener);
		panelView.findViewById(R.id.btn3).setOnClickListener(listener);
		panelView.findViewById(R.id.btn4).setOnClickListener(listener);
		panelView.findViewById(R.id.btn5).setOnClickListener(listener);
		panelView.findViewById(R.id.btn6).setOnClickListener(listener);
		panelView.findViewById(R.id.btn7).setOnClickListener(listener);
		panelView.findViewById(R.id.btn8).setOnClickListener(listener);
		panelView.findViewById(R.id.brush).setOnClickListener(listener);
		panelView.findViewById(R.id.marker).setOnClickListener(listener);
		panelView.findViewById(R.id.airbrush).setOnClickListener(listener);

		// Range 0..60 gives sizes 1..61 through the +1 in the listener.
		seekBar.setMax(60);
		seekBar.setProgress(MagnifierSettings.getSize(activity, MagnifierSettings.getBrushType(activity)) - 1);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
				if (arg2)
				{
					// The size is progress + 1, so progress 0 stores size 1 and the size never
					// reaches 0. It is written for the current brush type and then applied to a
					// selected stroke.
					progress++;
					penSizeView.strokeWidth = progress;
					penSizeView.invalidate();
					settings.setSize(progress);
					MagnifierSettings.setSize(activity, MagnifierSettings.getBrushType(activity), progress);
					applySettingsToSelection(PaintToolController.this);
				}
			}
		});
		updateBrushTypeButtons(activity, panelView);
		updateColorButtons(MagnifierSettings.getColor(activity, MagnifierSettings.getBrushType(activity)), panelView);
		penPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (colorPopup != null && colorPopup.isShowing()) {
					colorPopup.dismiss();
					colorPopup = null;
				}
			}
		});
		penPopup.showAsDropDown(canvas, 50, -canvas.getHeight() + 50);
		canvas.setPopup(penPopup);
		panelView.setOnTouchListener(new View.OnTouchListener() {
			private	int startX;
			private	int startY;
			private	int offsetX;
			private	int offsetY;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        startX = (int) event.getX();
                        startY = (int) event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE: {
                        offsetX = (int) event.getRawX() - startX;
                        offsetY = (int) event.getRawY() - startY;
                        penPopup.update(offsetX, offsetY, -1, -1, true);
                        canvas.dragX = offsetX;
                        canvas.dragY = offsetY;
                        break;
                    }
				}
				return true;
			}
		});
	}
}
