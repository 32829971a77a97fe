/*
 * Fixes the wire form the proxies share. Each read must mirror the matching write in order and
 * form, or later values are read from the wrong offset.
 */
package maps.model.delegate;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * How the delegates put values in a Parcel: booleans as ints, a Parcelable after a 1 (0 for
 * null), interfaces as their binders.
 */
public final class ParcelUtil {

    private ParcelUtil() {
    }

    public static boolean readBoolean(Parcel parcel) {
        return parcel.readInt() != 0;
    }

    public static void writeBoolean(Parcel parcel, boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }

    public static <T extends Parcelable> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
        // Reads the presence int first: 0 gives null, and anything else is followed by the
        // object's fields.
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }

    public static void writeParcelable(Parcel parcel, Parcelable value) {
        writeParcelable(parcel, value, 0);
    }

    public static void writeReplyParcelable(Parcel parcel, Parcelable value) {
        // Adds PARCELABLE_WRITE_RETURN_VALUE for writing an object as a reply.
        writeParcelable(parcel, value, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    }

    private static void writeParcelable(Parcel parcel, Parcelable value, int flags) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, flags);
        }
    }

    public static void writeStrongInterface(Parcel parcel, IInterface value) {
        // A null interface is written as a null binder.
        parcel.writeStrongBinder(value == null ? null : value.asBinder());
    }

    public static ArrayList readArrayList(Parcel parcel) {
        // Element classes load through this class's loader.
        return parcel.readArrayList(ParcelUtil.class.getClassLoader());
    }
}
