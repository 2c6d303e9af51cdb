/*
 * Serializes string lists, a typed array, typed lists, an int and a string into a Parcel, with
 * unparceling provided by the ParcelableCreator held in CREATOR.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class ParcelableListHolder implements Parcelable {
    public static final Parcelable.Creator<ParcelableListHolder> CREATOR = new ParcelableCreator(5);

    public int type;
    public Item[] items;
    public ArrayList entries;
    public ArrayList extras;
    public ArrayList<String> notes;
    public String title;
    public ArrayList<String> ids;
    public ArrayList<String> labels;

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeStringList(this.ids);
        parcel.writeStringList(this.labels);
        parcel.writeTypedArray(this.items, flags);
        parcel.writeInt(this.type);
        parcel.writeString(this.title);
        parcel.writeStringList(this.notes);
        parcel.writeTypedList(this.entries);
        parcel.writeTypedList(this.extras);
    }
}
