/*
 * Stores an upload's view id, two URL strings, integer progress and upload status so they can be
 * written to a Parcel and rebuilt through CREATOR.
 */
package com.calvovex.poster.ui.state;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvovex.poster.widget.UploadStatus;

public class UploadSavedInstanceState implements Parcelable {
    public int viewId;
    public String previewUrl;
    public String displayUrl;
    public int progress;
    public UploadStatus status;

    /**
     * Leaves status null, so status must be set before writeToParcel, which dereferences it for
     * its ordinal.
     */
    public UploadSavedInstanceState() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(viewId);
        dest.writeString(previewUrl);
        dest.writeString(displayUrl);
        dest.writeInt(progress);
        // Status is written last as its ordinal, so changing the order of the UploadStatus
        // constants changes how previously written parcels decode.
        dest.writeInt(status.ordinal());
    }

    public static final Parcelable.Creator<UploadSavedInstanceState> CREATOR = new Parcelable.Creator<UploadSavedInstanceState>() {
        @Override
        public UploadSavedInstanceState createFromParcel(Parcel in) {
            return new UploadSavedInstanceState(in);
        }

        @Override
        public UploadSavedInstanceState[] newArray(int size) {
            return new UploadSavedInstanceState[size];
        }
    };

    /**
     * Must read int, string, string, int, int in the same order writeToParcel writes them.
     */
    private UploadSavedInstanceState(Parcel in) {
        viewId = in.readInt();
        previewUrl = in.readString();
        displayUrl = in.readString();
        progress = in.readInt();
        status = UploadStatus.values()[in.readInt()];
    }
}
