/*
 * Runs the photo editor screen, working on one mutable bitmap. On start it takes the image from
 * the activity-scoped CameraModel, from saved state, or by decoding a URI, and shows it in a
 * TouchImageView. If corner points are set, it first warps that quadrilateral upright in a
 * background CropTask. Filters run off the UI thread in FilterTask and are drawn back into the
 * same bitmap by applyResult; setupTool installs a slider-driven ImageEffect instead. Undo and
 * redo work on whole-image snapshots in the model when no tool is active, and on saved slider
 * positions when one is. The done button saves a JPEG to a new media URI and hands bitmap, zoom
 * and scroll back to the model.
 */
package app.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.widget.PopupMenu;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.calroren.cameralib.CameraLib;
import com.calroren.mycamera3.MainActivity;
import com.calroren.mycamera3.R;
import com.calroren.mycamera3.ui.editor.TouchImageView;

import app.photo.main.ActionHandle;
import app.photo.main.CropCallback;
import app.core.ui.ProgressHelper;
import app.camera.BaseCameraFragment;
import app.camera.CameraModel;
import app.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import static java.lang.Math.abs;
import static java.lang.Math.min;
import static java.lang.Math.sqrt;

public class EditorFragment extends BaseCameraFragment implements View.OnClickListener, CropCallback {
    /**
     * Options menu while it exists; onCreateOptionsMenu sets it and onDestroyOptionsMenu clears
     * it, so updateUndoRedo checks it for null.
     */
    public Menu menu;
    /**
     * Working image; it must be mutable because applyResult and undo/redo draw into it in place
     * through a Canvas, and the image view shows this same object.
     */
    public Bitmap bitmap;
    /**
     * Activity-scoped model shared across fragments; it carries the undo/redo snapshots, change
     * count, crop points, output URI and the zoom and scroll handed between screens.
     */
    public CameraModel editState;
    public TouchImageView imageView;
    /**
     * Active slider effect, or null; this choice switches undo/redo between image snapshots and
     * slider positions.
     */
    public ImageEffect tool;

    /**
     * Each native helper copies src into a new mutable bitmap of the same config and lets
     * CameraLib change the copy in place, so the source, which is the working bitmap, stays
     * untouched until applyResult draws the result.
     */
    public static Bitmap denoiseBitmap(EditorFragment editor, Bitmap src) {
        Bitmap result = src.copy(src.getConfig(), true);
        CameraLib.nativeDenoiseBm(result, 10, 0);
        return result;
    }

    /**
     * Runs the same denoise call as denoiseBitmap and then brightnesscontrast with fixed
     * arguments; this is the magic button's filter.
     */
    public static Bitmap denoiseAndBrighten(EditorFragment editor, Bitmap src) {
        Bitmap result = src.copy(src.getConfig(), true);
        CameraLib.nativeDenoiseBm(result, 10, 0);
        CameraLib.brightnesscontrast(result, 5, 50);
        return result;
    }

    /**
     * The only helper that passes the fragment on to its native call.
     */
    public static Bitmap colorizeBitmap(EditorFragment editor, Bitmap src) {
        Bitmap result = src.copy(src.getConfig(), true);
        CameraLib.colorizeAfterModelCheck(editor, result);
        return result;
    }

    public static Bitmap despeckleBitmap(EditorFragment editor, Bitmap src) {
        Bitmap result = src.copy(src.getConfig(), true);
        CameraLib.ocvdenoise(result);
        return result;
    }

    public static Bitmap sharpenBitmap(EditorFragment editor, Bitmap src) {
        Bitmap result = src.copy(src.getConfig(), true);
        CameraLib.unsharpmask(result);
        return result;
    }

    public static Bitmap scratchBitmap(EditorFragment editor, Bitmap src) {
        Bitmap result = src.copy(src.getConfig(), true);
        CameraLib.scratch(result);
        return result;
    }

    public static Bitmap dustBitmap(EditorFragment editor, Bitmap src) {
        Bitmap result = src.copy(src.getConfig(), true);
        CameraLib.dust(result);
        return result;
    }

    public static Bitmap medianBitmap(EditorFragment editor, Bitmap src) {
        Bitmap result = src.copy(src.getConfig(), true);
        CameraLib.median(result);
        return result;
    }

    public static Bitmap autoBitmap(EditorFragment editor, Bitmap src) {
        Bitmap result = src.copy(src.getConfig(), true);
        CameraLib.auto(result);
        return result;
    }

    /**
     * Builds a new opaque ARGB_8888 bitmap in which each channel becomes 255 minus its value.
     * Example: 0xFF336699 has red 51, green 102 and blue 153, giving 204, 153 and 102, so the
     * pixel becomes 0xFFCC9966. All pixels are held in one int array of width times height.
     */
    public static Bitmap invertBitmap(EditorFragment editor, Bitmap src) {
        int intWidth, intHeight;
        intHeight = src.getHeight();
        intWidth = src.getWidth();
        int[] arPix = new int[intWidth * intHeight];
        Bitmap output = Bitmap.createBitmap(intWidth, intHeight, Bitmap.Config.ARGB_8888);
        // Stride equals width, so row r starts at index r * width in the flat array.
        src.getPixels(arPix, 0, intWidth, 0, 0, intWidth, intHeight);
        for (int i = 0; i < arPix.length; i++) {
            int pixel = arPix[i];
            // Source alpha is dropped; every output pixel is fully opaque.
            int alpha = 0xFF;
            int red = 255 - ((pixel >> 0x10) & 0xFF);
            int green = 255 - ((pixel >> 8) & 0xFF);
            int blue = 255 - (pixel & 0xFF);
            if (red > 255) {
                red = 255;
            }
            if (green > 255) {
                green = 255;
            }
            // Repacks as 0xAARRGGBB: alpha in bits 24–31, red 16–23, green 8–15, blue 0–7.
            arPix[i] = (alpha << 0x18) | (red << 0x10) | (green << 8) | blue;
        }
        output.setPixels(arPix, 0, intWidth, 0, 0, intWidth, intHeight);
        return output;
    }

