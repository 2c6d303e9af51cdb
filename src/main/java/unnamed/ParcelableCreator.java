/*
 * Rebuilds ParcelableListHolder and Item objects, and arrays of them, from a parcel according to
 * kind.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Kind 5 reads a ParcelableListHolder in the order its writeToParcel writes; kind 6 an Item.
 */
public final class ParcelableCreator implements Parcelable.Creator {
    public final int kind;

    public ParcelableCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        switch (this.kind) {
            case 5:
                // Fields must be read in the same sequence they were written; swapping two reads
                // shifts every later value.
                ParcelableListHolder holder = new ParcelableListHolder();
                holder.ids = parcel.createStringArrayList();
                holder.labels = parcel.createStringArrayList();
                holder.items = parcel.createTypedArray(Item.CREATOR);
                holder.type = parcel.readInt();
                holder.title = parcel.readString();
                holder.notes = parcel.createStringArrayList();
                // The lists are raw; their entries are read back as Items.
                holder.entries = parcel.createTypedArrayList(Item.CREATOR);
                holder.extras = parcel.createTypedArrayList(Item.CREATOR);
                return holder;
            // Kind 6 and any other kind produce an empty Item, since Item writes nothing.
            default:
                return new Item();
        }
    }

    @Override
    public final Object[] newArray(int size) {
        // createTypedArray and createTypedArrayList use this to size their results.
        switch (this.kind) {
            case 5:
                return new ParcelableListHolder[size];
            default:
                return new Item[size];
        }
    }
}
