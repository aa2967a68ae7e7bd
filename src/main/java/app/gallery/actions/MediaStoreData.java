/*
 * Immutable record of one media-store row: its row id, content URI, MIME type, two timestamps,
 * orientation and media kind. It can be written to and rebuilt from a Parcel.
 */
package app.gallery.actions;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class MediaStoreData implements Parcelable {

    /**
     * Required by Parcelable; newArray returns a real MediaStoreData array, so typed array reads
     * work.
     */
    public static final Creator<MediaStoreData> CREATOR = new Creator() {
        public Object createFromParcel(Parcel parcel) {
            return new MediaStoreData(parcel);
        }

        public Object[] newArray(int size) {
            return new MediaStoreData[size];
        }
    };

    public final Uri uri;

    public final MediaType type;

    public final long rowId;

    public final long dateTaken;

    public final long dateModified;

    public final int orientation;

    public final String mimeType;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other shifts every following field.
     */
    public MediaStoreData(Parcel parcel){
        this.rowId = parcel.readLong();
        this.uri = Uri.parse(parcel.readString());
        this.mimeType = parcel.readString();
        this.dateTaken = parcel.readLong();
        this.dateModified = parcel.readLong();
        this.orientation = parcel.readInt();
        // valueOf throws IllegalArgumentException for any name other than VIDEO or IMAGE.
        this.type = MediaType.valueOf(parcel.readString());
    }
    public MediaStoreData(long rowId, Uri uri, String mimeType, long dateTaken, long dateModified, int orientation, MediaType type) {
        this.rowId = rowId;
        this.uri = uri;
        this.dateModified = dateModified;
        this.mimeType = mimeType;
        this.orientation = orientation;
        this.type = type;
        this.dateTaken = dateTaken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @NonNull
    @Override
    public String toString() {
        return "MediaStoreData{" +
                "rowId=" + rowId +
                ", uri=" + uri +
                ", mimeType=\'" + mimeType + '\'' +
                ", dateModified=" + dateModified +
                ", orientation=" + orientation +
                ", type=" + type +
                ", dateTaken=" + dateTaken +
                '}';
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int flag) {
        parcel.writeLong(this.rowId);
        // The URI is stored as a string and parsed back on reading; a null uri or type makes this
        // method throw.
        parcel.writeString(this.uri.toString());
        parcel.writeString(this.mimeType);
        parcel.writeLong(this.dateTaken);
        parcel.writeLong(this.dateModified);
        parcel.writeInt(this.orientation);
        parcel.writeString(this.type.name());
    }

    /**
     * The name of each constant is written to the Parcel, so renaming one breaks reading parcels
     * written under the old name.
     */
    public enum MediaType {
        VIDEO,
        IMAGE
    }
}