    /**
     * Tints by averaging the channels to a gray level and warming it: red is gray plus 40, green
     * is gray plus 20, blue is the gray itself. Example: (200, 100, 0) averages to 100 and becomes
     * (140, 120, 100); (250, 250, 250) becomes (255, 255, 250) after clamping.
     */
    public static Bitmap sepiaBitmap(EditorFragment editor, Bitmap src) {
        int intWidth, intHeight;
        intHeight = src.getHeight();
        intWidth = src.getWidth();
        int[] arPix = new int[intWidth * intHeight];
        Bitmap output = Bitmap.createBitmap(intWidth, intHeight, Bitmap.Config.ARGB_8888);
        src.getPixels(arPix, 0, intWidth, 0, 0, intWidth, intHeight);
        for (int i = 0; i < arPix.length; i++) {
            int pixel = arPix[i];
            int alpha = 0xFF;
            int red = (pixel >> 0x10) & 0xFF;
            int green = (pixel >> 8) & 0xFF;
            int blue = pixel & 0xFF;
            // Integer division truncates, so (1, 1, 0) gives gray 0.
            int gr = ((red + green + blue) / 3);
            red = gr + 40;
            green = gr + 20;
            blue = gr;
            // Only red and green are raised above gray, so only they need clamping; blue is an
            // average of values up to 255.
            if (red > 255) {
                red = 255;
            }
            if (green > 255) {
                green = 255;
            }
            arPix[i] = (alpha << 0x18) | (red << 0x10) | (green << 8) | blue;
        }
        output.setPixels(arPix, 0, intWidth, 0, 0, intWidth, intHeight);
        return output;
    }

    /**
     * Converts to gray with weighted luminance, giving green the most weight. Example: (100, 150,
     * 200) gives 29.89 + 88.05 + 22.8 = 140.74, cast down to 140, and pure red (255, 0, 0) gives
     * 76.
     */
    public static Bitmap grayscaleBitmap(EditorFragment editor, Bitmap src) {
        int intWidth, intHeight;
        intHeight = src.getHeight();
        intWidth = src.getWidth();
        int[] arPix = new int[intWidth * intHeight];
        Bitmap output = Bitmap.createBitmap(intWidth, intHeight, Bitmap.Config.ARGB_8888);
        src.getPixels(arPix, 0, intWidth, 0, 0, intWidth, intHeight);
        for (int i = 0; i < arPix.length; i++) {
            int pixel = arPix[i];
            int alpha = 0xFF;
            int red = (pixel >> 0x10) & 0xFF;
            int green = (pixel >> 8) & 0xFF;
            int blue = (pixel & 0xFF);
            // The cast truncates rather than rounds.
            int lum = (int) (0.2989 * red + 0.5870 * green + 0.114 * blue);
            if (lum > 255)
                red = 255;
            else
                red = lum;
            // All three channels get the same value, so the pixel is neutral gray.
            green = blue = red;
            arPix[i] = (alpha << 0x18) | (red << 0x10) | (green << 8) | blue;
        }
        output.setPixels(arPix, 0, intWidth, 0, 0, intWidth, intHeight);
        return output;
    }

    /**
     * Commits a filter result. The current image goes to setUndoBitmap first, so undo can restore
     * it. The result is then drawn at the origin over the working bitmap rather than replacing the
     * object, so the image view keeps showing the same bitmap and only needs invalidating. A
     * result smaller than the working bitmap leaves the rest unchanged; a larger one is clipped.
     */
    public static void applyResult(EditorFragment editor, Bitmap bitmap) {
        editor.editState.setUndoBitmap(editor.bitmap);
        // Runs after the snapshot, so the undo item is enabled for it.
        editor.updateUndoRedo();
        Canvas canvas = new Canvas(editor.bitmap);
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
        editor.imageView.invalidate();
    }

