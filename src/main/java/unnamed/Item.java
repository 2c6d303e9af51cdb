/*
 * A Parcelable placeholder with no state, rebuilt from a parcel by ParcelableCreator kind 6.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An entry of ParcelableListHolder. It holds no fields, so its parcel form is empty.
 */
public final class Item implements Parcelable {
    /**
     * Kind 6 makes the creator build an Item and Item arrays.
     */
    public static final Parcelable.Creator<Item> CREATOR = new ParcelableCreator(6);

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
    }
}
