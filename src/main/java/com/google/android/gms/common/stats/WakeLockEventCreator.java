/*
 * Converts a WakeLockEvent to and from a SafeParcel. writeToParcel stores each value under a fixed
 * numeric field id inside one object header, and createWakeLockEvent walks the fields by id until
 * the header's end. Both methods share these ids as the format, so a value must keep the same id
 * in each; ids 3, 7 and 9 are unused. Fields missing from a parcel stay zero or null, and unknown
 * ids are skipped, so parcels with extra or missing fields still read. The two Parcelable.Creator
 * methods only forward to the typed ones.
 */
package com.google.android.gms.common.stats;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;

public class WakeLockEventCreator implements Parcelable.Creator {
    static void writeToParcel(WakeLockEvent wakeLockEvent, Parcel parcel, int flags) {
        // beginObjectHeader returns where the header sits so finishObjectHeader can go back and
        // fill in the object's size; every field write must come between the two calls.
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, wakeLockEvent.versionCode);
        SafeParcelWriter.writeLong(parcel, 2, wakeLockEvent.getTimeMillis());
        SafeParcelWriter.writeString(parcel, 4, wakeLockEvent.getWakeLockName(), false);
        SafeParcelWriter.writeInt(parcel, 5, wakeLockEvent.getWakeLockType());
        SafeParcelWriter.writeStringList(parcel, 6, wakeLockEvent.getCallingPackages(), false);
        SafeParcelWriter.writeLong(parcel, 8, wakeLockEvent.getElapsedRealtime());
        SafeParcelWriter.writeString(parcel, 10, wakeLockEvent.getCodePackage(), false);
        SafeParcelWriter.writeInt(parcel, 11, wakeLockEvent.getEventType());
        SafeParcelWriter.writeString(parcel, 12, wakeLockEvent.getSecondaryWakeLockName(), false);
        SafeParcelWriter.writeString(parcel, 13, wakeLockEvent.getHostPackage(), false);
        SafeParcelWriter.writeInt(parcel, 14, wakeLockEvent.getDeviceState());
        SafeParcelWriter.writeFloat(parcel, 15, wakeLockEvent.getBeginPowerPercentage());
        SafeParcelWriter.writeLong(parcel, 16, wakeLockEvent.getTimeout());
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }

    /**
     * The parcel's position must be at the object header; on return it sits just past the object.
     */
    public WakeLockEvent createWakeLockEvent(Parcel parcel) {
        float beginPowerPercentage = 0.0f;
        // Consumes the header and gives the position where this object's bytes stop, which bounds
        // the loop below.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int versionCode = 0;
        long timeMillis = 0;
        int eventType = 0;
        String wakeLockName = null;
        int wakeLockType = 0;
        ArrayList<String> callingPackages = null;
        String secondaryWakeLockName = null;
        long timeout = 0;
        int deviceState = 0;
        String hostPackage = null;
        String codePackage = null;
        long elapsedRealtime = 0;
        while (parcel.dataPosition() < end) {
            // Each field starts with a header holding its id and length; the readers and
            // skipUnknownField use that length to step exactly past the field.
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    timeMillis = SafeParcelReader.readLong(parcel, header);
                    break;
                case 4:
                    wakeLockName = SafeParcelReader.createString(parcel, header);
                    break;
                case 5:
                    wakeLockType = SafeParcelReader.readInt(parcel, header);
                    break;
                case 6:
                    callingPackages = SafeParcelReader.createStringList(parcel, header);
                    break;
                case 8:
                    elapsedRealtime = SafeParcelReader.readLong(parcel, header);
                    break;
                case 10:
                    codePackage = SafeParcelReader.createString(parcel, header);
                    break;
                case 11:
                    eventType = SafeParcelReader.readInt(parcel, header);
                    break;
                case 12:
                    secondaryWakeLockName = SafeParcelReader.createString(parcel, header);
                    break;
                case 13:
                    hostPackage = SafeParcelReader.createString(parcel, header);
                    break;
                case 14:
                    deviceState = SafeParcelReader.readInt(parcel, header);
                    break;
                case 15:
                    beginPowerPercentage = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 16:
                    timeout = SafeParcelReader.readLong(parcel, header);
                    break;
                default:
                    // An unknown id is stepped over by its length, so a field 99 written before
                    // field 2 still leaves timeMillis read.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // A field whose length runs past end leaves the position beyond it; this turns that into a
        // ParseException instead of an event built from bytes outside the object.
        if (parcel.dataPosition() != end) {
            throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, parcel);
        }
        // The constructor takes its arguments in a different order from the field ids (eventType
        // third, codePackage after deviceState), so a new field must be placed to match the
        // constructor, not the switch.
        return new WakeLockEvent(versionCode, timeMillis, eventType, wakeLockName, wakeLockType, callingPackages, secondaryWakeLockName, elapsedRealtime, deviceState, codePackage, hostPackage, beginPowerPercentage, timeout);
    }

    public WakeLockEvent[] newWakeLockEventArray(int size) {
        return new WakeLockEvent[size];
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return createWakeLockEvent(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return newWakeLockEventArray(size);
    }
}