    /**
     * Shows or hides the up arrow while a tool is open; setupTool turns it on and handleBack turns
     * it off. Under any activity other than MainActivity it does nothing.
     */
    public final void setActionsEnabled(boolean enable) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(enable);
        }
    }

    /**
     * This does nothing until the menu exists and the model is set. onDestroyOptionsMenu clears the
     * menu again.
     */
    public final void updateUndoRedo() {
        if (menu == null || editState == null) {
            return;
        }
        MenuItem undo = menu.findItem(R.id.undo);
        MenuItem redo = menu.findItem(R.id.redo);
        // Without an active tool, undo and redo are single-step for the whole image:
        // undoBitmap holds the image before the last change, and redoBitmap holds the undone
        // image.
        if (tool == null) {
            if (undo != null) {
                undo.setEnabled(editState.undoBitmap != null);
            }
            if (redo == null) {
                return;
            }
            redo.setEnabled(editState.redoBitmap != null);
        } else {
            redo.setEnabled(false);
            undo.setEnabled(tool.isModified());
            redo.setEnabled(tool.cachedValue0 >= 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both cases return true to consume the item; ids not handled here fall through to false.
        switch (item.getItemId()) {
            case R.id.undo:
                if (tool == null) {
                    CameraModel state = editState;
                    Bitmap bm = bitmap;
                    // Undo is single-step. The current image becomes the redo snapshot, the undo
                    // snapshot is drawn over the working bitmap, and the snapshot is dropped.
                    // Example: after one filter changeCount is 1, undo brings it to 0, and redo
                    // back to 1.
                    if (state.undoBitmap != null) {
                        state.redoBitmap = bm.copy(bm.getConfig(), true);
                        Canvas canvas = new Canvas(bm);
                        canvas.drawBitmap(state.undoBitmap, 0.0f, 0.0f, null);
                        state.undoBitmap = null;
                        state.changeCount--;
                    }
                    updateUndoRedo();
                    imageView.invalidate();
                } else {
                    // Tool undo moves both sliders back to the tool's defaults and keeps the old
                    // positions for redo. It does not touch changeCount.
                    int[] progress = tool.getDefaultProgress();
                    SeekBar seekBarBrightness = (SeekBar) getActivity().findViewById(R.id.brightness);
                    SeekBar seekBarContrast = (SeekBar) getActivity().findViewById(R.id.contrast);
                    int oldBrightness = seekBarBrightness.getProgress();
                    int oldContrast = seekBarContrast.getProgress();
                    seekBarBrightness.setProgress(progress[0]);
                    seekBarContrast.setProgress(progress[1]);
                    // Written after the setProgress calls because moving a slider clears these
                    // values; set earlier, they would be wiped at once.
                    tool.cachedValue0 = oldBrightness;
                    tool.cachedValue1 = oldContrast;
                    updateUndoRedo();
                }
                return true;
            case R.id.redo:
                if (tool == null) {
                    CameraModel state = editState;
                    Bitmap bm = bitmap;
                    // Mirror of undo: the current image becomes the undo snapshot, the redo
                    // snapshot is drawn in, and the count goes back up.
                    if (state.redoBitmap != null) {
                        state.undoBitmap = bm.copy(bm.getConfig(), true);
                        Canvas canvas = new Canvas(bm);
                        canvas.drawBitmap(state.redoBitmap, 0.0f, 0.0f, null);
                        state.redoBitmap = null;
                        state.changeCount++;
                    }
                    updateUndoRedo();
                    imageView.invalidate();
                } else {
                    SeekBar seekBarBrightness = (SeekBar) getActivity().findViewById(R.id.brightness);
                    SeekBar seekBarContrast = (SeekBar) getActivity().findViewById(R.id.contrast);
                    // Both are read first: moving a slider clears the tool's cached values.
                    int cachedBrightness = tool.cachedValue0;
                    int cachedContrast = tool.cachedValue1;
                    seekBarBrightness.setProgress(cachedBrightness);
                    seekBarContrast.setProgress(cachedContrast);
                    // -1 means no saved position, which disables redo in updateUndoRedo.
                    tool.cachedValue0 = -1;
                    tool.cachedValue1 = -1;
                    updateUndoRedo();
                }
                return true;
        }
        return false;
    }

    @Override
    public boolean hasUpButton() {
        return false;
    }

    @Override
    public boolean handleHomeUp(final ActionHandle handle) {
        return handleBack(handle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity, so it is the same model instance the other screens read and
        // write.
        editState = new ViewModelProvider(requireActivity()).get(CameraModel.class);

        // A bitmap handed over in previewBitmap, for example by the done button, takes precedence.
        // The saved-state copy is used only on recreation when the model has none.
        if (savedInstanceState != null && editState.previewBitmap == null)
            bitmap = FileUtils.restoreBitmap(getContext(), savedInstanceState, "mBitmap");
        else
            bitmap = editState.previewBitmap;

        // Cleared once taken, so a later start does not pick up a stale hand-over.
        editState.previewBitmap = null;

        imageView = getActivity().findViewById(R.id.view);
        // With nothing handed over, the last saved result (outputUri) is decoded, or else the
        // original image (imageUri).
        if (bitmap == null) {
            Uri uri = editState.outputUri;
            if (uri == null) uri = editState.imageUri;

            try (InputStream stream = getActivity().getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(stream);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A picture that cannot be opened or decoded leaves the editor for the gallery, as the
            // share screen does.
            if (bitmap == null) {
                getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return;
            }
        }

        // Decoded bitmaps may be immutable; a Canvas cannot draw into them, so a mutable copy is
        // made.
        if (!bitmap.isMutable()) {
            bitmap = bitmap.copy(bitmap.getConfig(), true);
        }

        // Cropping runs only on a fresh start with points set. The task shows its own result when
        // done, replacing the bitmap set just below.
        if (editState.points != null && savedInstanceState == null) {
            new CropTask(this).execute(new Bitmap[]{bitmap});
        }

        imageView.setImageBitmap(bitmap);

        // A positive curZoom is a pending zoom and scroll from a hand-over; setting it to -1 marks
        // it applied so it is not applied twice.
        if (editState.curZoom > 0.0f) {
            imageView.setAbsZoom(editState.curZoom, editState.curScroll);
            editState.curZoom = -1.0f;
        }

        // set magic button functionality
        FloatingActionButton magic = getActivity().findViewById(R.id.fabMagic);
        FileUtils.setTooltip(magic, getActivity().getText(R.string.tt_editor_magic));
        magic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The magic button goes through FilterTask with its own id, which selects
                // denoiseAndBrighten.
                new FilterTask(EditorFragment.this, R.id.fabMagic).execute(new Bitmap[]{bitmap});
            }
        });

        // These five buttons are dispatched by id in onClick.
        getActivity().findViewById(R.id.filter).setOnClickListener(this);
        getActivity().findViewById(R.id.tune).setOnClickListener(this);
        getActivity().findViewById(R.id.draw).setOnClickListener(this);
        getActivity().findViewById(R.id.effect).setOnClickListener(this);
        getActivity().findViewById(R.id.done).setOnClickListener(this);

        updateUndoRedo();
    }

    public void onClick(View view) {
        PopupMenu popupMenu;
        // The four tool buttons each open a popup from their own menu resource with its own
        // listener class.
        switch (view.getId()) {
            case R.id.filter:
                popupMenu = new PopupMenu(getActivity(), view);
                popupMenu.inflate(R.menu.filter);
                popupMenu.setOnMenuItemClickListener(new FilterMenuListener(this));
                popupMenu.show();
                break;
            case R.id.tune:
                popupMenu = new PopupMenu(getActivity(), view);
                popupMenu.inflate(R.menu.tune);
                popupMenu.setOnMenuItemClickListener(new EditMenuListener(this));
                popupMenu.show();
                break;
            case R.id.draw:
                popupMenu = new PopupMenu(getActivity(), view);
                popupMenu.inflate(R.menu.draw);
                popupMenu.setOnMenuItemClickListener(new ToolMenuListener(this));
                popupMenu.show();
                break;
            case R.id.effect:
                popupMenu = new PopupMenu(getActivity(), view);
                popupMenu.inflate(R.menu.effects);
                popupMenu.setOnMenuItemClickListener(new ApplyMenuListener(this));
                popupMenu.show();
                break;
            case R.id.done:
                // Saves only when the image is pending, has changes, or was never saved. Otherwise
                // the existing outputUri is kept and only the hand-over below runs.
                if (editState.pending || editState.changeCount > 0 || editState.outputUri == null) {
                    Uri uri = null;
                    Context context = getActivity();
                    // Milliseconds since the epoch; becomes part of the new media entry's name.
                    String time = Long.toString(new Date().getTime()); // milliseconds
                    Uri inputUri = editState.imageUri;
                    boolean pending = editState.pending;
                    Point points[] = editState.points;
                    try {
                        // The image is first written as JPEG at quality 85 to a temporary file so
                        // the EXIF tag can be added before copying.
                        File file = new File(FileUtils.createFilePath(context, "tmp", ".jpg"));
                        String fileName = null;
                        try {
                            FileOutputStream stream = new FileOutputStream(file);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
                            stream.close();
                            fileName = file.getPath();
                        } catch (Throwable e) {
                        }
                        if (fileName != null) {
                            ExifInterface writer = new ExifInterface(fileName);
                            // maker note: source uri; pending flag; four corner points (x;y)
                            String tag = (inputUri != null) ? inputUri.toString() : " ";
                            tag += ";";
                            tag += pending ? "1;" : "0;";
                            if (points == null) {
                                points = new Point[4];
                                points[0] = new Point(2500, 2500);
                                points[1] = new Point(7500, 2500);
                                points[2] = new Point(7500, 7500);
                                points[3] = new Point(2500, 7500);
                            }
                            for (int i = 0; i <4; i++) {
                                tag += Integer.toString(points[i].x);
                                tag += ";";
                                tag += Integer.toString(points[i].y);
                                tag += ";";
                            }
                            writer.setAttribute(ExifInterface.TAG_MAKER_NOTE, tag);
                            writer.saveAttributes();
                            file = new File(fileName);
                            // A new media entry named with the prefix "Scan_" and the timestamp;
                            // the tagged file is copied into it in 1 KB chunks.
                            uri = FileUtils.newImageUri(context, "Scan_", time);
                            ContentResolver contentResolver = context.getContentResolver();
                            try (InputStream inputStream = new FileInputStream(file);
                                 OutputStream outputStream = contentResolver.openOutputStream(uri)) {
                                byte[] buf = new byte[1024];
                                int len;
                                // read returns -1 at end of stream, which ends the loop.
                                while ((len = inputStream.read(buf)) > 0) {
                                    outputStream.write(buf, 0, len);
                                }
                                inputStream.close();
                                outputStream.close();
                                FileUtils.notifyMediaStore(context, contentResolver, uri);
                            } catch (Exception ignored) {
                                // A failed copy nulls the URI, so the state below records no
                                // output.
                                uri = null;
                            }
                            // The temporary file is deleted whether or not the copy succeeded.
                            file.delete();
                            FileUtils.notifyMediaStore(context, context.getContentResolver(), uri);
                        }
                    } catch (Exception ignored) {
                        uri = null;
                    }
                    // On success the history is cleared and the count reset, so pressing done
                    // again without edits reuses this URI. On failure outputUri is null and the
                    // next done tries to save again.
                    editState.outputUri = uri;
                    if (uri != null) {
                        editState.undoBitmap = null;
                        editState.redoBitmap = null;
                        editState.changeCount = 0;
                    }
                }
                // Hand-over for the next start: points are cleared so CropTask does not run again,
                // and bitmap, zoom and scroll are picked up by onActivityCreated.
                editState.points = null;
                editState.previewBitmap = bitmap;
                editState.curZoom = imageView.getAbsZoom();
                editState.curScroll = imageView.getAbsScroll();
                Activity activity = getActivity();
                if (activity instanceof MainActivity)
                    ((MainActivity) activity).showPickerFragment();
                break;
        }
    }

    /**
     * Warps the quadrilateral selected in the model's points (coordinates in 0..10000)
     * to an upright rectangle.
     */
    public static class CropTask extends AsyncTask {
        /**
         * pre and post steps run on the UI thread and touch the fragment's views; doInBackground
         * only reads the model and the source bitmap.
         */
        public EditorFragment editor;

        public CropTask(EditorFragment editor) {
            this.editor = editor;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            ProgressHelper.showProgress(editor, true);
        }

        @Override
        public Object doInBackground(Object[] objects) {
            // A negative first value means no fixed aspect, and the ratio is estimated from the
            // corners. Otherwise ratio is second over first and becomes output height over width.
            // Example: first 210 and second 297 give 1.414, a portrait result.
            Pair size = editor.editState.getAspect();
            Point[]  coords;
            Bitmap src = ((Bitmap[]) objects)[0];
            coords = editor.editState.points;
            float ratio;
            if ((Integer) size.first < 0)
                ratio = -1.0f;
            else
                ratio = (float) ((Integer) size.second) / (Integer) size.first;

            // Corners exactly at the four image corners need no warp; a mutable copy is returned.
            if (coords[0].x == 0 && coords[0].y == 0 &&
                    coords[1].x == 10000 && coords[1].y == 0 &&
                    coords[2].x == 10000 && coords[2].y == 10000 &&
                    coords[3].x == 0 && coords[3].y == 10000) {
                try {
                    return src.copy(src.getConfig(), true);
                } catch (Exception ignored) {
                    return null;
                }
            }

            int intW, intH, iX1, iY1, iX2, iY2, iX3, iY3, iX4, iY4;

            int[] outSize = new int[2];
            intW = src.getWidth();
            intH = src.getHeight();
            // Corners are ordered top-left, top-right, bottom-right, bottom-left, and coords[2]
            // maps to point 3. Integer math scales from the 0..10000 grid, so x 5000 on a
            // 4000-pixel width gives 2000.
            iX1 = coords[0].x * intW / 10000;
            iY1 = coords[0].y * intH / 10000;
            iX2 = coords[1].x * intW / 10000;
            iY2 = coords[1].y * intH / 10000;
            iX4 = coords[3].x * intW / 10000;
            iY4 = coords[3].y * intH / 10000;
            iX3 = coords[2].x * intW / 10000;
            iY3 = coords[2].y * intH / 10000;

            // for a degenerate quadrilateral the output size stays 0 x 0
            if (!(iX1 > iX2 || iX4 > iX3 || iY1 > iY4 || iY2 > iY3 ||
                    (iX1 == iX2 && iY1 == iY2) || (iX1 == iX4 && iY1 == iY4) || (iX1 == iX3 && iY1 == iY3) ||
                    (iX2 == iX4 && iY2 == iY4) || (iX2 == iX3 && iY2 == iY3) ||
                    (iX4 == iX3 && iY4 == iY3))) {
                double dist;

                // Tolerance is 0.5% of the dimension, at least 2 pixels: 20 pixels on a 4000-wide
                // image, 2 on a 300-wide one.
                int toleranceX = Math.max(2, intW / 200);
                int toleranceY = Math.max(2, intH / 200);
                if (iX1 < toleranceX && iY1 < toleranceY && iX2 >= intW - toleranceX &&
                        iY2 < toleranceY && iX4 < toleranceX && iY4 >= intH - toleranceY &&
                        iX3 >= intW - toleranceX && iY3 >= intH - toleranceY) {
                    // corners lie at the image border: keep the full size
                    outSize[0] = intW;
                    outSize[1] = intH;
                } else {
                    // Estimates the side ratio of the photographed rectangle. Corners are
                    // translated to the centre of their bounding box, and t1 and t2 are derived
                    // from them; if either is within 0.01 of 1 the shape is treated as having
                    // almost no perspective.
                    if (ratio < 0) {
                        // estimate the aspect ratio of the photographed rectangle from its projection
                        float[] srcBuf = new float[8];

                        srcBuf[0] = Math.max(0, coords[0].x * intW / 10000);
                        srcBuf[0] = Math.min(srcBuf[0], intW - 1);

                        srcBuf[1] = Math.max(0, coords[0].y * intH / 10000);
                        srcBuf[1] = Math.min(srcBuf[1], intH - 1);

                        srcBuf[2] = FileUtils.gridToPixel(coords[1].x, intW, 10000, 0, intW - 1);
                        srcBuf[3] = FileUtils.gridToPixel(coords[1].y, intH, 10000, 0, intH - 1);

                        srcBuf[4] = FileUtils.gridToPixel(coords[2].x, intW, 10000, 0, intW - 1);
                        srcBuf[5] = FileUtils.gridToPixel(coords[2].y, intH, 10000, 0, intH - 1);

                        srcBuf[6] = FileUtils.gridToPixel(coords[3].x, intW, 10000, 0, intW - 1);
                        srcBuf[7] = FileUtils.gridToPixel(coords[3].y, intH, 10000, 0, intH - 1);

                        float tempX, tempY;

                        float left = Float.MAX_VALUE;
                        float top = Float.MAX_VALUE;
                        float right = 0;
                        float bottom = 0;

                        for (int i = 0; i < 4; i++) {
                            tempX = srcBuf[i * 2];
                            tempY = srcBuf[i * 2 + 1];
                            if (left > tempX) left = tempX;
                            if (top > tempY) top = tempY;
                            if (right < tempX) right = tempX;
                            if (bottom < tempY) bottom = tempY;
                        }

                        double iXCenter = (left + right) / 2.0;
                        double iYCenter = (top + bottom) / 2.0;

                        double iX1Transl = iX1 - iXCenter;
                        double iY1Transl = iY1 - iYCenter;
                        double iX4Transl = iX4 - iXCenter;
                        double iX2Transl = iX2 - iXCenter;
                        double iY4Transl = iY4 - iYCenter;
                        double iY2Transl = iY2 - iYCenter;
                        double iX3Transl = iX3 - iXCenter;
                        double iY3Transl = iY3 - iYCenter;

                        double dy13 = iY1Transl - iY3Transl;
                        double dx13 = iX1Transl - iX3Transl;

                        double t1 = (dy13 * iX4Transl - dx13 * iY4Transl + iX1Transl * iY3Transl - iY1Transl * iX3Transl)
                                / (iX2Transl * iY3Transl + ((iY2Transl - iY3Transl) * iX4Transl - (iX2Transl - iX3Transl) * iY4Transl) - iY2Transl * iX3Transl);
                        double t2 = (dy13 * iX2Transl - dx13 * iY2Transl + iX1Transl * iY3Transl - iY1Transl * iX3Transl)
                                / (iX4Transl * iY3Transl + ((iY4Transl - iY3Transl) * iX2Transl - (iX4Transl - iX3Transl) * iY2Transl) - iY4Transl * iX3Transl);

                        double sideRatio;
                        // Example: a centred 2000 x 1000 rectangle gives t1 = t2 = 1 and sideRatio
                        // 1. Horizontal sides total 4000 and vertical ones 2000, so sideRatio
                        // becomes 2 and ratio 1 / 2 = 0.5.
                        if (abs(t1 - 1) < 0.01 || abs(t2 - 1) < 0.01) {
                            // nearly no perspective: compare the side lengths
                            sideRatio = sqrt(t2 / t1);
                            double side12 = sqrt((iX2Transl - iX1Transl) * (iX2Transl - iX1Transl)
                                    + (iY2Transl - iY1Transl) * (iY2Transl - iY1Transl));
                            double side43 = sqrt((iX3Transl - iX4Transl) * (iX3Transl - iX4Transl)
                                    + (iY3Transl - iY4Transl) * (iY3Transl - iY4Transl));
                            dist = (side43 + side12) * sideRatio;
                            double side14 = sqrt((iX4Transl - iX1Transl) * (iX4Transl - iX1Transl)
                                    + (iY4Transl - iY1Transl) * (iY4Transl - iY1Transl));
                            double side23 = sqrt((iX3Transl - iX2Transl) * (iX3Transl - iX2Transl)
                                    + (iY3Transl - iY2Transl) * (iY3Transl - iY2Transl));
                            sideRatio = dist / (side23 + side14);
                        } else {
                            // Where perspective is present, the two vectors from corner 1 toward
                            // corners 4 and 2, scaled by t2 and t1, give the focal term, and the
                            // ratio of their weighted lengths gives sideRatio.
                            double k1 = t1 - 1.0;
                            double k2 = t2 - 1.0;
                            double v4y = iY4Transl * t2 - iY1Transl;
                            double v2y = iY2Transl * t1 - iY1Transl;
                            double v4x = t2 * iX4Transl - iX1Transl;
                            double v2x = t1 * iX2Transl - iX1Transl;
                            double focal = -(v4x * v2x + v4y * v2y) / (k2 * k1);
                            sideRatio = sqrt(abs((v2x * v2x / focal + (v2y * v2y / focal + k1 * k1))
                                    / (v4x * v4x / focal + (v4y * v4y / focal + k2 * k2))));
                        }
                        ratio = (float) (1 / sideRatio);
                    }

                    // Mean width times mean height, divided by ratio, gives the squared output
                    // width, so the output area stays near the quadrilateral's. Example: width
                    // 2000, height 1000 and ratio 0.5 give sqrt(4,000,000) = 2000 and an output of
                    // 2000 x 1000. Both sides are capped at the source size.
                    dist = sqrt((double) ((iX3 + iX2) / 2.0f - (iX4 + iX1) / 2.0f) *
                            ((iY3 + iY4) / 2.0f - (iY2 + iY1) / 2.0f) / ratio);
                    outSize[0] = min(intW, (int) (dist + 0.5));
                    outSize[1] = min(intH, (int) (ratio * dist + 0.5));
                }
            }
            // Corners that give no size are not warped: a mutable copy of the source is returned,
            // as for the four image corners.
            if (outSize[0] == 0 || outSize[1] == 0)
                return src.copy(src.getConfig(), true);

            int outW = outSize[0];
            int outH = outSize[1];
            // The shorter side is raised to at least 128, keeping the ratio: 100 x 300 becomes 128
            // x 384.
            if (outW < 128 || outH < 128) {
                if (outW < outH) {
                    outH = outH * 128 / outW;
                    outW = 128;
                } else {
                    outW = outW * 128 / outH;
                    outH = 128;
                }
            }
            // The longer side is then capped at 4000: 6000 x 3000 becomes 4000 x 2000.
            if (outW > 4000 || outH > 4000) {
                if (outW > outH) {
                    outH = outH * 4000 / outW;
                    outW = 4000;
                } else {
                    outW = outW * 4000 / outH;
                    outH = 4000;
                }
            }

            // Target corners are the output rectangle's corners in the same order as the source
            // corners.
            float[] srcBuf = new float[8];
            float[] dstBuf = new float[8];

            // Specify the coordinates of the points
            dstBuf[0] = 0;
            dstBuf[1] = 0;

            dstBuf[2] = outW;
            dstBuf[3] = 0;

            dstBuf[4] = outW;
            dstBuf[5] = outH;

            dstBuf[6] = 0;
            dstBuf[7] = outH;

            // Source corners in pixels, clamped to the image. gridToPixel is given the same 10000
            // grid and clamp bounds.
            srcBuf[0] = Math.max(0, coords[0].x * intW / 10000);
            srcBuf[0] = Math.min(srcBuf[0], intW - 1);

            srcBuf[1] = Math.max(0, coords[0].y * intH / 10000);
            srcBuf[1] = Math.min(srcBuf[1], intH - 1);

            srcBuf[2] = FileUtils.gridToPixel(coords[1].x, intW, 10000, 0, intW - 1);
            srcBuf[3] = FileUtils.gridToPixel(coords[1].y, intH, 10000, 0, intH - 1);

            srcBuf[4] = FileUtils.gridToPixel(coords[2].x, intW, 10000, 0, intW - 1);
            srcBuf[5] = FileUtils.gridToPixel(coords[2].y, intH, 10000, 0, intH - 1);

            srcBuf[6] = FileUtils.gridToPixel(coords[3].x, intW, 10000, 0, intW - 1);
            srcBuf[7] = FileUtils.gridToPixel(coords[3].y, intH, 10000, 0, intH - 1);

            float tempX, tempY;

            float left = Float.MAX_VALUE;
            float top = Float.MAX_VALUE;
            float right = 0;
            float bottom = 0;

            // Bounding box of the four corners; only this region is cut out before warping, so the
            // transform runs on fewer pixels.
            for (int i = 0; i < 4; i++) {
                tempX = srcBuf[i * 2];
                tempY = srcBuf[i * 2 + 1];
                if (left > tempX) left = tempX;
                if (top > tempY) top = tempY;
                if (right < tempX) right = tempX;
                if (bottom < tempY) bottom = tempY;
            }

            int cropW = (int) (right - left + 0.5);
            int cropH = (int) (bottom - top + 0.5);

            Bitmap result = Bitmap.createBitmap(src, (int) left, (int) top, cropW, cropH, null, true);

            // Corners are shifted into the cut-out's coordinates, which start at 0,0.
            for (int i = 0; i < 4; i++) {
                srcBuf[i * 2] -= left;
                srcBuf[i * 2 + 1] -= top;
            }
            Matrix matrix = new Matrix();
            // Four point pairs give a perspective mapping of the corners onto the output
            // rectangle.
            matrix.setPolyToPoly(srcBuf, 0, dstBuf, 0, 4);
            result = Bitmap.createBitmap(result, 0, 0, cropW, cropH, matrix, true);

            // createBitmap shifts the transformed image; find where the mapped origin ended up
            float[] pt = {0.f, 0.f};
            matrix.mapPoints(pt);
            int minX = Math.round(pt[0]);
            int minY = Math.round(pt[1]);
            pt[0] = cropW; pt[1] = 0.f;
            matrix.mapPoints(pt);
            int topRightY = Math.round(pt[1]);
            pt[0] = 0.f; pt[1] = cropH;
            matrix.mapPoints(pt);
            // The shift is the larger of the negated mapped x of the left corners and the negated
            // mapped y of the top corners. The final crop of outW x outH starts there, so the
            // rectangle's origin lands at 0,0.
            minX = Math.max(-minX, -Math.round(pt[0]));
            minY = Math.max(-minY, -topRightY);
            result = Bitmap.createBitmap(result, minX, minY, outW, outH, null, true);

            return result;
        }

        @Override
        public void onPostExecute(Object o) {
            // The warped image replaces the working bitmap as a new object with a new size. No
            // undo snapshot is taken, and points are cleared so the crop does not run again.
            Bitmap result = (Bitmap) o;
            super.onPostExecute(result);
            editor.imageView.setImageBitmap(result);
            editor.bitmap = result;
            ProgressHelper.showProgress(editor, false);
            editor.editState.points = null;
        }
    }

    /**
     * Swaps the tool bar and magic button for the slider panel and sets both sliders to the 0..100
     * range. The mode picks the effect and icons: for color the first slider is saturation and the
     * second hue, with the auto button hidden; for gamma only the first slider is shown.
     */
    public static void setupTool(EditorFragment fragment, int mode) {
        fragment.getActivity().findViewById(R.id.tools).setVisibility(View.INVISIBLE);
        fragment.getActivity().findViewById(R.id.tuner).setVisibility(View.VISIBLE);
        fragment.getActivity().findViewById(R.id.fabMagic).setVisibility(View.INVISIBLE);
        ImageView imageBrightness = fragment.getActivity().findViewById(R.id.imageBrightness);
        ImageView imageContrast = fragment.getActivity().findViewById(R.id.imageContrast);
        SeekBar seekBarBrightness = (SeekBar) fragment.getActivity().findViewById(R.id.brightness);
        SeekBar seekBarContrast = (SeekBar) fragment.getActivity().findViewById(R.id.contrast);
        seekBarBrightness.setMax(100);
        seekBarContrast.setMax(100);
        switch (mode) {
            case R.id.color:
                fragment.tool = new HueSaturationEffect(fragment.bitmap, fragment.imageView, fragment);
                fragment.getActivity().findViewById(R.id.bar_contrast).setVisibility(View.VISIBLE);
                imageBrightness.setImageResource(R.drawable.saturation);
                imageContrast.setImageResource(R.drawable.hue);
                fragment.getActivity().findViewById(R.id.auto).setVisibility(View.INVISIBLE);
                break;
            case R.id.gamma:
                fragment.tool = new GammaEffect(fragment.bitmap, fragment.imageView, fragment);
                fragment.getActivity().findViewById(R.id.bar_contrast).setVisibility(View.INVISIBLE);
                imageBrightness.setImageResource(R.drawable.gamma);
                fragment.getActivity().findViewById(R.id.auto).setVisibility(View.VISIBLE);
                break;
            case R.id.brightness:
                fragment.tool = new BrightnessContrastEffect(fragment.bitmap, fragment.imageView, fragment);
                fragment.getActivity().findViewById(R.id.bar_contrast).setVisibility(View.VISIBLE);
                imageBrightness.setImageResource(R.drawable.brightness);
                imageContrast.setImageResource(R.drawable.contrast);
                fragment.getActivity().findViewById(R.id.auto).setVisibility(View.VISIBLE);
                break;
        }
        // tool is assigned by now, so undo/redo switch to slider mode and the default positions
        // come from the new effect.
        fragment.updateUndoRedo();
        fragment.setActionsEnabled(true);
        int [] initial = fragment.tool.getDefaultProgress();
        // These calls come before the new listeners are attached, so they reach only whatever
        // listeners the sliders already have.
        seekBarBrightness.setProgress(initial[0]);
        seekBarContrast.setProgress(initial[1]);

        View v = fragment.getActivity().findViewById(R.id.ok);
        v.setOnClickListener(new ConfirmClickListener(fragment));

        v = fragment.getActivity().findViewById(R.id.auto);
        v.setOnClickListener(new ResetClickListener(fragment, seekBarBrightness, seekBarContrast));

        seekBarBrightness.setOnSeekBarChangeListener(new BrightnessSeekListener(fragment));
        seekBarContrast.setOnSeekBarChangeListener(new ContrastSeekListener(fragment));

    }

    /**
     * mode is the id of the chosen menu item or the magic button and selects the helper; an id not
     * listed returns the source bitmap itself.
     */
    public static class FilterTask extends AsyncTask {
        public EditorFragment editor;
        public int mode;

        public FilterTask(EditorFragment editor, int mode) {
            this.editor = editor;
            this.mode = mode;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            ProgressHelper.showProgress(editor, true);
        }

        @Override
        public Object doInBackground(Object[] objects) {
            Bitmap src = ((Bitmap[]) objects)[0];
            Bitmap dst = src;
            switch (mode) {
                case R.id.noise:
                    dst = denoiseBitmap(editor, src);
                    break;
                case R.id.fabMagic:
                    dst = denoiseAndBrighten(editor, src);
                    break;
                case R.id.colorize:
                    dst = colorizeBitmap(editor, src);
                    break;
                case R.id.despeckle:
                    dst = despeckleBitmap(editor, src);
                    break;
                case R.id.sharpenning:
                    dst = sharpenBitmap(editor, src);
                    break;
                case R.id.scratch:
                    dst = scratchBitmap(editor, src);
                    break;
                case R.id.dust:
                    dst = dustBitmap(editor, src);
                    break;
                case R.id.median:
                    dst = medianBitmap(editor, src);
                    break;
                case R.id.auto:
                    dst = autoBitmap(editor, src);
                    break;
                case R.id.negative:
                    dst = invertBitmap(editor, src);
                    break;
                case R.id.sepia:
                    dst = sepiaBitmap(editor, src);
                    break;
                case R.id.grey:
                    dst = grayscaleBitmap(editor, src);
                    break;
            }
            return dst;
        }

        @Override
        public void onPostExecute(Object bitmap) {
            super.onPostExecute(bitmap);
            // Back on the UI thread, the result is drawn into the working bitmap with an undo
            // snapshot.
            applyResult(editor, (Bitmap) bitmap);
            ProgressHelper.showProgress(editor, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflator) {
        menuInflator.inflate(R.menu.editor, menu);
        // Stored so updateUndoRedo can find the undo and redo items; the call then sets their
        // state for the current mode.
        this.menu = menu;
        updateUndoRedo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.editor_fragment, container, false);
    }

    @Override
    public void onDestroyOptionsMenu() {
        menu = null;
    }

    /**
     * The key must match the one read in onActivityCreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        FileUtils.saveBitmap(getContext(), outState, "mBitmap", bitmap);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean handleBack(final ActionHandle handle) {
        if (tool != null) {
            getActivity().findViewById(R.id.tools).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.tuner).setVisibility(View.INVISIBLE);
            getActivity().findViewById(R.id.fabMagic).setVisibility(View.VISIBLE);
            tool.reset();
            tool = null;
            imageView.invalidate();
            updateUndoRedo();
            setActionsEnabled(false);
            return true;
        }
        // With unsaved changes a confirmation is shown and back is consumed. Yes drops the history
        // and navigates back through the handle; no stays in the editor.
        if (editState != null && editState.changeCount > 0) {
            AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
            builder.setMessage(FileUtils.getExitMessage(getContext()))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            CameraModel state = editState;
                            state.undoBitmap = null;
                            state.redoBitmap = null;
                            state.changeCount = 0;
                            ((MainActivity) handle).navigateBack();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            builder.show();
            return true;
        }
        // Nothing to handle, so the caller's default back behaviour runs.
        return false;
    }
}
