/*
 * The clockwise counterpart of RotateLeftTask: subtracting -90 raises the model's angle by 90, and
 * the image and the model's corners both turn by 90. onPostExecute then shows the result, recycles
 * the former bitmap and reapplies the aspect.
 */
package app.crop;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import app.core.ui.ProgressHelper;

public
class RotateRightTask extends AsyncTask <Void, Void, Bitmap> {
     public final CropFragment           fragment;
     public final Bitmap                 bitmap;
           public RotateRightTask(CropFragment fragment, Bitmap bitmap) {
                this.fragment = fragment;
                this.bitmap = bitmap;
           }
     @Override public void onPreExecute() {
                super.onPreExecute();
                ProgressHelper.showProgress(fragment, true);
           }
     @Override public Bitmap doInBackground(Void... voids) {
                float angle = fragment.m_settings.angle - targetAngle;
                if(angle < 0.0f)
                    angle += 360.0f;
                // Needed here because the angle grows: 270 becomes 360 and wraps to 0, so four
                // right turns return it to its start.
                if(angle >= 360.0f)
                    angle -= 360.0f;
                fragment.m_settings.angle = angle;
                // The input bitmap stays on screen until onPostExecute has shown the result and
                // recycles it.
                Bitmap result = fragment.rotateBitmap(bitmap, 90);
                CropFragment.rotatePoints(fragment, fragment.m_settings.points, 90);
                return result;
           }
     @Override public void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(this.bitmap);
                fragment.m_croper.setCorners(fragment.m_settings.points);
                fragment.m_croper.setImageBitmap(bitmap);
                this.bitmap.recycle();
                // Recomputed because the shown bitmap now has width and height swapped.
                fragment.applyAspect();
                fragment.m_croper.fitImage();
                ProgressHelper.showProgress(fragment, false);
           }
     static final float targetAngle = -90.0f;
}
