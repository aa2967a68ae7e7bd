/*
 * Turns the crop image a quarter turn counter-clockwise off the main thread. doInBackground lowers
 * the model's stored angle by 90, builds a copy turned 270 degrees and re-indexes the model's
 * corners with rotatePoints. onPostExecute then puts the corners and image into the view, recycles
 * the old bitmap and recomputes the aspect.
 */
package app.crop;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import app.core.ui.ProgressHelper;

public
class RotateLeftTask extends AsyncTask <Void, Void, Bitmap> {
     public final CropFragment           m_fragment;
     public final Bitmap                 m_bitmap;
           public RotateLeftTask(CropFragment fragment, Bitmap bitmap) {
                m_fragment = fragment;
                m_bitmap = bitmap;
           }
     @Override public void onPreExecute() {
                super.onPreExecute();
                ProgressHelper.showProgress(m_fragment, true);
           }
     @Override public Bitmap doInBackground(Void... voids) {
                // The stored angle drops by 90 here. Example: 0
                // becomes -90, which wraps to 270.
                float angle = m_fragment.m_settings.angle - targetAngle;
                if(angle < 0.0f)
                    angle += 360.0f;
                m_fragment.m_settings.angle = angle;
                // The passed bitmap stays on screen until onPostExecute has shown the returned one
                // and recycles it.
                Bitmap result = m_fragment.rotateBitmap(m_bitmap, 270);
                // The corners turn by the same 270 as the image, so they keep covering the same
                // part of the picture.
                CropFragment.rotatePoints(m_fragment, m_fragment.m_settings.points, 270);
                return result;
           }
     @Override public void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(m_bitmap);
                m_fragment.m_croper.setCorners(m_fragment.m_settings.points);
                m_fragment.m_croper.setImageBitmap(bitmap);
                m_bitmap.recycle();
                // This runs after setImageBitmap because the turned bitmap has width and height
                // swapped, which changes the ratio on the grid.
                m_fragment.applyAspect();
                m_fragment.m_croper.fitImage();
                ProgressHelper.showProgress(m_fragment, false);
           }
     static final float targetAngle = 90.0f;
}
