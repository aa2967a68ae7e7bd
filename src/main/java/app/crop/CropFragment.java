/*
 * Runs the crop screen: it loads the image named by the activity-scoped CameraModel, turns it by
 * the model's stored angle and shows it in a CroperView along with four corners kept in that
 * model. The model is the shared state: the aspect listeners, the rotate tasks and
 * DetectCornersTask all write to it and call back into applyAspect, applyCorners or the view. For
 * that reason onActivityCreated must have set m_settings and m_croper before any of them run. Done
 * copies the view's corners and shown bitmap into the model and asks MainActivity for the result
 * screen.
 */
package app.crop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.io.InputStream;

import androidx.appcompat.widget.PopupMenu;
import androidx.lifecycle.ViewModelProvider;

import app.photo.main.ActionHandle;
import app.camera.core.AnimationState;
import app.camera.core.AnimationStep;
import app.core.ui.ProgressHelper;
import app.photo.main.CropCallback;

import app.camera.BaseCameraFragment;
import app.camera.CameraModel;

import com.calroren.cameralib.CameraLib;
import com.calroren.mycamera3.MainActivity;
import com.calroren.mycamera3.R;
import com.calroren.mycamera3.ui.croper.CroperView;

/**
 * Crop screen. Corner coordinates are stored on a 0..10000 grid over the image.
 */
