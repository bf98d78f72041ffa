/*
 * Stores an image's view id, two path strings and processing status so they can be written to a
 * Parcel and rebuilt through CREATOR.
 */
package com.calvovex.poster.ui.state;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvovex.poster.widget.ProcessStatus;

public class ImageSavedInstanceState implements Parcelable {
    public int viewId;
    public String previewPath;
    public String displayPath;
    public ProcessStatus status;

    /**
     * Leaves status null, so status must be assigned before writeToParcel, which calls
     * status.ordinal().
     */
    public ImageSavedInstanceState() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(viewId);
        dest.writeString(previewPath);
        dest.writeString(displayPath);
        // The enum is stored as its ordinal: FAILED writes 1 and is read back as values()[1], so
        // reordering ProcessStatus changes what already written parcels mean.
        dest.writeInt(status.ordinal());
    }

    public static final Parcelable.Creator<ImageSavedInstanceState> CREATOR = new Parcelable.Creator<ImageSavedInstanceState>() {
        @Override
        public ImageSavedInstanceState createFromParcel(Parcel in) {
            return new ImageSavedInstanceState(in);
        }

        @Override
        public ImageSavedInstanceState[] newArray(int size) {
            return new ImageSavedInstanceState[size];
        }
    };

    /**
     * Reads int, string, string, int in exactly the order writeToParcel wrote them, and any
     * mismatch shifts every later field.
     */
    private ImageSavedInstanceState(Parcel in) {
        viewId = in.readInt();
        previewPath = in.readString();
        displayPath = in.readString();
        status = ProcessStatus.values()[in.readInt()];
    }
}
