/*
 * A Parcelable base type that writes nothing to a parcel and reads nothing back, so its CREATOR
 * rebuilds each instance as a plain ParcelableModel that holds no state.
 */
package tv.pandora.kmpvr.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableModel implements Parcelable {

    public ParcelableModel() {
    }

    public ParcelableModel(Parcel in) {
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<ParcelableModel> CREATOR = new Parcelable.Creator<ParcelableModel>() {
        @Override
        public ParcelableModel createFromParcel(Parcel in) {
            return new ParcelableModel(in);
        }

        @Override
        public ParcelableModel[] newArray(int size) {
            return new ParcelableModel[size];
        }
    };
}
