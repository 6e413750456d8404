/*
 * Stand-in for Play services' SafeParcelWriter, with the members WakeLockEventCreator calls. Each field
 * is written as a header int (0xFFFF in the high half, the field id in the low half), a size int
 * and the value; an object header of the same form, with id 0x4F45, holds all the fields.
 */
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;

import java.util.List;

public class SafeParcelWriter {
    static final int OBJECT_HEADER = 0x4F45;

    private static int begin(Parcel parcel, int id) {
        parcel.writeInt(0xFFFF0000 | id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    private static void end(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    /** Starts the object header; returns what finishObjectHeader needs to close it. */
    public static int beginObjectHeader(Parcel parcel) {
        return begin(parcel, OBJECT_HEADER);
    }

    /** Closes the object header started by beginObjectHeader. */
    public static void finishObjectHeader(Parcel parcel, int start) {
        end(parcel, start);
    }

    public static void writeInt(Parcel parcel, int id, int value) {
        int start = begin(parcel, id);
        parcel.writeInt(value);
        end(parcel, start);
    }

    public static void writeLong(Parcel parcel, int id, long value) {
        int start = begin(parcel, id);
        parcel.writeLong(value);
        end(parcel, start);
    }

    public static void writeFloat(Parcel parcel, int id, float value) {
        int start = begin(parcel, id);
        parcel.writeFloat(value);
        end(parcel, start);
    }

    /** A null value is left out when allowNull is false, and written as an empty field otherwise. */
    public static void writeString(Parcel parcel, int id, String value, boolean allowNull) {
        if (value == null && !allowNull) {
            return;
        }
        int start = begin(parcel, id);
        if (value != null) {
            parcel.writeString(value);
        }
        end(parcel, start);
    }

    public static void writeStringList(Parcel parcel, int id, List<String> value, boolean allowNull) {
        if (value == null && !allowNull) {
            return;
        }
        int start = begin(parcel, id);
        if (value != null) {
            parcel.writeStringList(value);
        }
        end(parcel, start);
    }
}