public
class CropFragment
 extends
    BaseCameraFragment
 implements
    CroperView.CropCallback,
    View.OnClickListener,
    CropCallback {
           @Override public void onActivityCreated(Bundle savedInstanceState) {
                super.onActivityCreated(savedInstanceState);
                // The provider is scoped to the activity, so this fragment shares one CameraModel
                // instance with everything else that uses the same activity scope.
                m_settings = new ViewModelProvider(requireActivity()).get(CameraModel.class);
                Uri srcUri = m_settings.imageUri;
                m_croper = getActivity().findViewById(R.id.view);                          //findViewById
                m_croper.setCallback(this);                                             //setCallback
                try {
                    InputStream input = getActivity().getContentResolver().openInputStream(srcUri);
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    // The rotate tasks keep the stored angle equal to the total turn they applied,
                    // so turning the freshly decoded source by it rebuilds the image last shown.
                    bitmap = rotateBitmap(bitmap, m_settings.angle);
                    m_croper.setImageBitmap(bitmap);
                    // This must follow setImageBitmap, because applyAspect reads the size of the
                    // shown bitmap.
                    applyAspect();
                    Point[] points = m_settings.points;
                    if (points == null) {
                        // With no saved corners, quarter is 2500 and the corners are (2500,2500),
                        // (7500,2500), (7500,7500) and (2500,7500). This is the middle half in
                        // each direction, in the top-left, top-right, bottom-right, bottom-left
                        // order that DetectCornersTask and rotatePoints also keep.
                        int quarter = 10000/4;
                        points = new Point[] {
                                                new Point(quarter, quarter),
                                                new Point(quarter*3, quarter),
                                                new Point(quarter*3, quarter*3),
                                                new Point(quarter, quarter*3)
                                             };
                        m_croper.setCorners(points);
                        m_settings.points = points;
                        m_cropAction = CroperView.CropAction.RESET;
                        // A pending image gets corner detection in the background; otherwise
                        // rectangle mode is switched on directly.
                        if (m_settings.pending) {
                            new DetectCornersTask(this, bitmap).execute();
                        }
                        else {
                            applyRectMode(true);
                        }
                    }
                    else {
                        m_croper.setCorners(points);
                        m_settings.points = points;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    finishCropping();
                }
          getActivity().
           findViewById(R.id.rotate_left).
             setOnClickListener(this);
          getActivity().
           findViewById(R.id.rotate_right).
            setOnClickListener(this);
           getActivity().
            findViewById(R.id.reselect).
             setOnClickListener(this);
            getActivity().
             findViewById(R.id.aspect).
              setOnClickListener(this);
             getActivity().
              findViewById(R.id.done).
               setOnClickListener(this);
           }
     @Override public void onDestroyOptionsMenu() {
                // Cleared so that applyRectMode stops touching the destroyed menu.
                m_menu = null;
           }
     @Override public void onClick(View view) {
                switch(view.getId()) {
                case R.id.rotate_left:
                    // Each rotate task takes the bitmap now on screen and recycles it after it has
                    // shown the turned copy.
                    new RotateLeftTask(this, m_croper.getBitmap()).execute();
                    break;
                case R.id.rotate_right:
                    new RotateRightTask(this, m_croper.getBitmap()).execute();
                    break;
                case R.id.aspect:
                    // A fresh popup is inflated on every click, so the suffix added to the custom
                    // item's title below never piles up.
                    android.view.View aspectButton = getActivity().findViewById(R.id.aspect);
                    PopupMenu popup = new PopupMenu(getActivity(), aspectButton);
                    popup.inflate(R.menu.aspect);
                    popup.setOnMenuItemClickListener(new AspectMenuListener(this));
                    {
                        Menu menu = popup.getMenu();
                                                                                    //Precondition: aspect-menu was created in xml!
                        if (m_settings.getAspect().first == -1) {
                            menu.findItem(R.id.from_photo).setChecked(true);
                        }
                        else {
                            boolean found_match = false;
                            int menuItemIndex = 0;
                            int menuItemCount = menu.size();
                            Pair<Integer, Integer> aspect = m_settings.getAspect();
                            // Every preset is checked rather than stopping at the first match. The
                            // terms are compared as they are, not reduced, so a model ratio of 4:3
                            // matches an item titled "4:3" but not "8:6".
                            for ( ; menuItemIndex < menuItemCount; menuItemIndex++) {
                                String menuItemTitle = menu.getItem(menuItemIndex).getTitle().toString();
                                // Custom and from_photo are skipped because their titles are not
                                // in "W:H" form and would not parse.
                                if (menu.getItem(menuItemIndex).getItemId() == R.id.custom)
                                    continue;
                                if (menu.getItem(menuItemIndex).getItemId() == R.id.from_photo)
                                    continue;
                                String[] tokens = menuItemTitle.split(":");
                                int itemWidth = Integer.parseInt(tokens[0]);
                                int itemHeight = Integer.parseInt(tokens[1]);
                                if (itemWidth == aspect.first && itemHeight == aspect.second) {
                                    found_match = true;
                                    menu.getItem(menuItemIndex).setChecked(true);
                                }
                            }
                            // When no preset matches, for example with a ratio of 5:7, the custom
                            // item is checked and its title gets "(5:7)" appended.
                            if (!found_match) {
                                MenuItem mi = menu.findItem(R.id.custom);
                                mi.setChecked(true);
                                mi.setTitle(mi.getTitle().toString()
                                             + "(" + aspect.first
                                             + ":" + aspect.second + ")"
                                           );
                            }
                        }
                    }
                    popup.show();
                    break;
                case R.id.done:
                    finishCropping();
                    break;
                case R.id.reselect:
                    // RESET puts the corners back on the full image. CALCULATE runs detection
                    // again.
                    switch(m_cropAction) {
                    case RESET:
                        int [] points = new int[] {
                                                    0, 0,
                                                    10000, 0,
                                                    10000, 10000,
                                                    0, 10000
                                                  };
                        applyCorners(points);
                        // canCalculate becomes true when a detection succeeds; until then,
                        // reselect keeps snapping to the full image.
                        if (m_settings.canCalculate) {
                            ImageButton button = getActivity().findViewById(R.id.reselect);
                            button.setImageResource(R.drawable.crop);
                            m_cropAction = CroperView.CropAction.CALCULATE;
                        }
                        break;
                    case CALCULATE:
                        // On success the task sets m_cropAction back to RESET, so the button
                        // alternates between the two actions.
                        new DetectCornersTask(this, m_croper.getBitmap()).execute();
                        break;
                    }
                    break;
                }
           }
     @Override public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setHasOptionsMenu(true);
           }
     @Override public boolean onOptionsItemSelected(MenuItem item) {
                switch(item.getItemId()) {
                case R.id.free_sel:
                    applyRectMode(false);
                    return true;
                case R.id.rect_sel:
                    applyRectMode(true);
                    return true;
                }
                return false;
           }
     @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                return inflater.inflate(R.layout.croper_fragment, container, false);
           }
     @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
                inflater.inflate(R.menu.croper, menu);
                m_menu = menu;
           }
     @Override public   void onPrepareOptionsMenu(Menu menu) {
                // The checks follow the view's current mode, so they are right even if
                // applyRectMode ran while no menu existed.
                boolean rectMode = m_croper.getRectMode();
                menu.findItem(R.id.rect_sel).setChecked(rectMode);
                menu.findItem(R.id.free_sel).setChecked(!rectMode);
           }
     @Override  public boolean handleBack(ActionHandle handle) {
                // The handle must be a MainActivity, or the cast throws ClassCastException.
                MainActivity mainActivity = (MainActivity) handle;
                mainActivity.navigateBack();
                return true;
           }
     @Override public boolean handleHomeUp(ActionHandle handle) {
                return false;
           }
     @Override public boolean hasUpButton() {
                return true;
           }
     /**
      * Static, so it reaches the screen only through the owner reference it is given.
      */
     public
     static class DetectCornersTask extends AsyncTask <Void, Void, Boolean> {
          public int []             corners;
          public CropFragment      owner;
          public Bitmap            bitmap;
          public
                 DetectCornersTask(CropFragment owner, Bitmap bitmap) {
                    this.owner = owner;
                    this.bitmap = bitmap;
                }
          @Override public void onPreExecute() {
                    super.onPreExecute();
                    ProgressHelper.showProgress(owner, true);
                }
          @Override public Boolean doInBackground(Void... params) {
                    corners = new int[8];
                    int [] detected = new int[8];
                    // The library fills detected with four x,y pairs and is called with the same
                    // 10000 the crop grid uses. A false result leaves the model untouched, and
                    // onPostExecute only hides the progress indicator.
                    boolean result = CameraLib.selectAreaOld(bitmap, detected, 10000);
                    if (!result) return false;
                    int [] pickedIndex = new int[4];
                    int minDist = Integer.MAX_VALUE;
                    // Four passes sort the points into top-left, top-right, bottom-right and
                    // bottom-left, each pass skipping points already taken: least x+y, least
                    // 1-x+y, least 2-x-y, then the point left over. Example: (100,200),
                    // (9000,300), (8800,9500), (200,9000) give sums 300, 9300, 18300, 9200, so
                    // index 0 comes first. Then 1-x+y favours index 1 at -8699, and 2-x-y favours
                    // index 2 at -18298. Ties keep the earlier index.
                    for (int point_index = 0; point_index < 4; ++point_index) {
                        int px = detected[point_index * 2];
                        int py = detected[point_index * 2 + 1];
                        int measured_dist = px + py;
                        if (measured_dist < minDist) {
                            minDist = measured_dist;
                            corners[0] = detected[point_index * 2];
                            corners[1] = detected[point_index * 2 + 1];
                            pickedIndex[0] = point_index;
                        }
                    }
                    minDist = Integer.MAX_VALUE;
                    for (int point_index = 0; point_index < 4; ++point_index) {
                        int px = 1 - detected[point_index * 2];
                        int py = detected[point_index * 2 + 1];
                        int measured_dist = px + py;
                        if (measured_dist < minDist && point_index != pickedIndex[0]) {
                            minDist = measured_dist;
                            corners[2] = detected[point_index * 2];
                            corners[3] = detected[point_index * 2 + 1];
                            pickedIndex[1] = point_index;
                        }
                    }
                    minDist = Integer.MAX_VALUE;
                    for (int point_index = 0; point_index < 4; ++point_index) {
                        int px = 1 - detected[point_index * 2] + 1;
                        int py = detected[point_index * 2 + 1];
                        int measured_dist = px - py;
                        if (measured_dist < minDist && point_index != pickedIndex[0] && point_index != pickedIndex[1]) {
                            minDist = measured_dist;
                            corners[4] = detected[point_index * 2];
                            corners[5] = detected[point_index * 2 + 1];
                            pickedIndex[2] = point_index;
                        }
                    }
                    for (int point_index = 0; point_index < 4; ++point_index) {
                        if (point_index != pickedIndex[0] && point_index != pickedIndex[1] && point_index != pickedIndex[2]) {
                            corners[6] = detected[point_index * 2];
                            corners[7] = detected[point_index * 2 + 1];
                            pickedIndex[3] = point_index;
                        }
                    }
                    return true;
                }
          @Override public void onPostExecute(final Boolean success) {
                    super.onPostExecute(success);
                    // The progress indicator is turned off first, whether or not the screen is
                    // still attached.
                    ProgressHelper.showProgress(owner, false);
                    // A screen already left keeps neither the corners nor its reselect button.
                    if (owner.getActivity() == null) return;
                    if (success) {
                        owner.m_settings.canCalculate = true;
                        owner.applyCorners(corners);
                        // After a detection the next reselect snaps to the full image, so the
                        // button shows select_all and the action returns to RESET.
                        if (owner.m_cropAction != CroperView.CropAction.RESET) {
                            ImageButton imageButton = owner.getActivity().findViewById(R.id.reselect);
                            imageButton.setImageResource(R.drawable.select_all);
                            owner.m_cropAction = CroperView.CropAction.RESET;
                        }
                    }
                }
               }
          /**
           * Returns the bitmap itself for a zero angle, and otherwise a filtered copy turned by
           * angle degrees. Bitmap.createBitmap sizes the copy to the turned bounds, so the pivot
           * at the origin does not shift the picture, and a 90 or 270 turn swaps width and height.
           */
          public
          final Bitmap rotateBitmap(Bitmap bitmap, float angle) {
                    if(angle == 0)
                        return bitmap;
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    Matrix matrix = new Matrix();
                    matrix.postRotate(angle, 0, 0);
                return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
           }
          /**
           * Turns four grid corners in place about the grid centre (5000,5000), then shifts their
           * indices so the order stays top-left, top-right, bottom-right, bottom-left.
           */
          public
          static void rotatePoints(CropFragment fragment, Point[] points, float angle) {
                if(angle == 0)
                    return;
                float [] coords = new float[8];
                int point_index;
                for(point_index = 0; point_index < 4; point_index++) {
                    coords[point_index * 2 ] = points[point_index].x;
                    coords[point_index * 2 + 1] = points[point_index].y;
                }
                Matrix matrix = new Matrix();
                matrix.postRotate(angle, 5000, 5000);
                matrix.mapPoints(coords);

                // At 90, the top-left (2500,2500) maps to (7500,2500), which is the new top-right,
                // so each result moves one index up and the last wraps to 0. At 270 that point
                // maps to (2500,7500), the bottom-left, so the results move down and index 0 wraps
                // to 3.
                if(angle < 180) {
                    for(point_index = 0; point_index < 4; point_index++) {
                        if(point_index < 3) {
                            points[point_index + 1].x = (int)(coords[point_index * 2]   + 0.5);
                            points[point_index + 1].y = (int)(coords[point_index * 2 + 1] + 0.5);
                        } else {
                            points[0].x = (int)(coords[point_index * 2] + 0.5);
                            points[0].y = (int)(coords[point_index * 2 + 1] + 0.5);
                        }
                    }
                } else {
                    for(point_index = 0; point_index < 4; point_index++) {
                        if(point_index > 0) {
                            points[point_index - 1].x = (int)(coords[point_index * 2] + 0.5);
                            points[point_index - 1].y = (int)(coords[point_index * 2 + 1] + 0.5);
                        } else {
                            points[3].x = (int)(coords[point_index * 2] + 0.5);
                            points[3].y = (int)(coords[point_index * 2 + 1] + 0.5);
                        }
                    }
                }
           }
          /**
           * Reads the corners from the view into fresh Points and stores the shown, already turned
           * bitmap as previewBitmap. The result screen opens only when the host is a MainActivity.
           */
          public final void finishCropping() {
                Activity parent = this.getActivity();
                Point[] points = new Point[4];
                for(int i = 0; i < 4; i++)
                    points[i] = new Point();
                m_croper.getCorners(points);
                m_settings.points = points;
                m_settings.previewBitmap = m_croper.getBitmap();
                m_settings.curZoom = -1.0f;
                if (parent instanceof MainActivity)
                    ((MainActivity)parent).showResultFragment();
          }
 /**
  * Animates the view from its current corners to coord, given as four x,y grid pairs, and writes
  * the targets to the model at once rather than when the animation ends. The Handler binds to the
  * calling thread's looper, and its callers are onClick and onPostExecute, both on the main
  * thread.
  */
 public final  void applyCorners(int[] coord) {
                Point[] src = new Point[4];
                Point[] dst = new Point[4];
                for (int i = 0; i < 4; ++i)
                    dst[i] = new Point(coord[2*i], coord[2*i+1]);
                for (int i = 0; i < 4; ++i)
                    src[i] = new Point();
                m_croper.getCorners(src);						//Get current corners
                Point[] current = new Point[4];
                AnimationState state = new AnimationState(m_croper, src, dst, current) {};
                state.step = 0;
                Handler handler = new Handler();
                handler.post(new AnimationStep(state, 5, handler, 15));
                m_settings.points = dst;
    }
     /**
      * Hands the model's aspect ratio to the view, which keeps it on the 0..10000 grid of the
      * bitmap shown; an aspectNom of -1 (from photo) sets no ratio.
      */
     public final   void applyAspect() {
                Bitmap bitmap = m_croper.getBitmap();
                // The ratio is in grid units: 4:3 on a 4000x3000 bitmap gives 4*3000/(3*4000) =
                // 1.0, a square on the grid. On a 3000x4000 bitmap the same ratio gives
                // 16000/9000, about 1.78.
                m_croper.aspectRatio = m_settings.aspectNom < 0 ? -1
                        : (float) m_settings.aspectNom * bitmap.getHeight() / (m_settings.aspectDenom * bitmap.getWidth());
           }
     /**
      * The menu part is skipped while m_menu is null, which is before onCreateOptionsMenu or after
      * onDestroyOptionsMenu.
      */
     public final   void applyRectMode(boolean rect_mode) {
                m_croper.setRectMode(rect_mode);
                Menu menu = m_menu;
                if (menu != null) {
                    menu.findItem(R.id.rect_sel).setChecked(rect_mode);
                    m_menu.findItem(R.id.free_sel).setChecked(!rect_mode);
                }
           }
          public    CameraModel           m_settings;
          public    CroperView            m_croper;
          public    Menu                  m_menu;
          /**
           * Sets what reselect does next: RESET snaps the corners to the full image, and CALCULATE
           * runs detection.
           */
          public    CroperView.CropAction m_cropAction = CroperView.CropAction.RESET;
}
