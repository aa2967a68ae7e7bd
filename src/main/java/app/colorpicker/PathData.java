/*
 * Holds a stroke both as an android Path and as a flat x,y float list. Only the list goes into a
 * Parcel, and the constructor rebuilds the Path from it.
 */
package app.colorpicker;

import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PathData implements Parcelable {
	public Path path;
	public ArrayList<Float> points;

	protected PathData(Parcel in) {
		points = (ArrayList<Float>) in.readSerializable();
		if (path != null) {
			path.reset();
		} else {
			path = new Path();
		}
		if (points == null) {
			points = new ArrayList<>();
		}
		int count = points.size() / 2;
		if (count > 0) {
			path.moveTo(points.get(0), points.get(1));
		}
		// With four points, two quadTo calls run: one through control P1 to P2, then one through
		// control P2 to P3. Three or fewer points are joined by straight lines.
		if (count > 3) {
			// quadratic segments; each end point is reused as the next control point
			for (int i = 1, j = 2; i < count - 1; i += 1) {
				path.quadTo(points.get(j++), points.get(j++), points.get(j), points.get(j + 1));
			}
		} else {
			for (int i = 1; i < count; i += 1)
				path.lineTo(points.get(i * 2), points.get(i * 2 + 1));
		}
	}

	public PathData() {
		path = new Path();
		points = new ArrayList<Float>();
	}

	public int describeContents() {
		return 0;
	}

	public void append(PathData other) {
		path.addPath(other.path);
		// Points are appended in order after this path's own.
		points.addAll(other.points);
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(points);
	}

	public void addPoint(float x, float y) {
		// Live points only move to each point, so this Path gains no segments. The parcel rebuild
		// joins them.
		path.moveTo(x, y);
		points.add(x);
		points.add(y);
	}

	public void clear() {
		path.reset();
		points.clear();
	}

	public static final Creator<PathData> CREATOR = new Creator<PathData>() {
		public PathData createFromParcel(Parcel in) {
			return new PathData(in);
		}

		public PathData[] newArray(int size) {
			return new PathData[size];
		}
	};
}
